/*
 * Finds role assignments and default role manager records whose distinguished name no longer
 * resolves in LDAP. findOrphans reads the non-revoked assignments first, then every manager
 * record, and asks LDAP about each DN through a cache that lives only for that call. Each miss
 * becomes an OrphanedRecord carrying the role name, DN, grant type, source and record id.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.service;

import dk.renlerix.library.spring.s4j.ldap.authorization.event.OrphanedRecord;
import dk.renlerix.library.spring.s4j.ldap.authorization.event.OrphanedRecordSource;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.DefaultRoleManagerEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleAssignmentEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.GrantType;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.DefaultRoleManagerRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.RoleAssignmentRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap.LdapProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class DistinguishedNameValidator {

    private final RoleAssignmentRepository assignmentRepo;
    private final DefaultRoleManagerRepository managerRepo;
    private final LdapProvider ldap;

    public DistinguishedNameValidator(RoleAssignmentRepository assignmentRepo,
                               DefaultRoleManagerRepository managerRepo,
                               LdapProvider ldap) {
        this.assignmentRepo = assignmentRepo;
        this.managerRepo = managerRepo;
        this.ldap = ldap;
    }

    /// Returns the records whose DNs do not exist in LDAP.
    /// Revoked role assignments are skipped.
    /// Assumes that LDAP is healthy; use {@link #isLdapHealthy()} to check
    public List<OrphanedRecord> findOrphans() {
        // Created fresh on each call, so every scan queries LDAP again; within one scan a DN
        // shared by several records is looked up once.
        Map<String, Boolean> existsCache = new HashMap<>();
        List<OrphanedRecord> orphans = new ArrayList<>();

        // Order matters only for the output list: assignment orphans come before manager orphans.
        for (RoleAssignmentEntity a : assignmentRepo.findByRevokedAtIsNull()) {
            if (!existsCached(existsCache, a.getGrantedToDn(), a.getGrantedToType()))
                orphans.add(new OrphanedRecord(a.getRoleName(), a.getGrantedToDn(), a.getGrantedToType(),
                                               OrphanedRecordSource.ROLE_ASSIGNMENT, a.getId()));
        }

        // Default Role Manager records are always for USER dn's
        for (DefaultRoleManagerEntity m : managerRepo.findAll()) {
            if (!existsCached(existsCache, m.getUserDn(), GrantType.USER))
                orphans.add(new OrphanedRecord(m.getRoleName(), m.getUserDn(), GrantType.USER,
                                               OrphanedRecordSource.DEFAULT_ROLE_MANAGER, m.getId()));
        }
        return orphans;
    }

    public boolean isLdapHealthy() {
        return ldap.isHealthy();
    }

    /**
     * The dn must be non-null, since it is lower-cased to build the key.
     */
    private boolean existsCached(Map<String, Boolean> cache, String dn, GrantType type) {
        // The key keeps the type and ignores DN case: a USER DN "CN=Alice" and "cn=alice" share
        // the key "USER|cn=alice", but the same DN as a GROUP is looked up separately.
        String key = type.name() + "|" + dn.toLowerCase(Locale.ROOT);
        Boolean cached = cache.get(key);
        if (cached != null)
            return cached;
        // A negative result is cached too, so a missing DN is not queried twice in one scan.
        boolean result = exists(dn, type);
        cache.put(key, result);
        return result;
    }

    private boolean exists(String dn, GrantType type) {
        // Because this switch expression has no default, adding a GrantType constant without a
        // matching case stops compilation.
        return switch (type) {
            case USER -> ldap.getUser(dn).isPresent();
            case GROUP -> ldap.getGroup(dn).isPresent();
            case DEPARTMENT -> ldap.getDepartment(dn).isPresent();
        };
    }

}
