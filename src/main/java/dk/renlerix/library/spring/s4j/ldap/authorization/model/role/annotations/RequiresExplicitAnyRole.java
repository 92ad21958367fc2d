package dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Method or type annotation stating that the calling user must have at least one of the given roles, with NO NEW
 * stacking.
 * <p>
 * If either method or class is annotated with this annotation, the other annotation will be ignored, as this annotation
 * asks for the user to have exactly the roles stated. Contrary to this annotations siblings, stacking will never be
 * performed.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequiresExplicitAnyRole {
    // These names must match constants of the role enum; holding any one of them is enough, and a
    // sibling annotation on the class or method is then ignored.
    String[] value();
    boolean log() default false;
}
