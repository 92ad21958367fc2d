package dk.renlerix.library.spring.s4j.ldap.authorization.web;

import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.EnumRole;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.RoleHierarchy;
import dk.renlerix.library.spring.s4j.ldap.authorization.service.AuthorizationService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Guards the management pages under {@code /renlerix/auths4j/**}.
 *
 * <p>An authenticated user who lacks the {@link PageAccess} level required by the
 * requested page is redirected to the user page. Requests without an authenticated
 * user are passed on unchanged.
 *
 * <p>Host applications register additional page guards by declaring
 * {@code RenlerixPageGuard} beans. Custom guards always take precedence over
 * built-in ones when their pattern matches the request path.
 */
@Component
@Order(-99)
public class RenlerixManagementAccessFilter extends OncePerRequestFilter {

    /**
     * Built-in page access rules. Evaluated <em>after</em> any host-application
     * {@link RenlerixPageGuard} beans, so host guards always take precedence.
     */
    private static final List<RenlerixPageGuard> BUILTIN_GUARDS = List.of(
            new RenlerixPageGuard("/renlerix/auths4j/user.xhtml",             PageAccess.user()),
            new RenlerixPageGuard("/renlerix/auths4j/role-requests.xhtml",    PageAccess.childAdmin()),
            new RenlerixPageGuard("/renlerix/auths4j/roles-management.xhtml",PageAccess.childAdmin()),
            new RenlerixPageGuard("/renlerix/auths4j/access-log.xhtml",       PageAccess.admin()),
            new RenlerixPageGuard("/renlerix/auths4j/audit-log.xhtml",        PageAccess.admin()),
            new RenlerixPageGuard("/renlerix/auths4j/database.xhtml",         PageAccess.admin()),
            new RenlerixPageGuard("/renlerix/auths4j/validate.xhtml",         PageAccess.admin())
    );

    private static final AntPathMatcher PATH_MATCHER = new AntPathMatcher();

    @Autowired
    private AuthorizationService authService;

    @Autowired
    private RoleHierarchy roleHierarchy;

    /**
     * Host-application guards. Empty when none are registered.
     * Marked {@code required = false} so the autowire never fails.
     */
    @Autowired(required = false)
    private List<RenlerixPageGuard> customGuards = List.of();

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        String path = request.getServletPath();

        PageAccess required = resolveRequired(path);

        if (required != null && !isAllowed(required)) {
            response.sendRedirect(request.getContextPath() + "/renlerix/auths4j/user.xhtml");
            return;
        }

        chain.doFilter(request, response);
    }

    /**
     * Returns the {@link PageAccess} that governs {@code path}, or {@code null} when
     * no guard matches. Custom guards are checked first.
     */
    private PageAccess resolveRequired(String path) {
        for (RenlerixPageGuard guard : customGuards) {
            if (PATH_MATCHER.match(guard.pathPattern(), path)) return guard.access();
        }
        for (RenlerixPageGuard guard : BUILTIN_GUARDS) {
            if (PATH_MATCHER.match(guard.pathPattern(), path)) return guard.access();
        }
        return null;
    }

    private boolean isAllowed(PageAccess required) {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null || !auth.isAuthenticated() || auth instanceof AnonymousAuthenticationToken)
            return true;  // requests without an authenticated user are let through

        return switch (required) {
            case PageAccess.User     __ -> true;
            case PageAccess.Admin    __ -> authService.hasRole(roleHierarchy.getAdminRole());
            case PageAccess.ChildAdmin  __ -> anyRole(authService::canManageRole);
            case PageAccess.Role     r -> roleHierarchy.findByName(r.roleName())
                            .map(authService::hasRole).orElse(false);
            case PageAccess.ExplicitRole r -> roleHierarchy.findByName(r.roleName())
                            .map(authService::hasExplicitRole).orElse(false);
        };
    }

    private boolean anyRole(Predicate<EnumRole> test) {
        return Arrays.stream(roleHierarchy.getRoles()).anyMatch(test);
    }
}
