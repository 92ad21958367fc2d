package dk.renlerix.library.spring.s4j.ldap.authorization.service;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.AccessCheckLogEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.GrantType;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.AccessCheckLogRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.RoleAssignmentRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.data.AuthS4JGroup;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentUser;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.UserType;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.EnumRole;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.RoleHierarchy;
import dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap.LdapProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Core authorization service.
 *
 * <p>Checks the current user's roles against the stored role assignments for the user's DN,
 * the DNs of the user's LDAP groups and, where department assignments exist, the user's department.
 * Hierarchy-aware checks also accept ancestor roles; explicit checks accept only the named roles.
 */
@Service
public class AuthorizationService {

	private static final Logger log = LoggerFactory.getLogger(AuthorizationService.class);

	/**
	 * Used by runCheck in the audit log. ANONYMOUS fills the user column when nobody is
	 * authenticated, and PROGRAMMATIC fills the class and method columns.
	 */
	private static final String ANONYMOUS = "<anonymous>";
	private static final String PROGRAMMATIC = "<programmatic>";

	private final RoleHierarchy roleHierarchy;
	private final LdapProvider ldapProvider;
	private final RoleAssignmentRepository assignmentRepo;
	private final AccessCheckLogRepository logRepo;
	/**
	 * Resolved lazily because a request scope may be absent. cache() then yields null, and all DN
	 * and result caching is skipped.
	 */
	private final ObjectProvider<RequestScopedGroupCache> groupCache;

	public AuthorizationService(
			final RoleHierarchy roleHierarchy,
			final LdapProvider ldapProvider,
			final RoleAssignmentRepository assignmentRepo,
			final AccessCheckLogRepository logRepo,
			final ObjectProvider<RequestScopedGroupCache> groupCache) {
		this.roleHierarchy = roleHierarchy;
		this.ldapProvider = ldapProvider;
		this.assignmentRepo = assignmentRepo;
		this.logRepo = logRepo;
		this.groupCache = groupCache;
	}

	// ── Authentication state ──────────────────────────────────────────────────

	public boolean isAuthenticated() {
		return isAuthenticated(SecurityContextHolder.getContext().getAuthentication());
	}

	// ── hasRole / hasAnyRole / hasAllRoles ────────────────────────────────────

	public boolean hasRole(final EnumRole required) {
		return hasRole(required, false);
	}

	public boolean hasRole(final EnumRole required, final boolean log) {
		// Hierarchy-aware check: an active assignment of the role itself or of any ancestor
		// passes.
		return runCheck("hasRole", required.getName(), log,
				userDn -> doCheckRoles(userDn, satisfyingRoleNames(required)));
	}

	public boolean hasAnyRole(final EnumRole... required) {
		return hasAnyRole(false, required);
	}

	public boolean hasAnyRole(final boolean log, final EnumRole... required) {
		return runCheck("hasAnyRole", roleNames(required), log, userDn -> {
			// Union of the satisfying names of every required role, so a single assignment query
			// answers the whole any-of check.
			final Set<String> allSatisfying = Arrays.stream(required)
					.flatMap(r -> satisfyingRoleNames(r).stream())
					.collect(Collectors.toSet());
			return doCheckRoles(userDn, allSatisfying);
		});
	}

	public boolean hasAllRoles(final EnumRole... required) {
		return hasAllRoles(false, required);
	}

	public boolean hasAllRoles(final boolean log, final EnumRole... required) {
		return runCheck("hasAllRoles", roleNames(required), log, userDn -> {
			final Set<String> dns = buildUserAndGroupDns(userDn); // built once, reused per role
			// Each role is checked on its own, so different DNs may satisfy different roles. With
			// no roles given, allMatch yields true for any authenticated user.
			return Arrays.stream(required)
					.allMatch(r -> doCheckRolesWithDns(dns, satisfyingRoleNames(r), userDn));
		});
	}

	// ── Explicit/direct role checks (no hierarchy) ───────────────────────────

	public boolean hasExplicitRole(final EnumRole required) {
		return hasExplicitRole(required, false);
	}

	public boolean hasExplicitRole(final EnumRole required, final boolean log) {
		// Only an assignment naming exactly this role passes; ancestors do not count.
		return runCheck("hasExplicitRole", required.getName(), log,
				userDn -> doCheckRoles(userDn, Set.of(required.getName())));
	}

	public boolean hasExplicitAnyRole(final EnumRole... required) {
		return hasExplicitAnyRole(false, required);
	}

	public boolean hasExplicitAnyRole(final boolean log, final EnumRole... required) {
		return runCheck("hasExplicitAnyRole", roleNames(required), log, userDn -> {
			final Set<String> names = Arrays.stream(required)
					.map(EnumRole::getName)
					.collect(Collectors.toSet());
			return doCheckRoles(userDn, names);
		});
	}

	public boolean hasExplicitAllRoles(final EnumRole... required) {
		return hasExplicitAllRoles(false, required);
	}

	public boolean hasExplicitAllRoles(final boolean log, final EnumRole... required) {
		return runCheck("hasExplicitAllRoles", roleNames(required), log, userDn -> {
			final Set<String> dns = buildUserAndGroupDns(userDn); // built once, reused per role
			// Same per-role rule as hasAllRoles but without ancestors. An empty argument list
			// yields true.
			return Arrays.stream(required)
					.allMatch(r -> doCheckRolesWithDns(dns, Set.of(r.getName()), userDn));
		});
	}

	public boolean hasExplicitRoleBelow(final EnumRole base) {
		return hasExplicitRoleBelow(base, false);
	}

	public boolean hasExplicitRoleBelow(final EnumRole base, final boolean log) {
		// The reverse direction of hasRole: the user passes when holding base or any role below
		// it, assigned directly.
		return runCheck("hasExplicitRoleBelow", base.getName(), log,
				userDn -> doCheckRoles(userDn, belowOrSelfRoleNames(base)));
	}

	// ── Audit log ─────────────────────────────────────────────────────────────

	@Transactional
	public void logAccessCheck(
			final String userDn,
			final String className,
			final String methodName,
			final String annotationType,
			final String rolesChecked,
			final boolean passed) {
		// Saved whatever the outcome; whether to log at all is the caller's choice.
		logRepo.save(AccessCheckLogEntity.of(userDn, className, methodName, annotationType, rolesChecked, passed));
	}

	// ── DN resolution ─────────────────────────────────────────────────────────

	public String resolveCurrentUserDn() {
		final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		if (!isAuthenticated(auth)) {
			// Unlike the check methods, which return false here, this throws. doResolveUserDn may
			// also throw when no LDAP entry matches.
			throw new IllegalStateException("No authenticated user in SecurityContext");
		}
		return doResolveUserDn(auth);
	}

	// ── Role management / admin helpers ──────────────────────────────────────

	/**
	 * Returns {@code true} if the current user has any role that grants user management
	 * capability: a role-management-admin role or a child-role-management-admin role,
	 * including via hierarchy.
	 */
	public boolean hasAnyUserManagementRole() {
		final EnumRole[] managementRoles = Arrays.stream(roleHierarchy.getRoles())
				.filter(r -> r.isRoleManagementAdmin() || r.isChildRoleManagementAdmin())
				.toArray(EnumRole[]::new);
		// When the hierarchy defines no management roles, this returns false without resolving the
		// user or calling LDAP.
		return managementRoles.length > 0 && hasAnyRole(managementRoles);
	}

	/**
	 * Returns {@code true} if the current user has a role-management-admin role,
	 * including via hierarchy.
	 */
	public boolean hasUserAdminManagementRole() {
		final EnumRole[] adminRoles = Arrays.stream(roleHierarchy.getRoles())
				.filter(EnumRole::isRoleManagementAdmin)
				.toArray(EnumRole[]::new);
		return adminRoles.length > 0 && hasAnyRole(adminRoles);
	}

	/**
	 * Strict check: returns {@code true} only if the current user holds at least one
	 * role-management-admin role via an <em>explicit assignment</em> — hierarchy
	 * inheritance does not satisfy this check.
	 */
	public boolean isAdmin() {
		final EnumRole[] adminRoles = Arrays.stream(roleHierarchy.getRoles())
				.filter(EnumRole::isRoleManagementAdmin)
				.toArray(EnumRole[]::new);
		// Explicit variant, so holding an ancestor of an admin role is not enough.
		return adminRoles.length > 0 && hasExplicitAnyRole(adminRoles);
	}

	/**
	 * Returns {@code true} if the current user has at least one explicitly assigned
	 * child-role-management-admin role (hierarchy-inherited roles are not counted).
	 */
	public boolean isChildAdmin() {
		final EnumRole[] childAdminRoles = Arrays.stream(roleHierarchy.getRoles())
				.filter(EnumRole::isChildRoleManagementAdmin)
				.toArray(EnumRole[]::new);
		return childAdminRoles.length > 0 && hasExplicitAnyRole(childAdminRoles);
	}

	/**
	 * Returns {@code true} if the current user may assign or remove the given {@code targetRole}:
	 * either they hold a role-management-admin role (can manage any role), or they hold
	 * a child-role-management-admin role that is an ancestor of {@code targetRole}.
	 *
	 * <p>Only explicit assignments count; roles inherited via the hierarchy are not considered.
	 */
	public boolean canManageRole(final EnumRole targetRole) {
		final Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// Returns false instead of throwing for unauthenticated or anonymous callers.
		if (!isAuthenticated(auth)) return false;
		final String userDn = doResolveUserDn(auth);
		final Set<String> dns = buildUserAndGroupDns(userDn);
		// One explicit check per defined role. Each result is cached under its single-role name
		// set.
		for (final EnumRole role : roleHierarchy.getRoles()) {
			if (doCheckRolesWithDns(dns, Set.of(role.getName()), userDn)) {
				if (role.isRoleManagementAdmin()) return true;
				// A child admin passes only if some held child-admin role is an ancestor of
				// targetRole.
				if (role.isChildRoleManagementAdmin() && role.isAncestorOf(targetRole)) return true;
			}
		}
		return false;
	}

	// ── Core check logic ──────────────────────────────────────────────────────

	private boolean runCheck(
			final String methodName,
			final String rolesStr,
			final boolean log,
			final Function<String, Boolean> check) {

		final Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		// Unauthenticated callers always fail. When log is true the failure is still recorded
		// against ANONYMOUS.
		if (!isAuthenticated(auth)) {
			if (log) {
				// The check name is written into the annotationType column, and rolesStr into
				// rolesChecked.
				logAccessCheck(ANONYMOUS, PROGRAMMATIC, PROGRAMMATIC, methodName, rolesStr, false);
			}
			return false;
		}

		// Throws IllegalStateException when no LDAP entry matches. The exception leaves the check
		// instead of becoming false, and nothing is logged.
		final String userDn = doResolveUserDn(auth);
		final boolean result = check.apply(userDn);

		if (log) {
			logAccessCheck(userDn, PROGRAMMATIC, PROGRAMMATIC, methodName, rolesStr, result);
		}

		return result;
	}

	private String doResolveUserDn(final Authentication auth) {
		// The principal already carries the DN, so no LDAP lookup is made.
		if (auth.getPrincipal() instanceof LdapPrincipal ldapPrincipal) {
			log.debug("DN resolution: LdapPrincipal → '{}'", ldapPrincipal.getLdapDn());
			return ldapPrincipal.getLdapDn();
		}
		final String original = auth.getName();
		// auth.getName() is a DN — look it up directly
		if (original.contains("=")) {
			log.debug("DN resolution: '{}' is a DN, skipping name search", original);
			return ldapProvider.getUser(original)
					.map(u -> { log.debug("DN resolution: matched by DN → '{}'", u.getUniqueId()); return u.getUniqueId(); })
					.orElseThrow(() -> {
						log.warn("DN resolution: failed — no LDAP entry found for DN='{}'", original);
						return new IllegalStateException("Cannot resolve LDAP DN for: " + original);
					});
		}
		final String searchName = extractUsername(original);
		log.debug("DN resolution: auth.getName()='{}' extractedUsername='{}'", original, searchName);
		// A name match wins. Only when it finds nothing is the original, unstripped string tried
		// as a DN.
		final String resolved = ldapProvider.getUserByName(searchName)
				.map(u -> { log.debug("DN resolution: matched by name '{}' → '{}'", searchName, u.getUniqueId()); return u; })
				.or(() -> {
					log.debug("DN resolution: no name match for '{}', trying DN lookup", searchName);
					return ldapProvider.getUser(original)
							.map(u -> { log.debug("DN resolution: matched by DN lookup → '{}'", u.getUniqueId()); return u; });
				})
				.map(u -> u.getUniqueId())
				.orElseThrow(() -> {
					log.warn("DN resolution: failed — no LDAP entry found for auth.getName()='{}'", original);
					return new IllegalStateException("Cannot resolve LDAP DN for: " + original);
				});
		log.debug("DN resolution: resolved to '{}'", resolved);
		return resolved;
	}

	/**
	 * Extracts the bare login username from whatever {@code auth.getName()} may contain.
	 * Handles the common username formats used across LDAP, Windows AD, and email-style logins:
	 * <ul>
	 *   <li>{@code "alice"} → {@code "alice"}</li>
	 *   <li>{@code "alice@example.com"} → {@code "alice"} (strips domain)</li>
	 *   <li>{@code "DOMAIN\alice"} → {@code "alice"} (strips Windows domain prefix)</li>
	 * </ul>
	 */
	static String extractUsername(final String name) {
		if (name == null) return null;
		final int backslash = name.indexOf('\\');
		if (backslash != -1) return name.substring(backslash + 1).trim();
		final int at = name.indexOf('@');
		// A '.' anywhere after the '@' is required, so a bare "user@host" keeps its suffix.
		if (at != -1 && name.indexOf('.', at) != -1) return name.substring(0, at).trim();
		return name;
	}

	private boolean doCheckRoles(final String userDn, final Set<String> roleNames) {
		return doCheckRolesWithDns(buildUserAndGroupDns(userDn), roleNames, userDn);
	}

	/**
	 * Builds the set of search DNs for a user: their own DN plus every group DN they belong to.
	 * The result is cached in the request-scoped cache when one is available.
	 */
	private Set<String> buildUserAndGroupDns(final String userDn) {
		final RequestScopedGroupCache cache = cache();
		// The cached set is reused only when the cache reports holding this userDn.
		if (cache != null && cache.has(userDn)) {
			return cache.get();
		}
		final List<AuthS4JGroup> groups = ldapProvider.getGroupsByUser(
				IdentUser.getDefault(userDn, userDn, UserType.USER));
		final Set<String> dns = new HashSet<>();
		// The user's own DN goes into the set so direct user assignments match in the same query
		// as group assignments.
		dns.add(userDn);
		groups.forEach(g -> dns.add(g.getUniqueId()));
		if (log.isDebugEnabled()) {
			log.debug("Role check DNs for '{}': user + {} group(s) → {}", userDn, groups.size(), dns);
		}
		if (cache != null) cache.set(userDn, dns);
		return dns;
	}

	/** The request-scoped cache, or null outside a request, where the scoped proxy cannot be used. */
	private RequestScopedGroupCache cache() {
		return RequestContextHolder.getRequestAttributes() != null ? groupCache.getIfAvailable() : null;
	}

	/** Result cache wrapper — keyed on role names in the request-scoped cache. */
	private boolean doCheckRolesWithDns(final Set<String> dns, final Set<String> roleNames, final String userDn) {
		final RequestScopedGroupCache cache = cache();
		if (cache != null) {
			// The key is the role-name set alone; dns and userDn are not part of it. Within one
			// request an identical role set returns the earlier answer, until the DN set is built
			// for another user, which clears the results.
			final Boolean cached = cache.getRoleResult(roleNames);
			if (cached != null) return cached;
		}
		final boolean result = doCheckRolesWithDnsUncached(dns, roleNames, userDn);
		if (cache != null) cache.setRoleResult(roleNames, result);
		return result;
	}

	/**
	 * Core DB query — checks user/group assignments first (no LDAP call), then falls back to
	 * a department assignment check only when one exists for the given roles.
	 *
	 * <p>The user/group check runs before the department check because the department check
	 * requires an LDAP lookup to resolve the user's department.
	 */
	private boolean doCheckRolesWithDnsUncached(
			final Set<String> dns, final Set<String> roleNames, final String userDn) {

		// 1. User or group assignment — no LDAP call needed
		if (assignmentRepo.hasActiveAssignmentForRolesAndDns(roleNames, dns)) {
			log.debug("Role check PASS (user/group): roles={} dns={}", roleNames, dns);
			return true;
		}

		// 2. Department assignment — skip LDAP call entirely if no dept assignments exist for these roles
		if (!assignmentRepo.hasActiveAssignmentOfTypeForRoles(roleNames, GrantType.DEPARTMENT)) {
			log.debug("Role check FAIL: roles={} — no user/group/dept assignment for dns={}", roleNames, dns);
			return false;
		}
		// A user not found in LDAP, or without a department, yields false. The user's department
		// name is looked up to its DN, and only that DN is matched against department assignments.
		final boolean deptMatch = ldapProvider.getUser(userDn)
				.filter(u -> u.getDepartment() != null)
				.flatMap(u -> ldapProvider.getDepartmentByName(u.getDepartment().getName()))
				.map(d -> {
					log.debug("Role check (dept): roles={} deptDn='{}'", roleNames, d.getUniqueId());
					return assignmentRepo.hasActiveAssignmentForDn(
							roleNames, GrantType.DEPARTMENT, d.getUniqueId());
				})
				.orElse(false);
		log.debug("Role check {} (dept): roles={} userDn='{}'", deptMatch ? "PASS" : "FAIL", roleNames, userDn);
		return deptMatch;
	}

	// ── Role name helpers ─────────────────────────────────────────────────────

	/** Returns the role name and all ancestor names (roles that grant this role via hierarchy). */
	private Set<String> satisfyingRoleNames(final EnumRole required) {
		// Example: role X with ancestors [A, B] gives {X, A, B}, so a user assigned A passes
		// hasRole(X).
		return roleNameSet(required, required.getAncestors());
	}

	/** Returns the role name and all descendant names. */
	private Set<String> belowOrSelfRoleNames(final EnumRole base) {
		// Example: base with descendants [C] gives {base, C}.
		return roleNameSet(base, base.getDescendants());
	}

	private static Set<String> roleNameSet(final EnumRole role, final List<EnumRole> related) {
		return Stream.concat(
				Stream.of(role.getName()),
				related.stream().map(EnumRole::getName))
				.collect(Collectors.toSet());
	}

	private static String roleNames(final EnumRole[] roles) {
		// Produces "A,B" for the audit log; an empty array gives "".
		return Arrays.stream(roles)
				.map(EnumRole::getName)
				.collect(Collectors.joining(","));
	}

	private static boolean isAuthenticated(final Authentication auth) {
		// AnonymousAuthenticationToken reports isAuthenticated() as true, hence the explicit type
		// exclusion.
		return auth != null
				&& auth.isAuthenticated()
				&& !(auth instanceof AnonymousAuthenticationToken);
	}
}
