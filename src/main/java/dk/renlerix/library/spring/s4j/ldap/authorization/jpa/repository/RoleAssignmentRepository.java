package dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleAssignmentEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.GrantType;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.RoleCount;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * An assignment is active while revokedAt is null, and every query and count here filters on that.
 * The IN-based checks hold if any listed role meets any listed DN, e.g. roles {A,B} and DNs {u,g}
 * are true when only (B,g) is active.
 */
public interface RoleAssignmentRepository extends JpaRepository<RoleAssignmentEntity, Long> {

    /**
     * Returns true if any of the given DNs has an active grant for any of the given roles.
     */
    @Query("SELECT CASE WHEN COUNT(r) > 0 THEN TRUE ELSE FALSE END FROM RoleAssignmentEntity r " +
           "WHERE r.roleName IN :roleNames AND r.grantedToDn IN :dns AND r.revokedAt IS NULL")
    boolean hasActiveAssignmentForRolesAndDns(@Param("roleNames") Collection<String> roleNames,
                                              @Param("dns") Collection<String> dns);

    /**
     * Returns true if any active grant exists for the given roles and grant type, regardless of DN.
     */
    @Query("SELECT CASE WHEN COUNT(r) > 0 THEN TRUE ELSE FALSE END FROM RoleAssignmentEntity r " +
        "WHERE r.roleName IN :roleNames AND r.grantedToType = :type AND r.revokedAt IS NULL")
    boolean hasActiveAssignmentOfTypeForRoles(@Param("roleNames") Collection<String> roleNames,
                          @Param("type") GrantType type);

    /**
     * Returns true if active grants of the given type exist for the given roles specifically for the given DN.
     */
    @Query("SELECT CASE WHEN COUNT(r) > 0 THEN TRUE ELSE FALSE END FROM RoleAssignmentEntity r " +
        "WHERE r.roleName IN :roleNames AND r.grantedToType = :type AND r.grantedToDn = :dn AND r.revokedAt IS NULL")
    boolean hasActiveAssignmentForDn(@Param("roleNames") Collection<String> roleNames,
                     @Param("type") GrantType type,
                     @Param("dn") String dn);

    /**
     * All currently active grants for a given role.
     */
    List<RoleAssignmentEntity> findByRoleNameAndRevokedAtIsNull(String roleName);

    /** All currently active grants for a given grantee DN. */
    List<RoleAssignmentEntity> findByGrantedToDnAndRevokedAtIsNull(String grantedToDn);

    /** All currently active grants for a given grantee type. */
    List<RoleAssignmentEntity> findByGrantedToTypeAndRevokedAtIsNull(GrantType grantedToType);

    /**
     * The active grant for a (role, type, dn) triple, if it exists.
     */
    @Query("SELECT r FROM RoleAssignmentEntity r WHERE r.roleName = :roleName " +
           "AND r.grantedToType = :type AND r.grantedToDn = :dn AND r.revokedAt IS NULL")
    Optional<RoleAssignmentEntity> findActiveAssignment(@Param("roleName") String roleName,
                                                         @Param("type") GrantType type,
                                                         @Param("dn") String dn);

    /**
     * All active grants for a set of role names.
     */
    List<RoleAssignmentEntity> findByRoleNameInAndRevokedAtIsNull(Collection<String> roleNames);

    /**
     * Counts active assignments of the role across all grantee types and DNs.
     */
    long countByRoleNameAndRevokedAtIsNull(String roleName);

    /**
     * Same count for one grantee type; summing over the three types equals the total when every
     * row has a type.
     */
    long countByRoleNameAndGrantedToTypeAndRevokedAtIsNull(String roleName, GrantType grantedToType);

    /**
     * One RoleCount per role with at least one active assignment; roles with none are absent, not
     * zero.
     */
    @Query("SELECT new dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.RoleCount(r.roleName, COUNT(r)) FROM RoleAssignmentEntity r WHERE r.revokedAt IS NULL GROUP BY r.roleName")
    List<RoleCount> countActiveGroupedByRoleName();

    /**
     * Loads every active assignment at once, unpaged, so the result grows with the table.
     */
    List<RoleAssignmentEntity> findByRevokedAtIsNull();
}
