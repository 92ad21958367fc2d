/*
 * Describes a user with profile attributes, department, groups, managers and account state on top
 * of the user identity; default methods reduce it to an identity and give null-safe checks and a
 * display-name fallback.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.model.data;

import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentDepartment;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentGroup;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentUser;

import java.util.List;

public interface AuthS4JUser extends IdentUser {
    String getDisplayName();
    String getEmail();
    String getTitle();
    String getLocation();
    String getCountry();
    IdentDepartment getDepartment();
    List<IdentGroup> getGroups();

    boolean isAccountEnabled();

    List<AuthS4JUser> getManagers();

    /**
     * Keeps the user type along with id and name, unlike the department and group variants, which
     * carry only id and name.
     */
    default IdentUser toIdent() {
        return IdentUser.getDefault(getUniqueId(), getName(), getUserType());
    }

    default boolean isMemberOfGroups() {
        return getGroups() != null && !getGroups().isEmpty();
    }

    default boolean hasManagers() {
        return getManagers() != null && !getManagers().isEmpty();
    }

    /**
     * Falls back to getName only when the display name is null; an empty display name is returned
     * as it is.
     */
    default String getEffectiveDisplayName() {
        return getDisplayName() != null ? getDisplayName() : getName();
    }
}
