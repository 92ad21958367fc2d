package dk.renlerix.library.spring.s4j.ldap.authorization.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Enables scheduling for the Renlerix authorization library.
 */
@Configuration
@EnableScheduling
public class RenlerixSchedulingConfiguration {
}
