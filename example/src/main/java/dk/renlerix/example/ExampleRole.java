/*
 * Defines the example's role tree as an enum in which each constant holds its parent and
 * description. Children are found by scanning for constants whose parent is this one, and the flag
 * methods single out ADMIN and TEAM_LEAD for management.
 */
package dk.renlerix.example;

import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.EnumRole;

import java.util.Arrays;
import java.util.List;

/** OWNER is the root; ADMIN manages every role and holds no other; TEAM_LEAD manages EDITOR. */
public enum ExampleRole implements EnumRole {
    /**
     * A parent must be declared above its child, because an enum constant cannot name a constant
     * declared after it.
     */
    OWNER(null, "Owns the application"),
    ADMIN(OWNER, "Manages all roles, and nothing else"),
    TEAM_LEAD(OWNER, "Manages editors"),
    EDITOR(TEAM_LEAD, "Edits content");

    private final ExampleRole parent;
    private final String description;

    ExampleRole(ExampleRole parent, String description) {
        this.parent = parent;
        this.description = description;
    }

    @Override public boolean isRoleManagementAdmin()      { return this == ADMIN; }
    @Override public boolean isExclusiveAdminRole()       { return this == ADMIN; }
    @Override public boolean isChildRoleManagementAdmin() { return this == TEAM_LEAD; }
    @Override public EnumRole getParentRole()             { return parent; }
    @Override public String getDescription()              { return description; }

    @Override
    public List<EnumRole> getChildRoles() {
        // Scans all constants on each call, in declaration order: OWNER gives [ADMIN, TEAM_LEAD],
        // and EDITOR gives an empty list.
        return Arrays.stream(values()).filter(r -> r.parent == this).map(EnumRole.class::cast).toList();
    }
}
