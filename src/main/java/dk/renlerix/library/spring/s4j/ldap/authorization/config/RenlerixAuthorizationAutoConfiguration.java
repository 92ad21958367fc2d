package dk.renlerix.library.spring.s4j.ldap.authorization.config;

import dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap.LdapProvider;
import dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap.LdapProviderConfig;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.PropertySource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Auto-configuration for the Renlerix authorization library.
 *
 * <p>Scans the library package for components (excluding
 * {@code @SpringBootConfiguration} and {@code @TestConfiguration} classes),
 * registers the library's JPA entities and repositories and provides the
 * {@link LdapProviderConfig} and {@link LdapProvider} beans. The application's
 * roles come from the {@code roleEnum()} attribute of
 * {@link dk.renlerix.library.spring.s4j.ldap.authorization.config.EnableRenlerixAuthorization}.
 */
@AutoConfiguration
@PropertySource("classpath:renlerix.properties")
@ComponentScan(basePackages = "dk.renlerix.library.spring.s4j.ldap.authorization",
        excludeFilters = {
        @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = {SpringBootConfiguration.class}),
        @ComponentScan.Filter(type = FilterType.CUSTOM, classes = {ExcludeTestConfigurationFilter.class})
})
@EntityScan("dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity")
@EnableJpaRepositories("dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository")
public class RenlerixAuthorizationAutoConfiguration {

    // Binds renlerix.authorization.ldap.* onto this object. InitialAdminBootstrap also reads it
    // for the initial DNs.
    @Bean
    @ConfigurationProperties(prefix = "renlerix.authorization.ldap")
    public LdapProviderConfig ldapProviderConfig() {
        // The instance starts empty. Property values are bound after this method returns, before
        // other beans receive it.
        return new LdapProviderConfig();
    }

    @Bean
    public LdapProvider ldapProvider(LdapProviderConfig ldapProviderConfig) {
        // Receives the already bound config bean, so the provider is built with property values in
        // place.
        return new LdapProvider(ldapProviderConfig);
    }
}
