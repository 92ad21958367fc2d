package dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Method or type annotation stating that the calling user must have the given role, or a role above it in the
 * hierarchy.
 * <p>
 * If both method and class are annotated, both requirements apply.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequiresRole {

    /**
     * @return the name of the role the caller must have.
     */
    String value();

    /**
     * @return false to not log, true to log the check.
     */
    boolean log() default false;
}
