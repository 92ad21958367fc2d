package dk.renlerix.library.spring.s4j.ldap.authorization.model.role;

import dk.renlerix.library.common.annotations.EnumReferenceUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Represents and owns the role hierarchy managed by an {@link EnumRole} enum. All structural invariants are validated
 * at construction time, so all further use of this object is guaranteed to be safe without any checks.
 * <p>
 * Holds the hierarchy structure, guarantees on role management, and name lookup. {@link EnumRole} itself
 * is a pure behavioural interface; all knowledge of the role graph lives here.
 */
public class RoleHierarchy {

    private final EnumRole[] roles;
    private final String roleEnumClassName;
    private final EnumRole adminRole;
    private final Set<String> exclusiveAdminRoleNames;
    private final Set<String> nonExclusiveAdminRoleNames;

    /**
     * Constructs a {@code RoleHierarchy} from the given roles, which must be all the constants
     * of a single {@link EnumRole} enum. Validates all structural invariants and throws if any are violated.
     *
     * @param roles all enum constants implementing {@link EnumRole}
     * @throws IllegalStateException if any structural invariant is violated
     */
    public RoleHierarchy(final EnumRole[] roles) {
        // Copied so that later changes to the caller's array cannot alter a hierarchy that has
        // already been validated.
        this.roles = roles.clone();
        // Stays null when the roles are not enum constants, and reference lookups then skip the
        // enum class check.
        this.roleEnumClassName = roles.length > 0 && roles[0] instanceof Enum<?> e
                ? e.getDeclaringClass().getName()
                : null;

        // Every check runs before any field below is derived, so the admin lookup on the next
        // statement cannot come up empty.
        this.validateExactlyOneAdminRole();
        this.validateNoCycles();
        this.validateSingleRootNode();
        this.validateExclusiveAdminRole();

        this.adminRole = Arrays.stream(this.roles)
                .filter(EnumRole::isRoleManagementAdmin).findFirst().orElseThrow();
        // These two sets split all role names between them, so each name is in exactly one of
        // them.
        this.exclusiveAdminRoleNames = Arrays.stream(this.roles).filter(EnumRole::isExclusiveAdminRole).map(EnumRole::getName).collect(Collectors.toUnmodifiableSet());
        this.nonExclusiveAdminRoleNames = Arrays.stream(this.roles).filter(r -> !r.isExclusiveAdminRole()).map(EnumRole::getName).collect(Collectors.toUnmodifiableSet());
    }

    /**
     * @return all roles in this hierarchy
     */
    public EnumRole[] getRoles() {
        // A copy is returned so callers cannot reorder or replace the internal roles.
        return this.roles.clone();
    }

    /**
     * @return an unmodifiable set with the names of roles that are exclusive admin roles
     */
    public Set<String> getExclusiveAdminRoleNames() {
        return this.exclusiveAdminRoleNames;
    }

    /**
     * @return an unmodifiable set with the names of roles that are not exclusive admin roles
     */
    public Set<String> getNonExclusiveAdminRoleNames() {
        return this.nonExclusiveAdminRoleNames;
    }

    /**
     * @return the role management admin role (guaranteed non-null)
     */
    public EnumRole getAdminRole() {
        return this.adminRole;
    }

    /**
     * Finds a role by name or (annotation) reference. Works like {@link #findByName(String)} but throws an
     * {@link IllegalStateException} if no role with the given name exists.
     * <p>
     * Internally calls {@link #findByName(String)}.
     *
     * @param nameOrReference full name e.g. "USER", "ADMIN_SIMPLE" or full reference name e.g. "io.mydomain.roles.RolesEnum#USER", "io.mydomain.roles.RolesEnum#ADMIN_SIMPLE".
     * @return the matching role (guaranteed not null)
     * @throws IllegalStateException if no role with the given name exists for this hierarchy
     */
    public EnumRole requireByName(final String nameOrReference) {
        return this.findByName(nameOrReference).orElseThrow(() ->
                new IllegalStateException("Unknown role: " + nameOrReference));
    }

    /**
     * Finds a role by name or (annotation) reference, without throwing if absent.
     * <p>
     * Supports both plain names (e.g. {@code "ADMIN_SIMPLE"}) and {@code @EnumReference}-style
     * references (e.g. {@code "io.mydomain.roles.RolesEnum#USER"}), the latter being produced by
     * {@link dk.renlerix.library.common.annotations.EnumReferenceUtils}. For references, the enum class name is
     * validated against the role enum managed by this hierarchy, and the constant name is extracted
     * before the lookup.
     *
     * @param nameOrReference full name e.g. "USER", "ADMIN_SIMPLE" or full reference name e.g. "io.mydomain.roles.RolesEnum#USER", "io.mydomain.roles.RolesEnum#ADMIN_SIMPLE".
     * @return the matching role (optional, not null)
     * @throws IllegalStateException if {@code nameOrReference} looks like a reference but for a different enum
     */
    public Optional<EnumRole> findByName(final String nameOrReference) {
        // Null yields an empty result rather than an exception.
        if (nameOrReference == null) {
            return Optional.empty();
        }
        // A '#' marks an enum reference, so a plain role name must never contain one.
        if (nameOrReference.contains("#")) {
            return this.findByReference(nameOrReference);
        }
        // The first match wins, and since enum constant names are unique there is at most one.
        return Arrays.stream(this.roles)
                .filter(r -> r.getName().equals(nameOrReference))
                .findFirst();
    }

    // Handles the @EnumReference format: "fqcn#CONSTANT_NAME". Validates the enum class before the
    // constant lookup so that a reference to a different enum fails with a clear message rather than
    // silently resolving to the wrong role.
    private Optional<EnumRole> findByReference(final String reference) {
        final String refClass = EnumReferenceUtils.getEnumClassNameFromReference(reference);
        // Only a reference to a different enum throws. An unknown constant in the right enum gives
        // an empty result, as with plain names.
        if (this.roleEnumClassName != null && !this.roleEnumClassName.equals(refClass)) {
            throw new IllegalStateException(
                    "Role reference '" + reference
                    + "' uses enum class '" + refClass
                    + "' but the configured role enum is '" + this.roleEnumClassName + "'");
        }
        final String constantName = EnumReferenceUtils.getEnumEntryNameFromReference(reference);
        return Arrays.stream(this.roles)
                .filter(r -> r.getName().equals(constantName))
                .findFirst();
    }

    private void validateExactlyOneAdminRole() {
        final long adminCount = Arrays.stream(this.roles).filter(EnumRole::isRoleManagementAdmin).count();
        // Both zero and several admin roles fail here, and so does an empty role array.
        if (adminCount != 1) {
            throw new IllegalStateException(
                    "Role hierarchy must have exactly one role with isRoleManagementAdmin() == true, found: " + adminCount);
        }
    }

    /**
     * Validates that exactly one role has no parent (the tree root). Combined with
     * {@link #validateNoCycles()} (no cycles), this guarantees a single tree covering all roles.
     */
    private void validateSingleRootNode() {
        // With no cycles and a single root, every parent chain ends at that root, so the roles
        // form one tree.
        final long rootCount = Arrays.stream(this.roles).filter(EnumRole::isRootRole).count();
        if (rootCount != 1) {
            throw new IllegalStateException(
                    "Role hierarchy must have exactly one root node (role with no parent), found: " + rootCount
                    + ". Every role except the root must have a parent.");
        }
    }

    /**
     * Validates the exclusive admin role invariants:
     * <ul>
     *   <li>An exclusive admin role must also be the role management admin role</li>
     *   <li>An exclusive admin role must be a leaf with no children, since children would allow
     *       via hierarchy traversal, admin users to gain access to resources meant only for itself</li>
     * </ul>
     */
    private void validateExclusiveAdminRole() {
        // Only roles flagged exclusive are checked; the others are unrestricted here.
        for (final EnumRole role : this.roles) {
            if (role.isExclusiveAdminRole()) {
                if (!role.isRoleManagementAdmin()) {
                    throw new IllegalStateException(
                            "Role '" + role.getName() + "' has isExclusiveAdminRole() == true but isRoleManagementAdmin() == false. "
                            + "isExclusiveAdminRole may only be set on the role management admin role.");
                }
                if (!role.isLeafRole()) {
                    throw new IllegalStateException(
                            "Role '" + role.getName() + "' has isExclusiveAdminRole() == true but has child roles: "
                            + role.getChildRoles().stream().map(EnumRole::getName).toList() + ". "
                            + "An exclusive admin role must be a leaf \u2014 child roles would allow admin users to "
                            + "implicitly satisfy application role checks via hierarchy traversal.");
                }
            }
        }
    }

    /**
     * Each role walks its own parent chain with a fresh visited set. The cost is roles times
     * depth, which is fine for enum-sized hierarchies.
     */
    private void validateNoCycles() {
        for (final EnumRole role : this.roles) {
            final Set<EnumRole> visited = new HashSet<>();
            EnumRole current = role;
            while (current != null) {
                // Seeing a role again on one chain means the chain loops. The role named in the
                // message is where the loop closes, not necessarily where it started.
                if (!visited.add(current)) {
                    throw new IllegalStateException(
                            "Circular reference detected in role hierarchy at: " + current.getName());
                }
                current = current.getParentRole();
            }
        }
    }
}
