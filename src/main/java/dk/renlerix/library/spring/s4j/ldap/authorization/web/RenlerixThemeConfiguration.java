/*
 * Registers a servlet-context initializer that sets the PrimeFaces theme parameter to an EL
 * expression, so the theme is read from a themeView bean instead of being a fixed name.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.web;

import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@Configuration
class RenlerixThemeConfiguration {

    @Bean
    @Order(Ordered.LOWEST_PRECEDENCE)
    public ServletContextInitializer primeFacesThemeInitializer() {
        return servletContext ->
            servletContext.setInitParameter("primefaces.THEME", "#{themeView.theme}");
    }
}
