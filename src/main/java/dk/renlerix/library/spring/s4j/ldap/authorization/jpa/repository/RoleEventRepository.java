/*
 * Spring Data repository of role events, with derived finders that return the events for a role or
 * for a target DN, newest eventAt first, plus a paged list of all events.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleEventEntity;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface RoleEventRepository extends JpaRepository<RoleEventEntity, Long> {
    List<RoleEventEntity> findByRoleNameOrderByEventAtDesc(String roleName);

    /**
     * The Top20 prefix caps the result at the 20 most recent events for the role.
     */
    List<RoleEventEntity> findTop20ByRoleNameOrderByEventAtDesc(String roleName);

    List<RoleEventEntity> findByOnDnOrderByEventAtDesc(String onDn);

    Page<RoleEventEntity> findAllByOrderByEventAtDesc(Pageable pageable);
}
