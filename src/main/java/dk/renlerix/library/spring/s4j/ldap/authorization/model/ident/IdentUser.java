package dk.renlerix.library.spring.s4j.ldap.authorization.model.ident;

import java.io.Serializable;

/**
 * Identification of a user, flagged as a regular user or a service.
 */
public interface IdentUser extends Identification {

    public UserType getUserType();

    /**
     * A plain identification holding only unique id, name and user type.
     */
    public static IdentUser getDefault(final String uniqueId, final String name, final UserType userType) {
        return new Default(uniqueId, name, userType);
    }

    record Default(String uniqueId, String name, UserType userType) implements IdentUser, Serializable {
        @Override public String getUniqueId()    { return uniqueId; }
        @Override public String getName()        { return name; }
        @Override public UserType getUserType()  { return userType; }
    }
}
