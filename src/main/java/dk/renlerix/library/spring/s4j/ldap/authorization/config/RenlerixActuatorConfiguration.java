/*
 * Loaded only when Spring Boot Actuator's HealthIndicator is on the classpath. It builds the
 * authorization health indicator from the role hierarchy, assignment repository and LDAP provider,
 * with a cache lifetime taken from configuration. It then exposes that indicator through
 * ValidateHealthBridge, which forwards status and detail requests to the indicator each time they
 * are called.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.config;

import dk.renlerix.library.spring.s4j.ldap.authorization.health.RenlerixAuthorizationHealthIndicator;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.RoleAssignmentRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.RoleHierarchy;
import dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap.LdapProvider;
import dk.renlerix.library.spring.s4j.ldap.authorization.web.view.ValidateHealthBridge;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(HealthIndicator.class)
public class RenlerixActuatorConfiguration {

    /**
     * A host-defined RenlerixAuthorizationHealthIndicator replaces this bean.
     */
    @Bean("renlerixAuthorizationHealthIndicator")
    @ConditionalOnMissingBean(RenlerixAuthorizationHealthIndicator.class)
    public RenlerixAuthorizationHealthIndicator renlerixAuthorizationHealthIndicator(
            RoleHierarchy roleHierarchy,
            RoleAssignmentRepository assignmentRepo,
            LdapProvider ldapProvider,
            @Value("${" + ConfigConstants.CONFIG_HEALTH_CACHE_TTL + ":" + ConfigConstants.CONFIG_HEALTH_CACHE_TTL_DEFAULT + "}") int cacheTtlSeconds) {
        // cacheTtlSeconds is bound from renlerix.authorization.health.cache-ttl-seconds; when that
        // property is unset, the placeholder default gives 300.
        return new RenlerixAuthorizationHealthIndicator(roleHierarchy, assignmentRepo, ldapProvider, cacheTtlSeconds);
    }

    /**
     * Declared after the indicator's bean method, so the condition sees the indicator defined above.
     */
    @Bean
    @ConditionalOnBean(RenlerixAuthorizationHealthIndicator.class)
    public ValidateHealthBridge validateHealthBridge(RenlerixAuthorizationHealthIndicator indicator) {
        return new ValidateHealthBridge() {
            @Override
            public String getStatus() {
                // Status.toString returns the status code, so this yields a string such as UP or
                // DOWN.
                return String.valueOf(indicator.health().getStatus());
            }

            @Override
            public Map<String, Object> getDetails() {
                // Each bridge method calls health() on its own, so getStatus and getDetails do not
                // share one Health result.
                Health h = indicator.health();
                // Copies the details into a new LinkedHashMap in the source's iteration order, so
                // the caller holds a map separate from the Health object.
                return new LinkedHashMap<>(h.getDetails());
            }
        };
    }


}
