package dk.renlerix.library.spring.s4j.ldap.authorization.config;

import dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap.LdapProvider;
import dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap.LdapProviderConfig;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.boot.autoconfigure.data.jpa.JpaRepositoriesAutoConfiguration;
import org.springframework.boot.autoconfigure.mail.MailSenderAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.type.AnnotationMetadata;

/**
 * Auto-configuration for the Renlerix authorization library.
 *
 * <p>Scans the library package for components (excluding
 * {@code @SpringBootConfiguration} and {@code @TestConfiguration} classes),
 * registers the library's package as an auto-configuration package, so Boot's JPA auto-configuration finds the
 * library's entities and repositories beside the host's, and provides the
 * {@link LdapProviderConfig} and {@link LdapProvider} beans. The application's
 * roles come from the {@code roleEnum()} attribute of
 * {@link dk.renlerix.library.spring.s4j.ldap.authorization.config.EnableRenlerixAuthorization}.
 */
@AutoConfiguration(before = {HibernateJpaAutoConfiguration.class, JpaRepositoriesAutoConfiguration.class},
        after = MailSenderAutoConfiguration.class)
@PropertySource("classpath:renlerix.properties")
@ComponentScan(basePackages = "dk.renlerix.library.spring.s4j.ldap.authorization",
        excludeFilters = {
        @ComponentScan.Filter(type = FilterType.ANNOTATION, classes = {SpringBootConfiguration.class}),
        @ComponentScan.Filter(type = FilterType.CUSTOM, classes = {ExcludeTestConfigurationFilter.class})
})
@Import(RenlerixAuthorizationAutoConfiguration.LibraryPackage.class)
public class RenlerixAuthorizationAutoConfiguration {

    /**
     * Adds the library's package to the auto-configuration packages. Unlike {@code @EntityScan} and
     * {@code @EnableJpaRepositories}, this keeps the host's entities and repositories.
     */
    static class LibraryPackage implements ImportBeanDefinitionRegistrar {
        @Override
        public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
            AutoConfigurationPackages.register(registry, "dk.renlerix.library.spring.s4j.ldap.authorization");
        }
    }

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
