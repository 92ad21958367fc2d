/*
 * Spring Data repository for role access requests keyed by UUID, with derived finders by
 * requester, role and status, and one JPQL query that tests whether a user has a request for a
 * role in any of the given statuses.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleAccessRequestEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.RequestStatus;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface RoleAccessRequestRepository extends JpaRepository<RoleAccessRequestEntity, UUID> {

    List<RoleAccessRequestEntity> findByRequestedByUserDn(String requestedByUserDn);

    List<RoleAccessRequestEntity> findByRoleNameAndStatus(String roleName, RequestStatus status);

    List<RoleAccessRequestEntity> findByStatus(RequestStatus status);

    /**
     * Takes a set of statuses, such as RequestStatus.ACTIVE_STATUSES, and returns the matches
     * newest requestedAt first.
     */
    List<RoleAccessRequestEntity> findByStatusInOrderByRequestedAtDesc(Collection<RequestStatus> statuses);

    /**
     * Counts matching rows and maps a count above zero to true; the statuses come from the caller,
     * so passing RequestStatus.ACTIVE_STATUSES asks about open requests only, e.g. a
     * PENDING_REVOKE request counts while a GRANTED one does not.
     */
    @Query("SELECT CASE WHEN COUNT(r) > 0 THEN TRUE ELSE FALSE END FROM RoleAccessRequestEntity r " +
            "WHERE r.requestedByUserDn = :userDn AND r.roleName = :roleName " +
            "AND r.status IN :statuses")
    boolean hasActiveRequestForRole(@Param("userDn") String userDn,
                                    @Param("roleName") String roleName,
                                    @Param("statuses") Collection<RequestStatus> activeStatuses);
}
