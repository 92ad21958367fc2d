/*
 * Starts the example as a Spring Boot application and registers ExampleRole as the authorization
 * library's role enum. It puts every other request behind form login and supplies six in-memory
 * logins.
 */
package dk.renlerix.example;

import dk.renlerix.library.spring.s4j.ldap.authorization.config.EnableRenlerixAuthorization;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;

@SpringBootApplication
@EnableRenlerixAuthorization(roleEnum = ExampleRole.class)
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /** Form login for the rest of the site; the library's own chain covers only /renlerix/auths4j/**. */
    @Bean
    @Order(20)
    SecurityFilterChain site(HttpSecurity http) throws Exception {
        // Spring uses the first chain whose matcher fits. This one matches every request, so any
        // narrower chain needs a lower order value to be reached.
        return http.authorizeHttpRequests(a -> a.anyRequest().authenticated())
                .formLogin(Customizer.withDefaults())
                .build();
    }

    /** Logins named like the LDIF uids, each with the password "password". */
    @Bean
    InMemoryUserDetailsManager users() {
        // The one builder is mutable: each username(...) call replaces the name before build().
        // All six users therefore share "{noop}password", which Spring's delegating encoder
        // compares as plain text.
        User.UserBuilder user = User.withUsername("-").password("{noop}password");
        return new InMemoryUserDetailsManager(
                user.username("alice").build(), user.username("bob").build(), user.username("carol").build(),
                user.username("dave").build(), user.username("erin").build(), user.username("frank").build());
    }
}
