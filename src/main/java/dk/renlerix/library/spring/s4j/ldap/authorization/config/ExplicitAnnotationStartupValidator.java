/*
 * Runs once when the application is ready. It walks every bean definition name and fetches each
 * bean. It then reads the bean's real class, past any AOP proxy, and that class's own declared
 * methods for the four explicit-role annotations, gathering the role names into one
 * insertion-ordered set. Each distinct name is counted once against the assignment repository for
 * active direct USER grants, and only a zero count logs the warning. Beans that fail to load are
 * passed over.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.config;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.GrantType;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.RoleAssignmentRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresExplicitAllRoles;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresExplicitAnyRole;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresExplicitRole;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresExplicitRoleBelow;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * On startup, scans the Spring application context for {@link RequiresExplicitRole}/
 * {@link RequiresExplicitAnyRole}/{@link RequiresExplicitAllRoles}/{@link RequiresExplicitRoleBelow}
 * annotations and emits a {@code WARN} for every role name referenced by an
 * annotation that has zero direct {@link GrantType#USER} assignments. Such a
 * role cannot magically be satisfied: an {@code @RequiresExplicit*} check
 * denies access until somebody makes a direct assignment. Logging at startup
 * makes the "I forgot to assign anyone" mistake visible before any user
 * tries to use the guarded method.
 */
@Component
@Order(110)
public class ExplicitAnnotationStartupValidator {

    private static final Logger log = LoggerFactory.getLogger(ExplicitAnnotationStartupValidator.class);

    private final ApplicationContext ctx;
    private final RoleAssignmentRepository assignmentRepo;

    public ExplicitAnnotationStartupValidator(ApplicationContext ctx,
                                              RoleAssignmentRepository assignmentRepo) {
        this.ctx = ctx;
        this.assignmentRepo = assignmentRepo;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void validateExplicitAnnotations() {
        Set<String> roleNames = collectExplicitlyRequiredRoles();
        // Empty when no bean carries any of the annotations, so the repository is never queried.
        if (roleNames.isEmpty()) {
            return;
        }

        // The set holds each name once, so a role named in many places costs one query. For
        // example, ADMIN on three methods plus READER on one gives two counts.
        for (String roleName : roleNames) {
            // Counts only unrevoked rows granted directly to a user. GROUP and DEPARTMENT grants
            // are not counted, so a role held only through a group still warns.
            long directUserCount = assignmentRepo.countByRoleNameAndGrantedToTypeAndRevokedAtIsNull(
                    roleName, GrantType.USER);
            if (directUserCount == 0) {
                log.warn("Role '{}' is referenced in a @RequiresExplicit* annotation but has zero direct"
                        + " USER-type assignments. Any method guarded by this annotation will always deny"
                        + " access until a user is explicitly assigned to the role.", roleName);
            }
        }
    }

    /**
     * Method-level and class-level annotations both add their names. Insertion order follows bean
     * definition order, which fixes the order of the warnings.
     */
    private Set<String> collectExplicitlyRequiredRoles() {
        Set<String> roles = new LinkedHashSet<>();
        for (String beanName : ctx.getBeanDefinitionNames()) {
            Object bean;
            // getBean can throw for a bean that fails to create; the catch drops only that bean,
            // so the scan continues.
            try {
                bean = ctx.getBean(beanName);
            } catch (Exception e) {
                // Skip beans that cannot be instantiated at this point
                continue;
            }
            // A proxy's own class does not carry the annotated methods, so the target class is
            // read instead.
            Class<?> targetClass = AopUtils.getTargetClass(bean);
            // getDeclaredMethods covers this class's own methods of any visibility but not
            // inherited ones, so an annotated superclass method is not collected.
            for (Method method : targetClass.getDeclaredMethods()) {
                collectFromMethod(method, roles);
            }
            collectFromClass(targetClass, roles);
        }
        return roles;
    }

    /**
     * Each of the four annotations is checked on its own, so a method carrying several adds names
     * from all of them; the any and all forms add every listed name.
     */
    private static void collectFromMethod(Method method, Set<String> out) {
        var single = method.getAnnotation(RequiresExplicitRole.class);
        if (single != null) out.add(single.value());

        var below = method.getAnnotation(RequiresExplicitRoleBelow.class);
        if (below != null) out.add(below.value());

        var any = method.getAnnotation(RequiresExplicitAnyRole.class);
        if (any != null) out.addAll(Arrays.asList(any.value()));

        var all = method.getAnnotation(RequiresExplicitAllRoles.class);
        if (all != null) out.addAll(Arrays.asList(all.value()));
    }

    /**
     * The same four checks as for methods, applied to the type itself.
     */
    private static void collectFromClass(Class<?> clazz, Set<String> out) {
        var single = clazz.getAnnotation(RequiresExplicitRole.class);
        if (single != null) out.add(single.value());

        var below = clazz.getAnnotation(RequiresExplicitRoleBelow.class);
        if (below != null) out.add(below.value());

        var any = clazz.getAnnotation(RequiresExplicitAnyRole.class);
        if (any != null) out.addAll(Arrays.asList(any.value()));

        var all = clazz.getAnnotation(RequiresExplicitAllRoles.class);
        if (all != null) out.addAll(Arrays.asList(all.value()));
    }
}
