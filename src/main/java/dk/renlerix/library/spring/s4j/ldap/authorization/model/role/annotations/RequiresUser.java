package dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Method or type annotation stating that the calling user must be a regular and normal user of the application.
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
public @interface RequiresUser {

    /**
     * Whether to log the use of the role. If so, it will be done through this library's logger logging recognition
     * of the user status to the debug level.
     *
     * @return false to not log, true to log use.
     */
    boolean log() default false;

}
