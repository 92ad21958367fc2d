/*
 * Spring Data repository recording which user DNs are default managers of a role, with derived
 * queries that list by role and test, fetch or delete by the pair of role name and DN.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.DefaultRoleManagerEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DefaultRoleManagerRepository extends JpaRepository<DefaultRoleManagerEntity, Long> {

    List<DefaultRoleManagerEntity> findByRoleName(String roleName);

    boolean existsByRoleNameAndUserDn(String roleName, String userDn);

    Optional<DefaultRoleManagerEntity> findByRoleNameAndUserDn(String roleName, String userDn);

    /**
     * Removes the rows matching both values; when none match, nothing is removed.
     */
    void deleteByRoleNameAndUserDn(String roleName, String userDn);
}
