/*
 * Spring Data repository over access-check log rows; every finder is derived from its method name
 * and sorts newest checkedAt first.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.AccessCheckLogEntity;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface AccessCheckLogRepository extends JpaRepository<AccessCheckLogEntity, Long> {

    List<AccessCheckLogEntity> findByUserDnOrderByCheckedAtDesc(String userDn);

    List<AccessCheckLogEntity> findByClassNameAndMethodNameOrderByCheckedAtDesc(String className, String methodName);

    /**
     * Pages over all rows: the Pageable picks the page and its size, while the method name fixes
     * the order as newest first.
     */
    Page<AccessCheckLogEntity> findAllByOrderByCheckedAtDesc(Pageable pageable);
}
