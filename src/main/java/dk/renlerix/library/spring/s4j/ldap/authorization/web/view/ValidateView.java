/*
 * Backs a view-scoped diagnostics page. At construction it checks LDAP reachability, counts active
 * assignments per role against minimum thresholds, finds admin roles that have no default role
 * manager, collects exclusive-admin conflicts and reads optional actuator health. These results
 * are computed once in init and kept for the life of the view. After that, only runDnCheck changes
 * state, and the cache actions clear LDAP caches. The LdapCache and ValidateHealthBridge beans are
 * optional, and every use of them checks for null first.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.web.view;

import dk.renlerix.library.spring.s4j.ldap.authorization.config.RoleAssignmentStartupValidator;
import dk.renlerix.library.spring.s4j.ldap.authorization.event.OrphanedRecord;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.RoleCount;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.DefaultRoleManagerRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.RoleAssignmentRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.EnumRole;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.RoleHierarchy;
import dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap.LdapCache;
import dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap.LdapProvider;
import dk.renlerix.library.spring.s4j.ldap.authorization.service.DistinguishedNameValidator;

import jakarta.annotation.PostConstruct;
import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Component for validate view in the Web application.
 * This class acts as a companion to validate view and aggregate all methods and beans used to handle the ui.
 */
@Slf4j
@Component
@Named("validateView")
@ViewScoped
public class ValidateView implements Serializable {

    private static final long serialVersionUID = 1L;

    @Autowired private LdapProvider                        ldapProvider;
    @Autowired private RoleHierarchy                       roleHierarchy;
    @Autowired private RoleAssignmentRepository            assignmentRepo;
    @Autowired private DefaultRoleManagerRepository        defaultManagerRepo;
    @Autowired private DistinguishedNameValidator          dnValidator;
    @Autowired private RoleAssignmentStartupValidator      startupValidator;

    /**
     * Defaults to 10 when the property is unset; it is only exposed to the page through its
     * getter.
     */
    @Value("${renlerix.authorization.email.max-admin-fallback-recipients:10}")
    private int maxAdminFallbackRecipients;

    /**
     * Returns the LDAP cache bean, or null if not configured.
     */
    @Getter
    @Autowired(required = false) private LdapCache ldapCache;

    /**
     * When absent, healthStatus stays null, so isHealthIndicatorAvailable returns false.
     */
    @Autowired(required = false) private ValidateHealthBridge healthBridge;

    // Loaded state
    @Getter private boolean ldapHealthy;
    /**
     * False when LDAP is unhealthy or any role row fails its threshold; DN checks and
     * exclusive-admin conflicts do not affect it.
     */
    @Getter private boolean overallHealthy;
    @Getter private List<RoleHealthRow> roleRows;
    @Getter private List<String> noDefaultManagerAdminRoles;
    @Getter private String healthStatus;
    @Getter private Map<String, Object> healthDetails = Collections.emptyMap();

    // DN validation result
    @Getter private List<OrphanedRecord> orphans = Collections.emptyList();
    @Getter private LocalDateTime lastDnCheckAt;
    @Getter private boolean dnCheckRun;

    @Getter private List<RoleAssignmentStartupValidator.ExclusiveAdminConflict> exclusiveAdminConflicts = Collections.emptyList();
    @Getter private boolean exclusiveAdminFeatureEnabled;

    @PostConstruct
    public void init() {
        ldapHealthy = ldapProvider.isHealthy();

        // Assignment counts
        var counts = assignmentRepo.countActiveGroupedByRoleName();
        // Collectors.toMap throws IllegalStateException if two rows share a role name, so the
        // grouped query must return at most one row per role.
        var countByRole = counts.stream()
                .collect(Collectors.toMap(RoleCount::roleName, RoleCount::count));

        roleRows = new ArrayList<>();
        boolean allOk = ldapHealthy;
        for (var role : roleHierarchy.getRoles()) {
            // A role with no active assignments has no row in the counts, so it falls back to 0.
            long count = countByRole.getOrDefault(role.getName(), 0L);
            // Admin roles need at least two assignments and other roles at least one. For example,
            // an admin role with a count of 1 is unhealthy and gets the "≥2" warning, while a
            // plain role with 0 gets "No active assignments".
            boolean ok = role.isRoleManagementAdmin() ? count >= 2 : count > 0;
            roleRows.add(new RoleHealthRow(role.getName(), role.isRoleManagementAdmin(), count, ok));
            if (!ok) allOk = false;
        }
        overallHealthy = allOk;

        // Admin roles without any default role manager
        noDefaultManagerAdminRoles = new ArrayList<>();
        for (var role : roleHierarchy.getRoles()) {
            // Both role-management admins and child-role-management admins are checked, and a role
            // is listed when the repository returns an empty result for its name.
            if (role.isRoleManagementAdmin() || role.isChildRoleManagementAdmin()) {
                if (defaultManagerRepo.findByRoleName(role.getName()).isEmpty()) {
                    noDefaultManagerAdminRoles.add(role.getName());
                }
            }
        }

        // Exclusive-admin violations (feature only active when exclusive admin roles are configured)
        exclusiveAdminFeatureEnabled = !roleHierarchy.getExclusiveAdminRoleNames().isEmpty();
        // When no exclusive admin roles are configured, exclusiveAdminConflicts keeps its empty
        // default.
        if (exclusiveAdminFeatureEnabled) {
            exclusiveAdminConflicts = startupValidator.findExclusiveAdminConflicts();
        }

        // Runs last, and it handles its own errors, so a health failure cannot undo the results
        // above.
        loadActuatorHealth();
    }

    /**
     * Triggers manual DN validation.
     */
    public void runDnCheck() {
        // Checks LDAP again instead of reusing ldapHealthy, since LDAP may have gone down or
        // recovered since the page loaded.
        if (!ldapProvider.isHealthy()) {
            FacesContext.getCurrentInstance().addMessage(null,
                    new FacesMessage(FacesMessage.SEVERITY_ERROR,
                            "LDAP unreachable",
                            "Cannot validate DNs while LDAP is down."));
            return;
        }
        try {
            // If findOrphans throws, orphans, lastDnCheckAt and dnCheckRun keep their previous
            // values.
            orphans = dnValidator.findOrphans();
            lastDnCheckAt = LocalDateTime.now();
            dnCheckRun = true;
            var severity = orphans.isEmpty() ? FacesMessage.SEVERITY_INFO : FacesMessage.SEVERITY_WARN;
            // For example, three orphans give a warning reading "3 orphaned DN(s) found".
            String summary = orphans.isEmpty() ? "All DNs resolved" : orphans.size() + " orphaned DN(s) found";
            FacesContext.getCurrentInstance().addMessage(null,
                    new FacesMessage(severity, summary, null));
        } catch (Exception e) {
            log.error("DN validation failed", e);
            FacesContext.getCurrentInstance().addMessage(null,
                    new FacesMessage(FacesMessage.SEVERITY_ERROR,
                            "DN validation failed", e.getMessage()));
        }
    }

    /** Clears all LDAP caches. */
    public void clearAllCaches() {
        // Without an LdapCache bean this action, like each cache-clearing action below, does
        // nothing and shows no message.
        if (ldapCache != null) {
            ldapCache.clearAll();
            FacesMessages.info("All LDAP caches cleared.");
        }
    }

    /** Clears the user cache. */
    public void clearUserCache() {
        if (ldapCache != null) {
            ldapCache.clearUserCache();
            FacesMessages.info("User cache cleared.");
        }
    }

    /** Clears the group cache. */
    public void clearGroupCache() {
        if (ldapCache != null) {
            ldapCache.clearGroupCache();
            FacesMessages.info("Group cache cleared.");
        }
    }

    /** Clears the department cache. */
    public void clearDeptCache() {
        if (ldapCache != null) {
            ldapCache.clearDepartmentCache();
            FacesMessages.info("Department cache cleared.");
        }
    }

    private void loadActuatorHealth() {
        if (healthBridge == null) return;
        // Failures are logged only at debug level. If getStatus succeeds and getDetails then
        // throws, the status is set while healthDetails keeps its earlier value.
        try {
            healthStatus = healthBridge.getStatus();
            healthDetails = healthBridge.getDetails();
        } catch (Exception e) {
            log.debug("Actuator health indicator unavailable: {}", e.getMessage());
        }
    }

    /** Configured max recipients for admin-fallback emails. */
    public int getMaxAdminFallbackRecipients() { return maxAdminFallbackRecipients; }

    /** Row in the role assignment table. */
    public static class RoleHealthRow {
        @Getter private final String roleName;
        @Getter private final boolean adminRole;
        @Getter private final long assignmentCount;
        @Getter private final boolean healthy;

        public RoleHealthRow(String roleName, boolean adminRole, long assignmentCount, boolean healthy) {
            this.roleName = roleName;
            this.adminRole = adminRole;
            this.assignmentCount = assignmentCount;
            this.healthy = healthy;
        }

        /**
         * Returns null for healthy rows so the page can omit the warning.
         */
        public String getWarningMessage() {
            if (healthy) return null;
            return adminRole ? "Admin role should have ≥2 assignments" : "No active assignments";
        }
    }

    public boolean isHealthIndicatorAvailable() { return healthStatus != null; }

    /** Converts healthDetails map to a list of entries for table rendering. */
    public List<Map.Entry<String, Object>> getHealthDetailEntries() {
        // Copies the entries into a list for the table; their order follows the iteration order of
        // the detail map.
        return new ArrayList<>(healthDetails.entrySet());
    }
}
