package dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Method or type annotation stating that the calling user must have at least one of the given roles.
 * <p>
 * If either method or class is annotated with this annotation, the other annotation will stack, as if there could
 * be more of the annotation at once, stating different requirements. However, only one requirement together will ever
 * apply. This can easily be done in many cases, but might get increasingly difficult the more complex the requirements
 * get. In these scenarios, only role annotations on the method should be used, so as to create the same requirements
 * as the class-level annotation.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequiresAnyRole {

    /**
     * The names of the roles of which the caller must have at least one to use the given method or class. The role
     * names must be an unbroken subset of the enum possibilities.
     *
     * @return the names of the possible roles fulfilling the requirement.
     */
    String[] value();

    /**
     * Whether to log the use of one of the roles. If so, it will be done through this library's logger logging
     * recognition to the debug level. If the roles are not found, no log entry will be present, as the method does not
     * overtly throw any errors.
     *
     * @return false to not log, true to log use.
     */
    boolean log() default false;

}
