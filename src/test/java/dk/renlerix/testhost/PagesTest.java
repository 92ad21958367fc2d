/*
 * Drives the library's management pages over real HTTP on the random port. Each test builds its
 * own cookie-keeping client and logs in through the host's form login, using a CSRF token scraped
 * from the login page. It then fetches pages and checks their HTML for data and redirects.
 * Redirects are never followed, so a guard's 302 and its target can be asserted. One test adds
 * entries to the shared directory and removes them again in finally.
 */
package dk.renlerix.testhost;

import static org.assertj.core.api.Assertions.assertThat;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.AccessCheckLogEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleAccessRequestEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleEventEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.GrantType;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.RoleEventType;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;

/** The management pages over HTTP, logged in through the host's form login. */
class PagesTest extends HostTest {

    /**
     * Path prefix the library serves its pages under; redirect targets are checked against it.
     */
    private static final String PAGES = "/renlerix/auths4j/";

    /**
     * Port the embedded server got, since the context starts on a random port.
     */
    @LocalServerPort int port;
    /**
     * In-memory LDAP server behind the host; the whole shared context reads it, so changes made
     * here must be undone.
     */
    @Autowired InMemoryDirectoryServer directory;

    /**
     * A new client per visitor keeps sessions apart, because each has its own CookieManager for
     * the session cookie. Redirects are never followed, so callers see the raw 302.
     */
    private HttpClient browser() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
    }

    /**
     * GET on the local server with the path appended as given; the body is read as a string.
     */
    private HttpResponse<String> get(HttpClient browser, String path) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Logs in with the password pw that every in-memory user has. It first GETs /login to get a
     * session and its hidden CSRF token, then POSTs the form with the token URL-encoded. A
     * rejected login redirects to a Location containing "error", which the assertion rules out.
     */
    private HttpClient loggedIn(String user) throws Exception {
        HttpClient browser = browser();
        // Captures the value of the hidden _csrf input; find() must succeed or the form cannot be
        // posted.
        Matcher csrf = Pattern.compile("name=\"_csrf\" type=\"hidden\" value=\"([^\"]+)\"").matcher(get(browser, "/login").body());
        assertThat(csrf.find()).isTrue();
        // Only the token is URL-encoded; the user names used here are plain letters that need no
        // encoding.
        String form = "username=" + user + "&password=pw&_csrf=" + URLEncoder.encode(csrf.group(1), StandardCharsets.UTF_8);
        HttpResponse<String> login = browser.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(login.headers().firstValue("Location")).hasValueSatisfying(l -> assertThat(l).doesNotContain("error"));
        return browser;
    }

    /**
     * Asserts a 302 and returns its Location, throwing if the header is missing.
     */
    private static String redirect(HttpResponse<String> response) {
        assertThat(response.statusCode()).isEqualTo(302);
        return response.headers().firstValue("Location").orElseThrow();
    }

    @Test
    void anonymousVisitorIsAskedToLogIn() throws Exception {
        // Without a login, a library page redirects to the host's /login, while a PrimeFaces
        // script resource still answers 200.
        assertThat(redirect(get(browser(), PAGES + "user.xhtml"))).endsWith("/login");
        // The request path carries the .xhtml suffix and the ln=primefaces library parameter.
        assertThat(get(browser(), "/jakarta.faces.resource/jquery/jquery.js.xhtml?ln=primefaces").statusCode()).isEqualTo(200);
    }

    @Test
    void userPageShowsTheRolesAndAdminPagesRedirect() throws Exception {
        // bob gets EDITOR only through the EDITORS group. His page is expected to list both EDITOR
        // and VIEWER, which is below EDITOR, with the words Inherited and Member. It also shows
        // his name and mail and the library's version line.
        grant(TestRole.EDITOR, GrantType.GROUP, EDITORS);
        HttpClient bob = loggedIn("bob");
        HttpResponse<String> page = get(bob, PAGES + "user.xhtml");
        assertThat(page.statusCode()).isEqualTo(200);
        assertThat(page.body()).contains("Bob Builder", "bob@example.com", "VIEWER", "Inherited", "EDITOR", "Member",
                "renlerix-ldap-authorization-s4j v");
        // A non-admin asking for an admin page gets a 302 back to the user page. The audit log
        // answers 200 instead, because the host's own guard in TestHostApplication lets any user
        // in.
        assertThat(redirect(get(bob, PAGES + "validate.xhtml"))).endsWith(PAGES + "user.xhtml");
        assertThat(redirect(get(bob, PAGES + "roles-management.xhtml"))).endsWith(PAGES + "user.xhtml");
        assertThat(get(bob, PAGES + "audit-log.xhtml").statusCode()).as("host guard wins").isEqualTo(200);
    }

    @Test
    void userPageKeepsTheThemeCookieAndShowsAnLdapFailure() throws Exception {
        // ghost can log in, since the host's user store has it, but has no directory entry, so its
        // page shows the LDAP failure text.
        HttpClient ghost = loggedIn("ghost"); // a login with no LDAP entry
        CookieManager cookies = (CookieManager) ghost.cookieHandler().orElseThrow();
        // A version-0 cookie at path / is put straight into the client's store. The page is
        // expected to pick its PrimeFaces theme from it and name primefaces-arya-blue.
        HttpCookie theme = new HttpCookie("gt-auths4j-theme", "arya-blue");
        theme.setPath("/");
        theme.setVersion(0);
        cookies.getCookieStore().add(URI.create("http://localhost:" + port), theme);
        String page = get(ghost, PAGES + "user.xhtml").body();
        assertThat(page).contains("Your user could not be loaded from LDAP.", "primefaces-arya-blue");
    }

    @Test
    void childAdminSeesPendingRequestsAndTheRoleTree() throws Exception {
        // erin holds MANAGER, the child-admin role, and bob's request for VIEWER waits for admin
        // approval. VIEWER lies under MANAGER, so erin is expected to see the request with Approve
        // and Deny. The roles page shows the tree with the childadmin label.
        grant(TestRole.MANAGER, GrantType.USER, ERIN);
        requests.save(RoleAccessRequestEntity.pendingApprovalAdmin("VIEWER", BOB));
        HttpClient erin = loggedIn("erin");
        assertThat(get(erin, PAGES + "role-requests.xhtml").body()).contains(BOB, "Pending admin approval", "Approve", "Deny");
        assertThat(get(erin, PAGES + "roles-management.xhtml").body()).contains("ROOT", "MANAGER", "childadmin", "VIEWER");
    }

    @Test
    void adminPagesShowTheirData() throws Exception {
        grant(TestRole.ADMIN, GrantType.USER, ALICE);
        // A denied access check and a revoke event are saved directly so the admin pages have rows
        // to show. The access log shows the check as DENIED, and the audit log shows the event by
        // its title.
        accessLog.save(AccessCheckLogEntity.of(BOB, "com.example.Service", "doIt", "RequiresRole", "VIEWER", false));
        events.save(RoleEventEntity.of("VIEWER", RoleEventType.ACCESS_REVOKED, ALICE, CAROL));
        HttpClient alice = loggedIn("alice");
        assertThat(get(alice, PAGES + "access-log.xhtml").body()).contains("com.example.Service", "doIt", "DENIED");
        assertThat(get(alice, PAGES + "audit-log.xhtml").body()).contains(CAROL, RoleEventType.ACCESS_REVOKED.getTitle());
        // The database page is expected to name the assignment table and one of its columns and to
        // hold an erDiagram block.
        assertThat(get(alice, PAGES + "database.xhtml").body()).contains("RENLERIX_ROLE_ASSIGNMENT", "GRANTED_TO_DN", "erDiagram");
        assertThat(get(alice, PAGES + "validate.xhtml").body()).contains("Admin role should have", "ADMIN.enabledMembers");
    }

    @Test
    void groupsTabLoadsWhenNestedGroupsFormACycle() throws Exception {
        // Two groups that list each other as members. STAFF then gains cycle-a, so any walk of
        // nested groups starting at STAFF meets the cycle.
        String a = "cn=cycle-a,ou=groups,dc=example,dc=com", b = "cn=cycle-b,ou=groups,dc=example,dc=com";
        directory.add("dn: " + a, "objectClass: groupOfNames", "cn: cycle-a", "member: " + b);
        directory.add("dn: " + b, "objectClass: groupOfNames", "cn: cycle-b", "member: " + a);
        directory.modify("dn: " + STAFF, "changetype: modify", "add: member", "member: " + a);
        // The finally block undoes the directory changes, because the directory belongs to the
        // shared context and HostTest's cleanup only clears tables and cache.
        try {
            grant(TestRole.ADMIN, GrantType.USER, ALICE);
            HttpClient alice = loggedIn("alice");
            String page = get(alice, PAGES + "roles-management.xhtml").body();
            // A JSF Ajax postback needs the button's client id and the view's ViewState, so both
            // are scraped from the rendered page.
            Matcher reload = Pattern.compile("id=\"([^\"]+)\"[^>]*><span[^>]*>Reload groups<").matcher(page);
            Matcher state = Pattern.compile("ViewState[^>]*value=\"([^\"]+)\"").matcher(page);
            assertThat(reload.find() && state.find()).isTrue();
            // The body is the one a click on Reload groups would send. It names the button as
            // source and as execute, renders only messages, and carries the button id as a
            // parameter, the rolesForm marker and the URL-encoded ViewState.
            String form = "jakarta.faces.partial.ajax=true&jakarta.faces.source=" + reload.group(1)
                    + "&jakarta.faces.partial.execute=" + reload.group(1) + "&jakarta.faces.partial.render=messages"
                    + "&" + reload.group(1) + "=&rolesForm=rolesForm&jakarta.faces.ViewState="
                    + URLEncoder.encode(state.group(1), StandardCharsets.UTF_8);
            // The Faces-Request: partial/ajax header marks the POST as an Ajax request, so the
            // server answers with a partial response.
            HttpResponse<String> load = alice.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + PAGES
                    + "roles-management.xhtml")).header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Faces-Request", "partial/ajax").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                    HttpResponse.BodyHandlers.ofString());
            // The reload must finish and report exactly 4 groups, so the cycle groups are not
            // counted over and over.
            assertThat(load.body()).contains("Loaded 4 group(s).");
        } finally {
            // The member reference in STAFF is removed before cycle-a itself is deleted, so STAFF
            // never names a missing entry.
            directory.modify("dn: " + STAFF, "changetype: modify", "delete: member", "member: " + a);
            directory.delete(a);
            directory.delete(b);
        }
    }
}
