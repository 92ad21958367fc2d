/*
 * A minimal Spring Boot host that turns the library on with TestRole as its role enum and puts
 * every request behind the default form login. It adds a page guard that opens the audit log to
 * any logged-in user, and keeps five logins in memory, all with password pw. The tests log in
 * through this form and then reach the library's pages and services as these users.
 */
package dk.renlerix.testhost;

import dk.renlerix.library.spring.s4j.ldap.authorization.config.EnableRenlerixAuthorization;
import dk.renlerix.library.spring.s4j.ldap.authorization.web.PageAccess;
import dk.renlerix.library.spring.s4j.ldap.authorization.web.RenlerixPageGuard;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;

/** The host the tests run the library in. */
@SpringBootApplication
@EnableRenlerixAuthorization(roleEnum = TestRole.class)
public class TestHostApplication {

    /**
     * Chains with a lower order value are tried first. This one matches any request, so it is the
     * fallback after them.
     */
    @Bean
    @Order(20)
    SecurityFilterChain site(HttpSecurity http) throws Exception {
        return http.authorizeHttpRequests(a -> a.anyRequest().authenticated())
                .formLogin(Customizer.withDefaults())
                .build();
    }

    /** A host guard, which wins over the built-in admin guard of the audit log. */
    @Bean
    RenlerixPageGuard openAuditLog() {
        // PageAccess.user() admits any logged-in user, which is why bob gets 200 from the audit
        // log in PagesTest.
        return new RenlerixPageGuard("/renlerix/auths4j/audit-log.xhtml", PageAccess.user());
    }

    @Bean
    InMemoryUserDetailsManager users() {
        // One builder is reused. Each username call replaces the name, x at the start, and build
        // makes a new user with the unencoded {noop} password pw. No dave login exists.
        User.UserBuilder u = User.withUsername("x").password("{noop}pw");
        return new InMemoryUserDetailsManager(u.username("alice").build(), u.username("bob").build(),
                u.username("carol").build(), u.username("erin").build(), u.username("ghost").build());
    }
}
