/*
 * Guards calls on Spring beans whose method or class carries one of the role annotations, checking
 * the current user through AuthorizationService before the call is allowed to run. Each advice
 * resolves the real method and target class, reads the annotation from both, looks up the user DN
 * once for auditing, turns annotation role names into EnumRole values through RoleHierarchy, and
 * passes the outcome to enforce, which may log and throws AccessDeniedException on failure. The
 * method-level check always runs before the class-level one, and the target is invoked only after
 * every present annotation has passed. The aspect's precedence among ordered advice is set to 10.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.model.role.aspect;

import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.EnumRole;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.RoleHierarchy;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresAdmin;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresAllRoles;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresAnyRole;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresChildAdmin;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresExplicitAllRoles;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresExplicitAnyRole;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresExplicitRole;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresExplicitRoleBelow;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresRole;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresUser;
import dk.renlerix.library.spring.s4j.ldap.authorization.service.AuthorizationService;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.annotation.Order;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;

/**
 * AOP aspect for all role-based method-level security annotations.
 *
 * <p><strong>Annotation processing order</strong> (identical for every annotation):
 * <ol>
 *   <li><strong>Method-level annotation</strong> — if the annotation is present
 *       directly on the intercepted method it is evaluated first.</li>
 *   <li><strong>Class-level annotation</strong> — if the annotation is present on
 *       the target class it is evaluated after the method-level annotation.</li>
 * </ol>
 *
 * <p>For a given annotation on <em>both</em> the method and the class, the
 * method annotation is checked first and the class annotation second.
 *
 * <h3>Supported annotations</h3>
 * <ul>
 *   <li>{@link RequiresUser}              — user must be authenticated</li>
 *   <li>{@link RequiresRole}              — user has the declared role</li>
 *   <li>{@link RequiresAnyRole}           — user has any of the listed roles</li>
 *   <li>{@link RequiresAllRoles}          — user has all of the listed roles</li>
 *   <li>{@link RequiresExplicitRole}      — user explicitly has the role</li>
 *   <li>{@link RequiresExplicitAnyRole}   — user explicitly has any of the listed roles</li>
 *   <li>{@link RequiresExplicitAllRoles}  — user explicitly has all of the listed roles</li>
 *   <li>{@link RequiresAdmin}             — user is an admin</li>
 *   <li>{@link RequiresChildAdmin}        — user is a child admin</li>
 *   <li>{@link RequiresExplicitRoleBelow} — user explicitly has a role below the given role</li>
 * </ul>
 */
@Aspect
@Component
@Order(10)
public class AuthorizationAspect {

    /**
     * Serves three purposes: it answers every access question, writes the optional audit entry,
     * and supplies the current user's DN.
     */
    private final AuthorizationService authService;
    /**
     * Maps the role names written in annotations to EnumRole values. It also supplies the full
     * role list used to describe the admin checks.
     */
    private final RoleHierarchy        roleHierarchy;

    public AuthorizationAspect(AuthorizationService authService, RoleHierarchy roleHierarchy) {
        this.authService   = authService;
        this.roleHierarchy = roleHierarchy;
    }

    // ===================== USER =============================================

    /**
     * Enforces {@link RequiresUser}.
     *
     * <p>Method-level annotation is evaluated first.  Class-level annotation is
     * evaluated second (identical check).
     */
    @Around("@annotation(dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresUser)"
            + " || @within(dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresUser)")
    public Object requiresUser(ProceedingJoinPoint pjp) throws Throwable {
        // Built before any check, so both annotation lookups and every log or error message use
        // the unwrapped target class and its own method.
        MethodInfo m = methodInfo(pjp);
        RequiresUser methodAnn = m.method.getAnnotation(RequiresUser.class);
        RequiresUser classAnn  = m.targetClass.getAnnotation(RequiresUser.class);
        // Resolved before any check, so a log entry can name the user even when the check fails.
        // Lookup failures become "<unknown>" instead of aborting the call.
        String userDn = tryResolveUserDn();
        if (methodAnn != null) {
            // Passes an empty roles string, because authentication involves no roles.
            enforceAuthenticated(methodAnn.log(), userDn, m, "RequiresUser", "");
        }
        if (classAnn != null) {
            enforceAuthenticated(classAnn.log(), userDn, m, "RequiresUser", "");
        }
        // Reached only when no enforce call threw. The target's return value and its exceptions
        // pass through unchanged.
        return pjp.proceed();
    }

    // ===================== DECLARED ROLES ===================================

    @Around("@annotation(dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresRole)"
            + " || @within(dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresRole)")
    public Object requiresRole(ProceedingJoinPoint pjp) throws Throwable {
        MethodInfo m = methodInfo(pjp);
        RequiresRole methodAnn = m.method.getAnnotation(RequiresRole.class);
        RequiresRole classAnn  = m.targetClass.getAnnotation(RequiresRole.class);
        String userDn = tryResolveUserDn();
        if (methodAnn != null) {
            // An unknown name throws IllegalStateException here, before hasRole is asked. A
            // misspelled annotation therefore fails every call instead of producing an access
            // decision.
            EnumRole role = resolveRole(methodAnn.value());
            enforce(authService.hasRole(role), methodAnn.log(), userDn, m, "RequiresRole", methodAnn.value());
        }
        // The class check is independent of the method check, not a fallback. With both present,
        // the user must satisfy both, and the method annotation's denial is the one reported
        // first.
        if (classAnn != null) {
            EnumRole role = resolveRole(classAnn.value());
            enforce(authService.hasRole(role), classAnn.log(), userDn, m, "RequiresRole", classAnn.value());
        }
        return pjp.proceed();
    }

    /**
     * Same shape as requiresRole, but a list of names is resolved and the user may match any of
     * them.
     */
    @Around("@annotation(dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresAnyRole)"
            + " || @within(dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresAnyRole)")
    public Object requiresAnyRole(ProceedingJoinPoint pjp) throws Throwable {
        MethodInfo m = methodInfo(pjp);
        RequiresAnyRole methodAnn = m.method.getAnnotation(RequiresAnyRole.class);
        RequiresAnyRole classAnn  = m.targetClass.getAnnotation(RequiresAnyRole.class);
        String userDn = tryResolveUserDn();
        if (methodAnn != null) {
            // Every name is resolved before the check. A single unknown name aborts the whole call
            // with IllegalStateException.
            EnumRole[] roles = resolveRoles(methodAnn.value());
            // Joins the raw annotation names for the log and the denial message, so {"A","B"}
            // becomes "A,B".
            String rolesStr  = String.join(",", methodAnn.value());
            enforce(authService.hasAnyRole(roles), methodAnn.log(), userDn, m, "RequiresAnyRole", rolesStr);
        }
        if (classAnn != null) {
            EnumRole[] roles = resolveRoles(classAnn.value());
            String rolesStr  = String.join(",", classAnn.value());
            enforce(authService.hasAnyRole(roles), classAnn.log(), userDn, m, "RequiresAnyRole", rolesStr);
        }
        return pjp.proceed();
    }

    /**
     * Same flow as requiresAnyRole, except the whole list must be held, as decided by hasAllRoles.
     */
    @Around("@annotation(dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresAllRoles)"
            + " || @within(dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresAllRoles)")
    public Object requiresAllRoles(ProceedingJoinPoint pjp) throws Throwable {
        // Built first so that both annotation lookups and any denial message refer to the target's
        // own method and class.
        MethodInfo m = methodInfo(pjp);
        RequiresAllRoles methodAnn = m.method.getAnnotation(RequiresAllRoles.class);
        RequiresAllRoles classAnn  = m.targetClass.getAnnotation(RequiresAllRoles.class);
        String userDn = tryResolveUserDn();
        if (methodAnn != null) {
            EnumRole[] roles = resolveRoles(methodAnn.value());
            String rolesStr  = String.join(",", methodAnn.value());
            enforce(authService.hasAllRoles(roles), methodAnn.log(), userDn, m, "RequiresAllRoles", rolesStr);
        }
        // A class-level list is checked separately from the method-level list, so annotating both
        // requires satisfying both lists.
        if (classAnn != null) {
            EnumRole[] roles = resolveRoles(classAnn.value());
            String rolesStr  = String.join(",", classAnn.value());
            enforce(authService.hasAllRoles(roles), classAnn.log(), userDn, m, "RequiresAllRoles", rolesStr);
        }
        return pjp.proceed();
    }

    // ===================== EXPLICIT =========================================

    @Around("@annotation(dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresExplicitRole)"
            + " || @within(dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresExplicitRole)")
    public Object requiresExplicitRole(ProceedingJoinPoint pjp) throws Throwable {
        // Same flow as requiresRole. The difference between explicit and declared roles lies
        // entirely in hasExplicitRole.
        MethodInfo m = methodInfo(pjp);
        RequiresExplicitRole methodAnn = m.method.getAnnotation(RequiresExplicitRole.class);
        RequiresExplicitRole classAnn  = m.targetClass.getAnnotation(RequiresExplicitRole.class);
        String userDn = tryResolveUserDn();
        if (methodAnn != null) {
            EnumRole role = resolveRole(methodAnn.value());
            enforce(authService.hasExplicitRole(role), methodAnn.log(), userDn, m, "RequiresExplicitRole", methodAnn.value());
        }
        if (classAnn != null) {
            EnumRole role = resolveRole(classAnn.value());
            enforce(authService.hasExplicitRole(role), classAnn.log(), userDn, m, "RequiresExplicitRole", classAnn.value());
        }
        return pjp.proceed();
    }

    /**
     * Same flow as requiresAnyRole, with the decision delegated to hasExplicitAnyRole.
     */
    @Around("@annotation(dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresExplicitAnyRole)"
            + " || @within(dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresExplicitAnyRole)")
    public Object requiresExplicitAnyRole(ProceedingJoinPoint pjp) throws Throwable {
        MethodInfo m = methodInfo(pjp);
        RequiresExplicitAnyRole methodAnn = m.method.getAnnotation(RequiresExplicitAnyRole.class);
        RequiresExplicitAnyRole classAnn  = m.targetClass.getAnnotation(RequiresExplicitAnyRole.class);
        String userDn = tryResolveUserDn();
        if (methodAnn != null) {
            EnumRole[] roles = resolveRoles(methodAnn.value());
            String rolesStr  = String.join(",", methodAnn.value());
            // The joined raw names, not the resolved EnumRole values, are what appear in the audit
            // log and the exception text.
            enforce(authService.hasExplicitAnyRole(roles), methodAnn.log(), userDn, m, "RequiresExplicitAnyRole", rolesStr);
        }
        if (classAnn != null) {
            EnumRole[] roles = resolveRoles(classAnn.value());
            String rolesStr  = String.join(",", classAnn.value());
            enforce(authService.hasExplicitAnyRole(roles), classAnn.log(), userDn, m, "RequiresExplicitAnyRole", rolesStr);
        }
        return pjp.proceed();
    }

    /**
     * Same flow as requiresAllRoles, with the decision delegated to hasExplicitAllRoles.
     */
    @Around("@annotation(dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresExplicitAllRoles)"
            + " || @within(dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresExplicitAllRoles)")
    public Object requiresExplicitAllRoles(ProceedingJoinPoint pjp) throws Throwable {
        MethodInfo m = methodInfo(pjp);
        RequiresExplicitAllRoles methodAnn = m.method.getAnnotation(RequiresExplicitAllRoles.class);
        RequiresExplicitAllRoles classAnn  = m.targetClass.getAnnotation(RequiresExplicitAllRoles.class);
        String userDn = tryResolveUserDn();
        if (methodAnn != null) {
            EnumRole[] roles = resolveRoles(methodAnn.value());
            String rolesStr  = String.join(",", methodAnn.value());
            // Fails unless hasExplicitAllRoles accepts every resolved role in the list.
            enforce(authService.hasExplicitAllRoles(roles), methodAnn.log(), userDn, m, "RequiresExplicitAllRoles", rolesStr);
        }
        if (classAnn != null) {
            EnumRole[] roles = resolveRoles(classAnn.value());
            String rolesStr  = String.join(",", classAnn.value());
            enforce(authService.hasExplicitAllRoles(roles), classAnn.log(), userDn, m, "RequiresExplicitAllRoles", rolesStr);
        }
        return pjp.proceed();
    }

    // ===================== ADMIN ============================================

    @Around("@annotation(dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresAdmin)"
            + " || @within(dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresAdmin)")
    public Object requiresAdmin(ProceedingJoinPoint pjp) throws Throwable {
        // The admin annotations carry no role names; the method and class annotations differ only
        // in their log flag.
        MethodInfo m = methodInfo(pjp);
        RequiresAdmin methodAnn = m.method.getAnnotation(RequiresAdmin.class);
        RequiresAdmin classAnn  = m.targetClass.getAnnotation(RequiresAdmin.class);
        String userDn   = tryResolveUserDn();
        // Walks the whole hierarchy on every call to list the names of roles for which
        // isRoleManagementAdmin is true. The string only describes the check in logs and messages,
        // while the decision itself comes from isAdmin.
        String rolesStr = rolesString(EnumRole::isRoleManagementAdmin);
        if (methodAnn != null) {
            // Failing this throws AccessDeniedException before any class-level check or the target
            // runs.
            enforce(authService.isAdmin(), methodAnn.log(), userDn, m, "RequiresAdmin", rolesStr);
        }
        if (classAnn != null) {
            enforce(authService.isAdmin(), classAnn.log(), userDn, m, "RequiresAdmin", rolesStr);
        }
        return pjp.proceed();
    }

    @Around("@annotation(dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresChildAdmin)"
            + " || @within(dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresChildAdmin)")
    public Object requiresChildAdmin(ProceedingJoinPoint pjp) throws Throwable {
        MethodInfo m = methodInfo(pjp);
        RequiresChildAdmin methodAnn = m.method.getAnnotation(RequiresChildAdmin.class);
        RequiresChildAdmin classAnn  = m.targetClass.getAnnotation(RequiresChildAdmin.class);
        String userDn   = tryResolveUserDn();
        // Same as for RequiresAdmin: the list comes from isChildRoleManagementAdmin. An admin, who
        // may manage every role, passes as well as a child admin, so the admins that requests fall
        // back to can act on them.
        String rolesStr = rolesString(EnumRole::isChildRoleManagementAdmin);
        // The || short-circuits, so isAdmin is only consulted for users who are not child admins.
        if (methodAnn != null) {
            enforce(authService.isChildAdmin() || authService.isAdmin(), methodAnn.log(), userDn, m, "RequiresChildAdmin", rolesStr);
        }
        if (classAnn != null) {
            enforce(authService.isChildAdmin() || authService.isAdmin(), classAnn.log(), userDn, m, "RequiresChildAdmin", rolesStr);
        }
        return pjp.proceed();
    }

    // ===================== EXPLICIT ROLE BELOW ==============================

    /**
     * Enforces {@link RequiresExplicitRoleBelow} through
     * {@link AuthorizationService#hasExplicitRoleBelow}.
     */
    @Around("@annotation(dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresExplicitRoleBelow)"
            + " || @within(dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresExplicitRoleBelow)")
    public Object requiresExplicitRoleBelow(ProceedingJoinPoint pjp) throws Throwable {
        // Built first so the method annotation is read from the implementation, not an interface
        // declaration.
        MethodInfo m = methodInfo(pjp);
        RequiresExplicitRoleBelow methodAnn = m.method.getAnnotation(RequiresExplicitRoleBelow.class);
        RequiresExplicitRoleBelow classAnn  = m.targetClass.getAnnotation(RequiresExplicitRoleBelow.class);
        String userDn = tryResolveUserDn();
        if (methodAnn != null) {
            // The named role is the upper bound passed to hasExplicitRoleBelow. An unknown name
            // fails with IllegalStateException, as in the other single-role checks.
            EnumRole role = resolveRole(methodAnn.value());
            enforce(authService.hasExplicitRoleBelow(role), methodAnn.log(), userDn, m,
                    "RequiresExplicitRoleBelow", methodAnn.value());
        }
        // Checked independently of the method annotation, so each bound must be met when both are
        // present.
        if (classAnn != null) {
            EnumRole role = resolveRole(classAnn.value());
            enforce(authService.hasExplicitRoleBelow(role), classAnn.log(), userDn, m,
                    "RequiresExplicitRoleBelow", classAnn.value());
        }
        return pjp.proceed();
    }

    // ===================== HELPERS ==========================================

    private void enforce(boolean passed, boolean log, String userDn, MethodInfo m,
                         String annotationType, String rolesChecked) {
        // The log entry is written before the possible throw, so denied attempts are recorded
        // along with granted ones. This happens only when the annotation's log flag is true.
        if (log) {
            authService.logAccessCheck(userDn, m.targetClass.getName(), m.method.getName(),
                    annotationType, rolesChecked, passed);
        }
        // Denial is signalled only by exception; a passing check returns normally and the caller
        // continues to the next check or to proceed.
        if (!passed) {
            // Produces for example "Access denied [RequiresAnyRole(A,B)] on Service.run". The
            // message uses the simple class name, while the log receives the fully qualified one.
            throw new AccessDeniedException(
                    "Access denied [" + annotationType + "(" + rolesChecked + ")] on "
                    + m.targetClass.getSimpleName() + "." + m.method.getName());
        }
    }

    /**
     * Used only by requiresUser, where the decision is authentication alone.
     */
    private void enforceAuthenticated(boolean log, String userDn, MethodInfo m,
                                      String annotationType, String rolesChecked) {
        enforce(authService.isAuthenticated(), log, userDn, m, annotationType, rolesChecked);
    }

    /**
     * Looks the name up in the hierarchy's Optional result. A missing role is treated as a
     * configuration error, not as a denial.
     */
    private EnumRole resolveRole(String name) {
        return roleHierarchy.findByName(name)
                .orElseThrow(() -> new IllegalStateException(
                        "No EnumRole with name '" + name + "' in registered RoleHierarchy"));
    }

    /**
     * Keeps the annotation's order. An empty name array yields an empty EnumRole array, whose
     * meaning is left to the AuthorizationService method receiving it.
     */
    private EnumRole[] resolveRoles(String[] names) {
        return Arrays.stream(names).map(this::resolveRole).toArray(EnumRole[]::new);
    }

    /**
     * Any Exception from the lookup is swallowed, so identifying the user for auditing can never
     * change the access decision or stop the call. An anonymous or broken security context shows
     * as "<unknown>".
     */
    private String tryResolveUserDn() {
        try { return authService.resolveCurrentUserDn(); }
        catch (Exception e) { return "<unknown>"; }
    }

    /**
     * Keeps the hierarchy's role order. If no role matches the filter, the result is an empty
     * string.
     */
    private String rolesString(Predicate<EnumRole> filter) {
        return Arrays.stream(roleHierarchy.getRoles())
                .filter(filter)
                .map(EnumRole::getName)
                .collect(Collectors.joining(","));
    }

    private static MethodInfo methodInfo(ProceedingJoinPoint pjp) {
        // Spring AOP advises only method executions, so the signature of these join points is a
        // MethodSignature.
        MethodSignature sig = (MethodSignature) pjp.getSignature();
        // Unwraps the proxy to the bean's own class, so class-level annotations on the
        // implementation are found.
        Class<?> targetClass = AopUtils.getTargetClass(pjp.getTarget());
        // Behind an interface proxy the signature names the interface method, so the method
        // annotation is read from the target class's own implementation of it.
        Method method = AopUtils.getMostSpecificMethod(sig.getMethod(), targetClass);
        return new MethodInfo(method, targetClass);
    }

    /**
     * Pairs the resolved method with its target class so each advice resolves them once and hands
     * both to enforce.
     */
    private record MethodInfo(Method method, Class<?> targetClass) {}
}
