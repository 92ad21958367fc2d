/*
 * Tests role checks end to end in the test host. Each test grants roles to a user, group or
 * department DN, sets a login, then asserts the guarded beans' annotations and
 * AuthorizationService's queries. The tests cover hierarchy versus explicit checks, revoked
 * grants, anonymous callers, unknown role names, combined annotations, interface proxies,
 * per-request results, management rights, login forms and access logging.
 */
package dk.renlerix.testhost;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.AccessCheckLogEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleAssignmentEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.GrantType;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresRole;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.aspect.AuthorizationAspect;
import dk.renlerix.library.spring.s4j.ldap.authorization.service.AuthorizationService;
import dk.renlerix.library.spring.s4j.ldap.authorization.service.LdapPrincipal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class AuthorizationTest extends HostTest {

    @Autowired GuardedBean guarded;
    @Autowired ClassGuardedBean classGuarded;
    @Autowired AuthorizationService auth;
    /**
     * The aspect bean is reused to build a proxy by hand for EditingImpl.
     */
    @Autowired AuthorizationAspect aspect;

    interface Editing { void edit(); }

    /**
     * Only the implementing method is annotated; Editing.edit carries no annotation.
     */
    static class EditingImpl implements Editing {
        @RequiresRole("EDITOR") public void edit() { }
    }

    /**
     * Runs every GuardedBean method except unknownRole in a fixed order. It records true when a
     * call returns and false on AccessDeniedException; any other exception fails the test. The
     * LinkedHashMap keeps the order, so containsExactlyEntriesOf checks the order too.
     */
    private Map<String, Boolean> outcomes() {
        Map<String, Runnable> calls = new LinkedHashMap<>();
        calls.put("user", guarded::user);
        calls.put("role", guarded::role);
        calls.put("anyRole", guarded::anyRole);
        calls.put("allRoles", guarded::allRoles);
        calls.put("explicitRole", guarded::explicitRole);
        calls.put("explicitAnyRole", guarded::explicitAnyRole);
        calls.put("explicitAllRoles", guarded::explicitAllRoles);
        calls.put("admin", guarded::admin);
        calls.put("childAdmin", guarded::childAdmin);
        calls.put("below", guarded::below);
        Map<String, Boolean> out = new LinkedHashMap<>();
        calls.forEach((name, call) -> {
            try {
                call.run();
                out.put(name, true);
            } catch (AccessDeniedException e) {
                out.put(name, false);
            }
        });
        return out;
    }

    /**
     * Pairs booleans with names by position, so expect(true, false) gives {user=true, role=false}.
     * More than ten values throw from List.get.
     */
    private static Map<String, Boolean> expect(boolean... allowed) {
        List<String> names = List.of("user", "role", "anyRole", "allRoles", "explicitRole", "explicitAnyRole",
                "explicitAllRoles", "admin", "childAdmin", "below");
        Map<String, Boolean> out = new LinkedHashMap<>();
        for (int i = 0; i < allowed.length; i++) out.put(names.get(i), allowed[i]);
        return out;
    }

    @Test
    void annotationsAnswerForAGroupMemberAndADepartmentMember() {
        // Bob is the only member of EDITORS and erin belongs to Sales, so bob holds EDITOR and
        // erin holds VIEWER.
        grant(TestRole.EDITOR, GrantType.GROUP, EDITORS);
        grant(TestRole.VIEWER, GrantType.DEPARTMENT, SALES);

        loginAs("bob");
        // For bob, EDITOR implies VIEWER, so role(), anyRole() and allRoles() pass. explicitRole
        // and explicitAllRoles fail because VIEWER is not assigned directly.
        assertThat(outcomes()).containsExactlyEntriesOf(expect(true, true, true, true, false, true, false, false, false, true));
        loginAs("erin");
        // Erin's VIEWER alone fails allRoles(EDITOR, VIEWER) and explicitAnyRole(MANAGER, EDITOR),
        // but it passes explicitRole(VIEWER) and below(MANAGER).
        assertThat(outcomes()).containsExactlyEntriesOf(expect(true, true, true, false, true, false, false, false, false, true));
        grant(TestRole.ADMIN, GrantType.USER, ALICE);
        loginAs("alice"); // an admin passes the child-admin annotation too
        // ADMIN is not above VIEWER, so for alice every check naming a role fails, while admin()
        // and childAdmin() pass.
        assertThat(outcomes()).containsExactlyEntriesOf(expect(true, false, false, false, false, false, false, true, true, false));
        // Only role() has log = true, so each of the three runs writes one row, and alice's row is
        // recorded as failed.
        assertThat(accessLog.findAll()).extracting(AccessCheckLogEntity::getUserDn, AccessCheckLogEntity::getMethodName,
                AccessCheckLogEntity::isPassed).containsExactlyInAnyOrder(tuple(BOB, "role", true), tuple(ERIN, "role", true), tuple(ALICE, "role", false));
    }

    @Test
    void hierarchyExplicitAndBelowChecks() {
        grant(TestRole.EDITOR, GrantType.USER, BOB);
        loginAs("bob");
        // EDITOR satisfies VIEWER below it but not MANAGER above it. Explicit checks see only
        // EDITOR itself. below(MANAGER) holds while below(VIEWER) does not, since EDITOR sits
        // above VIEWER.
        assertThat(auth.hasRole(TestRole.VIEWER)).isTrue();
        assertThat(auth.hasRole(TestRole.MANAGER)).isFalse();
        assertThat(auth.hasExplicitRole(TestRole.VIEWER)).isFalse();
        assertThat(auth.hasExplicitRole(TestRole.EDITOR)).isTrue();
        assertThat(auth.hasExplicitRoleBelow(TestRole.MANAGER)).isTrue();
        assertThat(auth.hasExplicitRoleBelow(TestRole.VIEWER)).isFalse();
        assertThat(auth.hasAnyRole(TestRole.MANAGER, TestRole.VIEWER)).isTrue();
        assertThat(auth.hasAllRoles(TestRole.EDITOR, TestRole.MANAGER)).isFalse();
    }

    @Test
    void allOfIsMetByDifferentDns() {
        grant(TestRole.EDITOR, GrantType.GROUP, EDITORS);
        grant(TestRole.MANAGER, GrantType.USER, BOB);
        loginAs("bob");
        // EDITOR comes from the group DN and MANAGER from bob's own DN, and the all-of checks
        // combine the two.
        assertThat(auth.hasExplicitAllRoles(TestRole.EDITOR, TestRole.MANAGER)).isTrue();
        assertThat(auth.hasAllRoles(TestRole.EDITOR, TestRole.MANAGER)).isTrue();
    }

    @Test
    void departmentGrantReachesItsMembersOnly() {
        grant(TestRole.VIEWER, GrantType.DEPARTMENT, SALES);
        loginAs("erin");
        assertThat(auth.hasRole(TestRole.VIEWER)).isTrue();
        // A department grant counts as explicit for a direct member of that department.
        assertThat(auth.hasExplicitRole(TestRole.VIEWER)).isTrue();
        loginAs("carol"); // department EMEA, below Sales: not granted
        assertThat(auth.hasRole(TestRole.VIEWER)).isFalse();
    }

    @Test
    void revokedAssignmentsDoNotCount() {
        RoleAssignmentEntity a = grant(TestRole.EDITOR, GrantType.GROUP, EDITORS);
        // softDelete() followed by save() revokes the grant, after which both the service and the
        // aspect ignore it.
        a.softDelete();
        assignments.save(a);
        loginAs("bob");
        assertThat(auth.hasRole(TestRole.EDITOR)).isFalse();
        assertThatThrownBy(guarded::anyRole).isInstanceOf(AccessDeniedException.class);
    }

    @Test
    void anonymousCallersAreDenied() {
        grant(TestRole.EDITOR, GrantType.GROUP, EDITORS);
        // An anonymous caller gets false rather than an error, while resolveCurrentUserDn()
        // throws. The three calls leave a single "<anonymous>" row in the log.
        assertThat(auth.hasRole(TestRole.EDITOR, true)).isFalse();
        assertThatThrownBy(guarded::user).isInstanceOf(AccessDeniedException.class);
        assertThatThrownBy(auth::resolveCurrentUserDn).isInstanceOf(IllegalStateException.class);
        assertThat(accessLog.findAll()).extracting(AccessCheckLogEntity::getUserDn).containsExactly("<anonymous>");
    }

    @Test
    void unknownRoleNameInAnAnnotationIsAnError() {
        loginAs("bob");
        // An unknown role name raises IllegalStateException, not AccessDeniedException, which is
        // why outcomes() leaves unknownRole out.
        assertThatThrownBy(guarded::unknownRole).isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("NO_SUCH_ROLE");
    }

    @Test
    void methodAndClassAnnotationsBothApplyAndLog() {
        grant(TestRole.EDITOR, GrantType.USER, BOB);
        loginAs("bob");
        // Bob has only EDITOR, so the class annotation passes but the method's MANAGER requirement
        // does not.
        classGuarded.classOnly();
        assertThatThrownBy(classGuarded::both).isInstanceOf(AccessDeniedException.class);
        grant(TestRole.MANAGER, GrantType.USER, BOB);
        classGuarded.both();
        // Only both() logs, and only for its own check, giving one failed and one passed row.
        assertThat(accessLog.findAll()).extracting(AccessCheckLogEntity::isPassed).containsExactlyInAnyOrder(false, true);

        loginAs("erin"); // MANAGER only: the class annotation still needs EDITOR, which MANAGER is above
        // Granting after the login still counts, because the check runs when both() is called.
        grant(TestRole.MANAGER, GrantType.USER, ERIN);
        classGuarded.both();
        loginAs("carol");
        assertThatThrownBy(classGuarded::classOnly).isInstanceOf(AccessDeniedException.class);
    }

    @Test
    void anInterfaceProxyChecksTheAnnotationOnTheImplementation() {
        AspectJProxyFactory factory = new AspectJProxyFactory(new EditingImpl());
        factory.addAspect(aspect);
        // Because EditingImpl has an interface, the factory builds an interface-based proxy, and
        // the invoked method is Editing.edit. The aspect therefore has to find the annotation on
        // EditingImpl.
        Editing editing = factory.getProxy();
        loginAs("bob");
        assertThatThrownBy(editing::edit).isInstanceOf(AccessDeniedException.class);
        grant(TestRole.EDITOR, GrantType.USER, BOB);
        editing.edit();
    }

    @Test
    void oneRequestDoesNotHandOneUsersResultToTheNext() {
        grant(TestRole.EDITOR, GrantType.USER, BOB);
        // Both logins share one bound request, so any result kept for that request must still
        // depend on the user: true for bob, false for carol.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        try {
            loginAs("bob");
            assertThat(auth.hasRole(TestRole.EDITOR)).isTrue();
            loginAs("carol");
            assertThat(auth.hasRole(TestRole.EDITOR)).isFalse();
        } finally {
            // Request attributes are bound to the thread, so they are reset to keep them out of
            // later tests.
            RequestContextHolder.resetRequestAttributes();
        }
    }

    @Test
    void managementChecks() {
        grant(TestRole.MANAGER, GrantType.USER, ERIN);
        grant(TestRole.ADMIN, GrantType.USER, ALICE);
        loginAs("erin");
        // MANAGER makes erin a child admin who may manage VIEWER but not ADMIN. ADMIN lets alice
        // manage even ROOT. Bob's EDITOR gives no management rights.
        assertThat(auth.isChildAdmin()).isTrue();
        assertThat(auth.isAdmin()).isFalse();
        assertThat(auth.canManageRole(TestRole.VIEWER)).isTrue();
        assertThat(auth.canManageRole(TestRole.ADMIN)).isFalse();
        assertThat(auth.hasAnyUserManagementRole()).isTrue();
        assertThat(auth.hasUserAdminManagementRole()).isFalse();
        loginAs("alice");
        assertThat(auth.isAdmin()).isTrue();
        assertThat(auth.canManageRole(TestRole.ROOT)).isTrue();
        assertThat(auth.hasUserAdminManagementRole()).isTrue();
        loginAs("bob");
        assertThat(auth.hasAnyUserManagementRole()).isFalse();
        assertThat(auth.canManageRole(TestRole.VIEWER)).isFalse();
    }

    @Test
    void currentUserDnFromEveryLoginForm() {
        // The plain uid, email, "EXAMPLE\bob" and full DN forms all resolve to bob's DN.
        for (String login : List.of("bob", "bob@example.com", "EXAMPLE\\bob", BOB)) {
            loginAs(login);
            assertThat(auth.resolveCurrentUserDn()).as(login).isEqualTo(BOB);
        }
        // An LdapPrincipal supplies its DN directly, here carol's.
        LdapPrincipal principal = () -> CAROL;
        SecurityContextHolder.getContext().setAuthentication(
                UsernamePasswordAuthenticationToken.authenticated(principal, "pw", List.of()));
        assertThat(auth.resolveCurrentUserDn()).isEqualTo(CAROL);
        // A login with no directory entry cannot be resolved, so the call throws.
        loginAs("nobody");
        assertThatThrownBy(auth::resolveCurrentUserDn).isInstanceOf(IllegalStateException.class);
    }
}
