/*
 * Loads the current user's identity once per HTTP request and hands it to pages through plain
 * getters. init resolves the user's DN through the authorization service, then looks that DN up in
 * LDAP. Any exception is logged and not rethrown, so fields not yet assigned stay null and the
 * getters return null instead of failing. Role names are not cached: they are recomputed on each
 * call from the declared role hierarchy and the authorization service's role checks.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.web.service;

import dk.renlerix.library.spring.s4j.ldap.authorization.model.data.AuthS4JUser;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.EnumRole;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.RoleHierarchy;
import dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap.LdapProvider;
import dk.renlerix.library.spring.s4j.ldap.authorization.service.AuthorizationService;

import jakarta.annotation.PostConstruct;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.annotation.RequestScope;

@Slf4j
@Service
@RequestScope
public class UserDataService {

    @Autowired private AuthorizationService authService;
    @Autowired private LdapProvider         ldapProvider;
    @Autowired private RoleHierarchy        roleHierarchy;

    private String      userDn;
    private AuthS4JUser currentUser;

    @PostConstruct
    public void init() {
        try {
            userDn      = authService.resolveCurrentUserDn();
            // An unknown DN yields an empty Optional, so currentUser becomes null while userDn
            // keeps the resolved value.
            currentUser = ldapProvider.getUser(userDn).orElse(null);
        } catch (Exception e) {
            // Swallowing the exception lets the request-scoped bean still be created, so pages
            // render with null user fields.
            log.warn("UserDataService: could not load current user — {}", e.getMessage());
        }
    }

    // ── Raw entity ────────────────────────────────────────────────────────────

    public AuthS4JUser getCurrentUser() { return currentUser; }

    // ── Identity ──────────────────────────────────────────────────────────────

    public String getUserDN()          { return userDn; }
    /**
     * These three identity getters share the same null guard, so pages get null rather than an
     * exception when no user was loaded.
     */
    public String getUserName()        { return currentUser != null ? currentUser.getName()        : null; }
    public String getUserDisplayName() { return currentUser != null ? currentUser.getDisplayName() : null; }
    public String getUserEmail()       { return currentUser != null ? currentUser.getEmail()       : null; }

    // ── Department ────────────────────────────────────────────────────────────

    public String getUserDepartmentName() {
        if (currentUser == null) return null;
        // Both the user and the department may be absent, and either case gives null.
        return currentUser.getDepartment() != null ? currentUser.getDepartment().getName() : null;
    }

    // ── Roles ─────────────────────────────────────────────────────────────────

    /** Role names the current user belongs to, in declaration order from {@link RoleHierarchy}. */
    public List<String> getUserRoleMembership() {
        // Roles with no match give an empty list, not null.
        return Arrays.stream(roleHierarchy.getRoles())
                .filter(authService::hasRole)
                .map(EnumRole::getName)
                .collect(Collectors.toList());
    }

    /**
     * Name of the role the user holds explicitly that has the fewest ancestors
     * in the hierarchy, or {@code null} if the user holds none explicitly.
     */
    public String getUserHighestRoleMembership() {
        // Fewer ancestors means nearer the top. For example, a held role with 0 ancestors is
        // picked over one with 2.
        return Arrays.stream(roleHierarchy.getRoles())
                .filter(authService::hasExplicitRole)
                .min(Comparator.comparingInt(r -> r.getAncestors().size()))
                .map(EnumRole::getName)
                .orElse(null);
    }

    // ── Navigation ────────────────────────────────────────────────────────────

    public String getUserPageHref() { return "/renlerix/auths4j/user.xhtml"; }
}
