/*
 * Describes a department as read from the directory, adding description, parent, managers, members
 * and sub-departments to its identity; the default methods derive a bare identity and null-safe
 * checks from those getters.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.model.data;

import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentDepartment;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentUser;

import java.util.List;

public interface AuthS4JDepartment extends IdentDepartment {
    String getDescription();

    IdentDepartment getParentDepartment();

    List<IdentUser> getManagers();
    List<IdentUser> getMembers();

    List<IdentDepartment> getSubDepartments();

    /**
     * Keeps only unique id and name, so the result carries no members, managers or parent.
     */
    default IdentDepartment toIdent() {
        return IdentDepartment.getDefault(getUniqueId(), getName());
    }

    default boolean hasParentDepartment() {
        return getParentDepartment() != null;
    }

    /**
     * Treats a null member list like an empty one, so callers get false rather than an exception.
     */
    default boolean hasMembers() {
        return getMembers() != null && !getMembers().isEmpty();
    }
}
