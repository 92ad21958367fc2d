package dk.renlerix.library.spring.s4j.ldap.authorization.model.role;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An enum of the roles being used. This is to be implemented in a subclass enum. The following rules apply:
 *
 * <ul>
 * <li>Exactly one role must have {@code isRoleManagementAdmin()} == true (the "Role Management Admin" role
 * that can assign and revoke roles)</li>
 * <li>Exactly one role must have {@code getParentRole()} == null (the root of the hierarchy)</li>
 * <li>Every other role must have a non-null parent, forming a single tree</li>
 * <li>If a role has {@code isExclusiveAdminRole()} == true, it must also have {@code isRoleManagementAdmin()} == true</li>
 * <li>If a role has {@code isExclusiveAdminRole()} == true, it must have no child roles ({@code isLeafRole()} == true)</li>
 * </ul>
 */
public interface EnumRole {

    public default String getName() {
        return name();
    }

    /**
     * Declared so that an enum's built-in name() satisfies it; getName() and all name lookups
     * build on it.
     */
    public String name();

    /**
     * This is the role management admin role, which finally gets all permissions. Can have multiple children, which get
     * the same permissions as itself.
     */
    public boolean isRoleManagementAdmin();

    /**
     * If this method returns true, this particular role gives the user explicit permissions to assign this role, and
     * all child roles, if any. This is to be considered carefully.
     */
    public default boolean isChildRoleManagementAdmin() {
        // Off by default; only roles that override it let the holder assign that role and all of
        // its children.
        return false;
    }

    /**
     * <b>Important Restrictions</b>
     *
     * <ul>
     * <li>An exclusive admin role must also be the role management admin role
     * ({@code isRoleManagementAdmin() == true})</li>
     * <li>An exclusive admin role must be a leaf role with no children ({@code isLeafRole() == true})</li>
     * </ul>
     *
     * If a role is an exclusive admin role, it will be the only role allowed by the user. If this is the case, the
     * user's roles will only ever give access to endpoints specifically stating this role alone. No other endpoints
     * will be accessible even though the role is technically the parent of other roles.
     * <p>
     * This feature can be enabled, if some resources should ONLY be accessible by an actual admin.
     */
    public default boolean isExclusiveAdminRole() { return false; }

    /**
     * Returns the role which is relevant for the given role. In the hierarchy, the parent is the role which gets to do
     * more than just this role.
     * <p>
     * All roles must share a single tree structure (all roles except the root must have a parent).
     *
     * @return the parent role of this role, or null if this is the root of the hierarchy.
     */
    public EnumRole getParentRole();

    /**
     * Returns the list of child roles which is relevant for the given role. In the hierarchy, the child is the role
     * which gets to do less than this role, an can already be contained in the permissions.
     * <p>
     * All roles which have non-null parents can be reached via this method (all roles except the root must
     * appear in some parent's child list).
     *
     * @return the list of child roles of this role.
     */
    public List<EnumRole> getChildRoles();

    /**
     * @return the description of what the purpose of this role is, if there is any. This is used for web-layer
     * visualization.
     */
    public String getDescription();

    /**
     * Checks if the role is the root of the hierarchy (i.e., has no parent).
     *
     * @return true if this role has no parent, false otherwise
     */
    public default boolean isRootRole() {
        // Exactly one role in a valid hierarchy returns true here, and RoleHierarchy checks this
        // at construction.
        return this.getParentRole() == null;
    }

    /**
     * Checks if the role is a leaf in the hierarchy (i.e., has no children).
     *
     * @return true if this role has no child roles, false otherwise
     */
    public default boolean isLeafRole() {
        // An exclusive admin role must return true here, and RoleHierarchy rejects it otherwise.
        return this.getChildRoles().isEmpty();
    }

    /**
     * Returns all ancestors of this role by traversing the parent chain upward.
     * This is not equivalent to the parent role, as the ancestor chain can contain multiple roles.
     * @return an unmodifiable list of ancestor roles, starting from the immediate parent up to the root and  Empty list if this is a root role.
     */
    public default List<EnumRole> getAncestors() {
        List<EnumRole> ancestors = new ArrayList<>();
        // Guards against a parent cycle, so the walk always ends, even on a hierarchy
        // RoleHierarchy would reject.
        Set<EnumRole> seen = new HashSet<>();
        EnumRole current = this.getParentRole();
        // The list is ordered nearest first: for a chain A above B above C, C yields [B, A].
        while (current != null && seen.add(current)) {
            ancestors.add(current);
            current = current.getParentRole();
        }
        return Collections.unmodifiableList(ancestors);
    }

    /**
     * Returns all descendants of this role by traversing the child hierarchy downward.
     * This includes all direct children and their descendants recursively.
     *
     * @return an unmodifiable list of all descendant roles. Empty list if this is a leaf role.
     */
    public default List<EnumRole> getDescendants() {
        // Descendants come from getChildRoles, while ancestors come from getParentRole, so both
        // must describe the same tree or the two directions disagree.
        List<EnumRole> descendants = new ArrayList<>();
        Set<EnumRole> visited = new HashSet<>();
        Deque<EnumRole> toVisit = new ArrayDeque<>(this.getChildRoles());
        // Breadth first, so direct children come before grandchildren.
        while (!toVisit.isEmpty()) {
            EnumRole current = toVisit.poll();
            // A role reached through more than one child list is listed only once, and a child
            // cycle still ends.
            if (visited.add(current)) {
                descendants.add(current);
                toVisit.addAll(current.getChildRoles());
            }
        }
        return Collections.unmodifiableList(descendants);
    }

    /**
     * Checks if this role is an ancestor of (above) the given role in the hierarchy. This is the same as the other role
     * being a descendant of this role.
     *
     * @param role the role to check against
     * @return true if this role is an ancestor of the given role, false otherwise
     */
    public default boolean isAncestorOf(final EnumRole role) {
        // The role must not be null, since it is dereferenced.
        return role.getAncestors().contains(this);
    }

    /**
     * Checks if this role is a descendant of (below) the given role in the hierarchy.
     *
     * @param role the role to check against
     * @return true if this role is a descendant of the given role, false otherwise
     */
    public default boolean isDescendantOf(final EnumRole role) {
        // A null role gives false, because the ancestor list never holds null.
        return this.getAncestors().contains(role);
    }

    /**
     * Checks if this role satisfies the requirement for the given required role.
     * A role satisfies another if it is the same role or an ancestor of the required role.
     *
     * @param requiredRole the role required by the resource
     * @return true if this role satisfies the requirement, false otherwise
     */
    public default boolean satisfiesRequiredRole(final EnumRole requiredRole) {
        // Identity comparison suffices for enum constants. For A above B above C, holding B
        // satisfies B or C but not A.
        return this == requiredRole || this.isAncestorOf(requiredRole);
    }

    /**
     * Checks if this role is the same as or a descendant of the given base role in the hierarchy.
     *
     * @param base the base role to check against
     * @return true if this role is the same as or a descendant of the base role, false otherwise
     */
    public default boolean isSelfOrDescendantOf(final EnumRole base) {
        // This is the reverse direction of satisfiesRequiredRole: C is self-or-descendant of B and
        // of A.
        return this == base || this.isDescendantOf(base);
    }

}
