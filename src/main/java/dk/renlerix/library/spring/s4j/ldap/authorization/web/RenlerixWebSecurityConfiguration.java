package dk.renlerix.library.spring.s4j.ldap.authorization.web;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
class RenlerixWebSecurityConfiguration {

    /**
     * Permits unauthenticated access to JSF resource URLs
     * ({@code /jakarta.faces.resource/**} and {@code /javax.faces.resource/**}).
     *
     * <p>Ordered before {@link #renlerixManagementFilterChain} so that JSF resource requests
     * are not caught by the management page filter chain (which requires authentication).
     */
    @Bean
    @Order(10)
    public SecurityFilterChain renlerixStaticResourceFilterChain(HttpSecurity http)
            throws Exception {
        return http
                .securityMatcher("/jakarta.faces.resource/**", "/javax.faces.resource/**")
                .authorizeHttpRequests(auth -> auth.anyRequest().permitAll())
                .build();
    }

    /**
     * Ensures all management pages ({@code /renlerix/auths4j/**}) require a
     * logged-in user, using Spring Security's default {@code formLogin()} support.
     * CSRF protection is disabled for this chain.
     */
    @Bean
    @Order(11)
    public SecurityFilterChain renlerixManagementFilterChain(HttpSecurity http)
            throws Exception {
        return http
                .securityMatcher("/renlerix/auths4j/**")
                .csrf(csrf -> csrf.disable())
                .authorizeHttpRequests(auth -> auth.anyRequest().authenticated())
                .formLogin(Customizer.withDefaults())
                .build();
    }
}
