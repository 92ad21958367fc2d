/*
 * Checks the role setup once the application has fully started and only logs warnings, so startup
 * is never blocked. It first walks every role in the hierarchy and warns about each role flagged
 * as a role-management admin or child role-management admin that has no unrevoked assignment. It
 * then looks for separation-of-duties conflicts: DNs that hold an exclusive admin role and also
 * hold one or more non-exclusive roles. The conflict search is public, so other code can ask for
 * the same list without the logging.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.config;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleAssignmentEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.RoleAssignmentRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.EnumRole;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.RoleHierarchy;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Runs after the application is fully started and logs a WARN for every role that is marked as
 * a role-management admin (via {@link dk.renlerix.library.spring.s4j.ldap.authorization.model.role.EnumRole#isRoleManagementAdmin()} or
 * {@link dk.renlerix.library.spring.s4j.ldap.authorization.model.role.EnumRole#isChildRoleManagementAdmin()}) but has no active
 * {@link RoleAssignmentEntity} records.
 *
 * <p>This check only warns and does not block startup. All access management for such
 * roles will be unavailable until assignments exist.</p>
 */
@Component
@Order(100)
public class RoleAssignmentStartupValidator {

    private static final Logger log = LoggerFactory.getLogger(RoleAssignmentStartupValidator.class);

    private final RoleHierarchy roleHierarchy;
    private final RoleAssignmentRepository assignmentRepo;

    public RoleAssignmentStartupValidator(RoleHierarchy roleHierarchy, RoleAssignmentRepository assignmentRepo) {
        this.roleHierarchy = roleHierarchy;
        this.assignmentRepo = assignmentRepo;
    }

    /**
     * Spring calls this once, when ApplicationReadyEvent is published. Both checks run in this one
     * call.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void validateManageableRoles() {
        for (EnumRole role : roleHierarchy.getRoles()) {
            // Roles carrying neither admin flag need no members for access management, so they are
            // skipped.
            if (!role.isRoleManagementAdmin() && !role.isChildRoleManagementAdmin()) {
                continue;
            }
            // Only assignments whose revokedAt is null count, so a role whose members were all
            // revoked still triggers the warning.
            long count = assignmentRepo.countByRoleNameAndRevokedAtIsNull(role.getName());
            if (count == 0) {
                log.warn("Role '{}' (isRoleManagementAdmin={}, isChildRoleManagementAdmin={}) has no assignments." +
                        " Access management for this role will not function until members are assigned.",
                        role.getName(),
                        role.isRoleManagementAdmin(),
                        role.isChildRoleManagementAdmin());
            }
        }
        // Runs after the per-role loop has finished, whether or not any warnings were logged.
        warnOnExclusiveAdminConflicts();
    }

    /**
     * Returns one conflict for each active exclusive admin-role assignment whose DN
     * also holds at least one active non-exclusive application-role assignment.
     */
    public List<ExclusiveAdminConflict> findExclusiveAdminConflicts() {
        Set<String> exclusiveAdminNames = roleHierarchy.getExclusiveAdminRoleNames();
        // With no exclusive admin roles configured there can be no conflict, so the repository is
        // never queried.
        if (exclusiveAdminNames.isEmpty()) {
            return List.of();
        }
        List<RoleAssignmentEntity> exclusiveAssignments =
                assignmentRepo.findByRoleNameInAndRevokedAtIsNull(exclusiveAdminNames);
        if (exclusiveAssignments.isEmpty()) {
            return List.of();
        }
        // A DN holding several exclusive roles appears once here.
        Set<String> exclusiveDns = exclusiveAssignments.stream()
                .map(RoleAssignmentEntity::getGrantedToDn)
                .collect(Collectors.toSet());

        // Keeps only non-exclusive assignments whose DN also holds an exclusive role. For example,
        // DN A holding exclusive X plus roles R1 and R2 maps to A -> [R1, R2]. DN B holding only
        // R1 is dropped.
        Map<String, List<String>> appRolesByDn = assignmentRepo
                .findByRoleNameInAndRevokedAtIsNull(roleHierarchy.getNonExclusiveAdminRoleNames())
                .stream()
                .filter(a -> exclusiveDns.contains(a.getGrantedToDn()))
                .collect(Collectors.groupingBy(
                        RoleAssignmentEntity::getGrantedToDn,
                        Collectors.mapping(RoleAssignmentEntity::getRoleName, Collectors.toList())));

        // One conflict per exclusive assignment rather than per DN. A DN holding two exclusive
        // roles yields two conflicts that list the same application roles.
        return exclusiveAssignments.stream()
                .filter(a -> appRolesByDn.containsKey(a.getGrantedToDn()))
                .map(a -> new ExclusiveAdminConflict(a.getGrantedToDn(), a.getRoleName(), appRolesByDn.get(a.getGrantedToDn())))
                .toList();
    }

    /**
     * Logs one WARN per conflict and does nothing else.
     */
    private void warnOnExclusiveAdminConflicts() {
        for (ExclusiveAdminConflict c : findExclusiveAdminConflicts()) {
            log.warn("Exclusive admin role conflict: DN '{}' is assigned to exclusive admin role '{}' but also holds application role assignments: {}." +
                            " Revoke one of the conflicting assignments to enforce separation of duties.",
                    c.dn(), c.exclusiveAdminRoleName(), c.conflictingRoleNames());
        }
    }

    /**
     * dn is the conflicting DN and exclusiveAdminRoleName is one exclusive role it holds.
     * conflictingRoleNames lists the non-exclusive roles actively assigned to that DN.
     */
    public record ExclusiveAdminConflict(
            String dn,
            String exclusiveAdminRoleName,
            List<String> conflictingRoleNames
    ) {
    }
}
