/*
 * Reports whether the role-based authorization setup is usable: LDAP must answer, and every role
 * in the hierarchy must have enough enabled users. health() serves a cached result and calls
 * computeHealth() only when nothing is cached or the time limit has passed. computeHealth() stops
 * at an LDAP failure; otherwise it asks countEnabledMembers() for each role. countEnabledMembers()
 * loads the non-revoked assignments for the role and its ancestors, expands each one into users
 * through LdapProvider, and counts distinct enabled users. The two cache fields are shared state
 * and are only written inside the synchronized health().
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.health;

import dk.renlerix.library.spring.s4j.ldap.authorization.config.ConfigConstants;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleAssignmentEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.RoleAssignmentRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.data.AuthS4JUser;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.EnumRole;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.RoleHierarchy;
import dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap.LdapProvider;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;

public class RenlerixAuthorizationHealthIndicator implements HealthIndicator {

    private static final Logger log = LoggerFactory.getLogger(RenlerixAuthorizationHealthIndicator.class);

    private final RoleHierarchy roleHierarchy;
    private final RoleAssignmentRepository assignmentRepo;
    private final LdapProvider ldapProvider;
    private final long cacheTtlMs;

    /**
     * Null means nothing has been computed yet. These fields are only written while the lock on
     * this object is held; volatile also makes the latest values visible to other threads.
     */
    private volatile Health cachedHealth = null;
    private volatile long cacheExpiresAt = 0;

    public RenlerixAuthorizationHealthIndicator(final RoleHierarchy roleHierarchy,
                                                  final RoleAssignmentRepository assignmentRepo,
                                                  final LdapProvider ldapProvider,
                                                  @Value("${" + ConfigConstants.CONFIG_HEALTH_CACHE_TTL + ":" + ConfigConstants.CONFIG_HEALTH_CACHE_TTL_DEFAULT + "}") final int cacheTtlSeconds) {
        this.roleHierarchy = roleHierarchy;
        this.assignmentRepo = assignmentRepo;
        this.ldapProvider = ldapProvider;
        // The 1000L literal makes the multiplication a long one, so a large seconds value cannot
        // overflow int; for example, 30 seconds becomes 30000 ms.
        this.cacheTtlMs = cacheTtlSeconds * 1000L;
    }

    @Override
    public synchronized Health health() {
        final long now = System.currentTimeMillis();
        // The strict > keeps a result valid through its expiry millisecond: computed at 1000 with
        // a 5000 ms limit, a call at 6000 still gets the cached value and a call at 6001
        // recomputes. A DOWN result is cached the same way, so a recovery only appears after the
        // limit has passed.
        if (cachedHealth == null || now > cacheExpiresAt) {
            cachedHealth = computeHealth();
            // The expiry is measured from now, which was read before the computation, so a slow
            // LDAP round trip eats into the cached lifetime.
            cacheExpiresAt = now + cacheTtlMs;
        }
        return cachedHealth;
    }

    private Health computeHealth() {
        // When LDAP is unreachable, no role counts are attempted, because every count depends on
        // LDAP expansion.
        if (!ldapProvider.isHealthy()) {
            return Health.down()
                    .withDetail("error", "LDAP connection unavailable")
                    .build();
        }

        // LinkedHashMap keeps the detail entries in the order that roleHierarchy.getRoles()
        // returns them.
        final Map<String, Object> details = new LinkedHashMap<>();
        boolean healthy = true;

        for (final EnumRole role : roleHierarchy.getRoles()) {
            final int enabledCount = countEnabledMembers(role);
            details.put(role.getName() + ".enabledMembers", enabledCount);

            // Role-management admin roles need two or more members, while any other role needs
            // one. Because of the else-if, an admin role with 0 members gets only the admin
            // message, "found 0". A non-admin role with 1 member raises no issue.
            if (role.isRoleManagementAdmin() && enabledCount < 2) {
                details.put(role.getName() + ".issue",
                        "Admin role requires at least 2 enabled members, found " + enabledCount);
                healthy = false;
            } else if (enabledCount == 0) {
                details.put(role.getName() + ".issue", "Role has no enabled members");
                healthy = false;
            }
        }

        // The loop does not stop at the first problem, so a DOWN result lists the issue of every
        // failing role alongside all the counts.
        final Health.Builder builder = healthy ? Health.up() : Health.down();
        return builder.withDetails(details).build();
    }

    private int countEnabledMembers(final EnumRole role) {
        // An assignment to the role itself or to any of its ancestor roles counts toward this
        // role's membership.
        final Set<String> roleNames = Stream.concat(
                Stream.of(role.getName()),
                role.getAncestors().stream().map(EnumRole::getName)
        ).collect(Collectors.toSet());

        final List<RoleAssignmentEntity> assignments =
                assignmentRepo.findByRoleNameInAndRevokedAtIsNull(roleNames);

        // A set of unique IDs makes a user who is reached through several assignments, such as a
        // direct grant plus a group grant, count only once.
        final Set<String> uniqueIds = new HashSet<>();
        for (final RoleAssignmentEntity assignment : assignments) {
            // When one assignment fails to expand, it is logged and skipped, so its users are left
            // out of the count. That can push a role below its minimum and mark the indicator
            // DOWN.
            try {
                ldapProvider.expandAssignmentToUsers(
                        assignment.getGrantedToType(),
                        assignment.getGrantedToDn())
                        .stream()
                        .filter(AuthS4JUser::isAccountEnabled)
                        .map(AuthS4JUser::getUniqueId)
                        .forEach(uniqueIds::add);
            } catch (final Exception e) {
                log.warn("Failed to resolve members for assignment dn={} type={}",
                        assignment.getGrantedToDn(), assignment.getGrantedToType(), e);
            }
        }
        return uniqueIds.size();
    }
}
