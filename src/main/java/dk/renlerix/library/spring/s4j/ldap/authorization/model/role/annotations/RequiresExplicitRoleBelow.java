package dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Method or type annotation stating that the calling user must have role below the one stating, with NO NEW stacking.
 * <p>
 * The purpose of this annotation is to prevent admins from editing other admins.
 * <p>
 * If either method or class is annotated with this annotation, the other annotation will be ignored, as this annotation
 * asks for the user to have exactly the role stated. Contrary to this annotations siblings, stacking will never be
 * performed.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequiresExplicitRoleBelow {
    // Names the reference role; the caller needs a role below it. This keeps admins at this level
    // from editing other admins, and no stacking applies.
    String value();
    boolean log() default false;
}
