/*
 * Classifies a role as admin, child admin or normal, and builds a title string from that class and
 * whether the role is held.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.model.data;

import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.EnumRole;

public enum RoleType {
    ADMIN("admin"),
    CHILDADMIN("childadmin"),
    NORMAL("normal");

    private String title;

    RoleType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Checks admin first, so a role that is both a role management admin and a child role
     * management admin is classed ADMIN.
     */
    public static RoleType getBaseType(EnumRole role) {
        if (role.isRoleManagementAdmin()) return ADMIN;
        if (role.isChildRoleManagementAdmin()) return CHILDADMIN;
        return NORMAL;
    }

    /**
     * Adds a suffix when the role is not held effectively, e.g. ADMIN gives "admin" when held and
     * "admin-none" when not.
     */
    public static String getTypeTitle(boolean holdsEffectively, RoleType roleType) {
        if (holdsEffectively) {
            return roleType.getTitle();
        }

        return roleType.getTitle() + "-none";
    }
}
