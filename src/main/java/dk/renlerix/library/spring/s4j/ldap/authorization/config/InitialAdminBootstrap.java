package dk.renlerix.library.spring.s4j.ldap.authorization.config;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleAssignmentEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleEventEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.GrantType;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.RoleEventType;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.RoleAssignmentRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.RoleEventRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentDepartment;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentGroup;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.EnumRole;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.RoleHierarchy;
import dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap.LdapProvider;
import dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap.LdapProviderConfig;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Grants the admin role to configured initial DNs once the application is ready.
 *
 * <p>This component fires on {@link ApplicationReadyEvent}. When the admin role
 * already has active assignments, they are resolved through LDAP to distinct
 * enabled users; the bootstrap is skipped when that count reaches
 * {@value #MIN_RESOLVED_USERS}, when no {@link LdapProvider} is available, or
 * when counting fails.
 *
 * <p>Otherwise every configured user, group and department DN that is not
 * already assigned with the same grant type is saved as a
 * {@link RoleAssignmentEntity} together with a paired
 * {@link RoleEventType#ACCESS_GRANTED} {@link RoleEventEntity}. Grants are
 * attributed to {@code "SYSTEM_BOOTSTRAP"}, as there is no authenticated user
 * at startup.
 */
@Component
@Order(0)
public class InitialAdminBootstrap {

    private static final Logger log = LoggerFactory.getLogger(InitialAdminBootstrap.class);

    /** Bootstrap is skipped when the admin role resolves to this many or more
     *  active users. */
    public static final int MIN_RESOLVED_USERS = 2;

    private final RoleHierarchy roleHierarchy;
    private final RoleAssignmentRepository assignmentRepo;
    private final RoleEventRepository eventRepo;
    private final ObjectProvider<LdapProviderConfig> configProvider;
    private final ObjectProvider<LdapProvider> ldapProvider;

    public InitialAdminBootstrap(RoleHierarchy roleHierarchy,
                                 RoleAssignmentRepository assignmentRepo,
                                 RoleEventRepository eventRepo,
                                 ObjectProvider<LdapProviderConfig> configProvider,
                                 ObjectProvider<LdapProvider> ldapProvider) {
        this.roleHierarchy   = roleHierarchy;
        this.assignmentRepo  = assignmentRepo;
        this.eventRepo       = eventRepo;
        this.configProvider  = configProvider;
        this.ldapProvider    = ldapProvider;
    }

    /**
     * Runs in one transaction, so every assignment and event saved in a run commits or rolls back
     * together.
     */
    @EventListener(ApplicationReadyEvent.class)
    @Transactional
    public void bootstrap() {
        // Without the config bean there are no initial DNs to grant, so no lookups are made.
        LdapProviderConfig config = configProvider.getIfAvailable();
        if (config == null) {
            log.debug("InitialAdminBootstrap: no LdapProviderConfig bean available, skipping");
            return;
        }

        EnumRole adminRole = roleHierarchy.getAdminRole();
        // Loaded once and reused both as input for counting resolved users and as the duplicate
        // filter in grantAll.
        List<RoleAssignmentEntity> assignments = assignmentRepo.findByRoleNameAndRevokedAtIsNull(adminRole.getName());
        // When the role has no active assignments, counting is skipped and the configured DNs are
        // always granted.
        if (!assignments.isEmpty()) {
            LdapProvider ldap = ldapProvider.getIfAvailable();
            // Without LDAP the existing assignments cannot be counted. Nothing is granted rather
            // than risk adding to an already populated role.
            if (ldap == null) {
                // Existing assignments cannot be resolved without LDAP, so nothing is added
                log.debug("InitialAdminBootstrap: admin role '{}' has {} assignment(s)"
                            + " but LdapProvider unavailable \u2014 skipping to avoid duplicates",
                        adminRole.getName(), assignments.size());
                return;
            }
            int resolved = countResolvedUsers(assignments, ldap);
            // Example: a USER and a GROUP assignment that both reach the same enabled user give 1,
            // so DNs are added. Two distinct enabled users give 2, so the run is skipped.
            if (resolved >= MIN_RESOLVED_USERS) {
                log.debug("InitialAdminBootstrap: admin role '{}' resolves to {}"
                        + " active user(s) \u2014 skipping", adminRole.getName(), resolved);
                return;
            }
            log.info("InitialAdminBootstrap: admin role '{}' has {} assignment(s)"
                    + " but only {} resolved active user(s) \u2014 adding initial DNs",
                    adminRole.getName(), assignments.size(), resolved);
        }

        // User DNs are always granted. Group and department DNs depend on their enabled flags.
        int users   = grantAll(config.getInitialUserDns(),
                adminRole, GrantType.USER, true, assignments);
        int groups  = grantAll(config.getInitialGroupDns(),
                adminRole, GrantType.GROUP, config.isGroupsEnabled(), assignments);
        int depts   = grantAll(config.getInitialDepartmentDns(),
                adminRole, GrantType.DEPARTMENT, config.isDepartmentsEnabled(), assignments);

        int total = users + groups + depts;
        // Zero also results when the only configured DNs were blank or already assigned, or belong
        // to a disabled type.
        if (total == 0) {
            log.info("InitialAdminBootstrap: admin role '{}' has fewer than {} resolved"
                    + " users and no initial DNs are configured. Configure"
                    + " renlerix.authorization.ldap.initial-user-dns, initial-group-dns or initial-department-dns to bootstrap.",
                    adminRole.getName(), MIN_RESOLVED_USERS);
        } else {
            log.info("InitialAdminBootstrap: bootstrapped admin role '{}' with {}"
                    + " user(s), {} group(s), {} department(s)",
                    adminRole.getName(), users, groups, depts);
        }
    }

    /**
     * Counts distinct enabled user UIDs that the existing admin assignments resolve to.
     * Deduplicates across assignment types so a user reachable both as a direct USER
     * assignment and via a GROUP/DEPARTMENT assignment counts once.
     *
     * <p>Returns {@link Integer#MAX_VALUE} (i.e. "fully populated") when the
     * count step raises, so a failure does not trigger an unsolicited bootstrap.
     */
    private int countResolvedUsers(List<RoleAssignmentEntity> assignments, LdapProvider ldap) {
        try {
            // Holds lower-cased unique IDs, so IDs differing only in letter case count once.
            java.util.Set<String> uniqueDns = new java.util.HashSet<>();
            for (RoleAssignmentEntity a : assignments) {
                switch (a.getGrantedToType()) {
                    // A user who is not found or whose account is disabled adds nothing.
                    case USER -> ldap.getUser(a.getGrantedToDn())
                            .filter(u -> u.isAccountEnabled())
                            .ifPresent(u -> uniqueDns.add(u.getUniqueId().toLowerCase()));
                    case GROUP -> ldap.getUsersByGroup(
                                    IdentGroup.getDefault(a.getGrantedToDn(), a.getGrantedToDn())).stream()
                            .filter(u -> u.isAccountEnabled())
                            .forEach(u -> uniqueDns.add(u.getUniqueId().toLowerCase()));
                    // The department must first be found by its DN. An unknown department adds
                    // nothing.
                    case DEPARTMENT -> ldap.getDepartment(a.getGrantedToDn()).ifPresent(d ->
                            ldap.getUsersByDepartment(IdentDepartment.getDefault(a.getGrantedToDn(), d.getName())).stream()
                                    .filter(u -> u.isAccountEnabled())
                                    .forEach(u -> uniqueDns.add(u.getUniqueId().toLowerCase())));
                    default -> { }
                }
                // May return before all assignments are resolved. The value can be below the true
                // total, but the caller only compares it against MIN_RESOLVED_USERS.
                if (uniqueDns.size() >= MIN_RESOLVED_USERS) {
                    // Early exit — we have hit the threshold, no need
                    // to resolve further assignments.
                    return uniqueDns.size();
                }
            }
            return uniqueDns.size();
        } catch (Exception e) {
            log.warn("InitialAdminBootstrap: LDAP error while counting resolved users"
                    + " \u2014 conservatively skipping bootstrap", e);
            // MAX_VALUE is always at least MIN_RESOLVED_USERS, so an LDAP failure makes the caller
            // skip bootstrapping.
            return Integer.MAX_VALUE;
        }
    }

    private int grantAll(List<String> dns, EnumRole adminRole, GrantType type,
                         boolean enabled, List<RoleAssignmentEntity> existing) {
        // A null or empty list returns before the enabled check, so a disabled type with no DNs
        // logs nothing.
        if (dns == null || dns.isEmpty()) return 0;
        if (!enabled) {
            log.warn("InitialAdminBootstrap: {} {} DN(s) configured but {}"
                    + " support is disabled, skipping",
                    dns.size(), type, type.name().toLowerCase());
            return 0;
        }

        // Only existing assignments of the same grant type count. The same DN under another type
        // is still granted.
        java.util.Set<String> alreadyAssigned = new java.util.HashSet<>();
        for (RoleAssignmentEntity a : existing) {
            if (a.getGrantedToType() == type) {
                // Both sides are lower-cased, so DN matching ignores letter case.
                alreadyAssigned.add(a.getGrantedToDn().toLowerCase());
            }
        }

        int count = 0;
        for (String dn : dns) {
            // Null or blank entries in the configured list are skipped without logging.
            if (dn == null || dn.isBlank()) continue;
            // add() also records this DN, so a repeat later in the list is skipped as well.
            if (!alreadyAssigned.add(dn.toLowerCase())) {
                log.debug("InitialAdminBootstrap: skipping already-assigned dn='{}' type={}", dn, type);
                continue;
            }
            // Each granted DN gets an assignment and a paired ACCESS_GRANTED event, both
            // attributed to SYSTEM_BOOTSTRAP.
            assignmentRepo.save(RoleAssignmentEntity.of(
                    adminRole.getName(), type, dn, RoleEventEntity.SYSTEM_BOOTSTRAP_ACTOR));
            eventRepo.save(RoleEventEntity.of(
                    adminRole.getName(), RoleEventType.ACCESS_GRANTED,
                    RoleEventEntity.SYSTEM_BOOTSTRAP_ACTOR, dn));
            log.info("InitialAdminBootstrap: granted role='{}' type={} dn='{}'",
                    adminRole.getName(), type, dn);
            count++;
        }
        return count;
    }
}
