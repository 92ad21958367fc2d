package dk.renlerix.library.spring.s4j.ldap.authorization.model.ident;

import java.io.Serializable;

/**
 * Identification of a department.
 */
public interface IdentDepartment extends Identification {

    /**
     * A plain identification holding only unique id and name.
     */
    public static IdentDepartment getDefault(final String uniqueId, final String name) {
        return new Default(uniqueId, name);
    }

    record Default(String uniqueId, String name) implements IdentDepartment, Serializable {
        @Override public String getUniqueId() { return uniqueId; }
        @Override public String getName()     { return name; }
    }
}
