/*
 * The role enum the host runs the library with. Each constant names its parent, giving ROOT →
 * ADMIN and ROOT → MANAGER → EDITOR → VIEWER. The flag methods make ADMIN the one exclusive
 * role-management admin and MANAGER the child admin.
 */
package dk.renlerix.testhost;

import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.EnumRole;

import java.util.Arrays;
import java.util.List;

/** ROOT → {ADMIN (exclusive), MANAGER (child admin) → EDITOR → VIEWER}. */
public enum TestRole implements EnumRole {
    ROOT(null),
    ADMIN(ROOT),
    MANAGER(ROOT),
    EDITOR(MANAGER),
    VIEWER(EDITOR);

    /**
     * Parent constant; null only for ROOT.
     */
    private final TestRole parent;

    TestRole(TestRole parent) {
        this.parent = parent;
    }

    @Override public boolean isRoleManagementAdmin()      { return this == ADMIN; }
    @Override public boolean isExclusiveAdminRole()       { return this == ADMIN; }
    @Override public boolean isChildRoleManagementAdmin() { return this == MANAGER; }
    @Override public EnumRole getParentRole()             { return parent; }
    @Override public String getDescription()              { return name().toLowerCase(); }

    @Override
    public List<EnumRole> getChildRoles() {
        // Scans values() for constants whose parent is this one. ROOT yields ADMIN and MANAGER,
        // and VIEWER yields an empty list.
        return Arrays.stream(values()).filter(r -> r.parent == this).map(EnumRole.class::cast).toList();
    }
}
