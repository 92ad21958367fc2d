/*
 * Base class for the tests that need the running host. Every subclass shares one Spring Boot
 * context started from TestHostApplication on a random port, and gets the library's repositories
 * and LDAP cache injected. After each test, emptyTables clears the login, the rows behind these
 * five repositories and the cache, so no grant, event, request or cached lookup carries over.
 * Tests set up data with grant and act as a user through loginAs.
 */
package dk.renlerix.testhost;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleAssignmentEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.GrantType;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.AccessCheckLogRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.DefaultRoleManagerRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.RoleAccessRequestRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.RoleAssignmentRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.RoleEventRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap.LdapCache;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * All tests that need the host share this one context (one embedded directory, one H2), and each
 * test starts from empty tables.
 */
@SpringBootTest(classes = TestHostApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class HostTest {

    /**
     * DNs of entries the tests expect in the embedded directory; by its DN, EMEA sits below SALES
     * in the tree.
     */
    public static final String ALICE = "uid=alice,ou=people,dc=example,dc=com";
    public static final String BOB = "uid=bob,ou=people,dc=example,dc=com";
    public static final String CAROL = "uid=carol,ou=people,dc=example,dc=com";
    public static final String DAVE = "uid=dave,ou=people,dc=example,dc=com";
    public static final String ERIN = "uid=erin,ou=people,dc=example,dc=com";
    public static final String EDITORS = "cn=editors,ou=groups,dc=example,dc=com";
    public static final String STAFF = "cn=staff,ou=groups,dc=example,dc=com";
    public static final String SALES = "ou=Sales,ou=departments,dc=example,dc=com";
    public static final String EMEA = "ou=EMEA,ou=Sales,ou=departments,dc=example,dc=com";

    /**
     * Library repositories and cache shared by all subclasses; emptyTables clears each of them
     * after every test.
     */
    @Autowired protected RoleAssignmentRepository assignments;
    @Autowired protected RoleEventRepository events;
    @Autowired protected RoleAccessRequestRepository requests;
    @Autowired protected DefaultRoleManagerRepository managers;
    @Autowired protected AccessCheckLogRepository accessLog;
    @Autowired protected LdapCache cache;

    @AfterEach
    void emptyTables() {
        // Drops any login left by loginAs, so the next test starts with no authenticated user in
        // this thread.
        SecurityContextHolder.clearContext();
        // Each repository is emptied one by one because the context, and its H2 database, outlive
        // the test.
        assignments.deleteAll();
        events.deleteAll();
        requests.deleteAll();
        managers.deleteAll();
        accessLog.deleteAll();
        // Cached directory lookups are cleared as well, so a lookup cached in one test cannot
        // answer the next.
        cache.clearAll();
    }

    /**
     * Saves an assignment of the role's enum name to the DN straight through the repository, with
     * "test" as the last argument. No service runs, so no role event is written; WorkflowTest
     * relies on this when it counts events.
     */
    protected RoleAssignmentEntity grant(TestRole role, GrantType type, String dn) {
        return assignments.save(RoleAssignmentEntity.of(role.name(), type, dn, "test"));
    }

    /** Runs as the given login, as a host's form login leaves it. */
    protected static void loginAs(String login) {
        // Stores an authenticated token for the plain login name, not a DN, with the single
        // authority ROLE_USER. Service calls made later on the same thread see this user as the
        // current caller.
        SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(
                login, "pw", AuthorityUtils.createAuthorityList("ROLE_USER")));
    }
}
