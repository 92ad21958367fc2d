package dk.renlerix.library.spring.s4j.ldap.authorization.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;

/**
 * Activates renlerix authorization for a Spring Boot application.
 *
 * <p>Place this annotation on any {@code @Configuration} or
 * {@code @SpringBootApplication} class.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@EnableAspectJAutoProxy
@Import(RenlerixAuthorizationRegistrar.class)
public @interface EnableRenlerixAuthorization {

    /**
     * The application's {@link dk.renlerix.library.spring.s4j.ldap.authorization.model.role.EnumRole}-implementing enum class.
     */
    Class<? extends Enum<?>> roleEnum();
}
