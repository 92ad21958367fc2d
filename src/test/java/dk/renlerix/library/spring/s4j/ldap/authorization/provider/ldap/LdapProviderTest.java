/*
 * Tests LdapProvider against the test host's directory: lookups, expansion of assignments to
 * users, dialect detection, timeouts against a silent server, each dialect's account-enabled rule,
 * and the lookup cache. Entries are named by DN constants such as BOB and EMEA. Hand-built
 * providers copy the URL and base DN from the injected config.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.GrantType;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.data.AuthS4JUser;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.Identification;
import dk.renlerix.testhost.HostTest;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.DirContextAdapter;

class LdapProviderTest extends HostTest {

    @Autowired LdapProvider ldap;
    @Autowired LdapProviderConfig config;

    @Test
    void readsUsersGroupsAndDepartments() {
        AuthS4JUser bob = ldap.getUser(BOB).orElseThrow();
        assertThat(bob.getName()).isEqualTo("bob");
        assertThat(bob.getEmail()).isEqualTo("bob@example.com");
        // Managers come back as identifications whose unique id is the manager's DN, here ERIN.
        assertThat(bob.getManagers()).extracting(Identification::getUniqueId).containsExactly(ERIN);
        assertThat(ldap.getUser(CAROL).orElseThrow().getDepartment().getName()).isEqualTo("EMEA");
        assertThat(ldap.getUserByName("carol")).map(Identification::getUniqueId).contains(CAROL);
        // Matching reaches past the login name, since "Bui" is not part of "bob", the name
        // getName() returns.
        assertThat(ldap.getUsersByName("Bui")).extracting(Identification::getUniqueId).containsExactly(BOB);

        var editors = ldap.getGroup(EDITORS).orElseThrow();
        assertThat(editors.getMembers()).extracting(Identification::getUniqueId).containsExactly(BOB);
        assertThat(editors.getManagers()).extracting(Identification::getUniqueId).containsExactly(ERIN);
        assertThat(ldap.getGroupByName("staff")).map(Identification::getUniqueId).contains(STAFF);
        // Only EDITORS comes back for bob, so bob is not a direct member of STAFF.
        assertThat(ldap.getGroupsByUser(bob)).extracting(Identification::getUniqueId).containsExactly(EDITORS);
        assertThat(ldap.getUsersByGroup(editors)).extracting(Identification::getUniqueId).containsExactly(BOB);
        assertThat(ldap.getAllGroups()).hasSize(2);

        assertThat(ldap.getDepartment(SALES).orElseThrow().getManagers())
                .extracting(Identification::getUniqueId).containsExactly(ERIN);
        assertThat(ldap.getDepartmentByName("EMEA")).map(Identification::getUniqueId).contains(EMEA);
        assertThat(ldap.getAllDepartments()).extracting(Identification::getName).containsExactlyInAnyOrder("Sales", "EMEA");
        // Matching ignores case: "a" finds "EMEA", which has only capital A's.
        assertThat(ldap.getDepartmentsByName("a")).extracting(Identification::getName).containsExactlyInAnyOrder("Sales", "EMEA");

        // Raw attributes map each name to a list of values, even when there is a single value.
        assertThat(ldap.getUserLdapAttributes(BOB).orElseThrow()).containsEntry("mail", java.util.List.of("bob@example.com"));
        assertThat(ldap.isHealthy()).isTrue();
    }

    @Test
    void expandsEachAssignmentTypeToUsers() {
        assertThat(ldap.expandAssignmentToUsers(GrantType.USER, BOB)).extracting(Identification::getUniqueId).containsExactly(BOB);
        assertThat(ldap.expandAssignmentToUsers(GrantType.GROUP, EDITORS)).extracting(Identification::getUniqueId).containsExactly(BOB);
        assertThat(ldap.expandAssignmentToUsers(GrantType.GROUP, STAFF)).as("the nested group is no user")
                .extracting(Identification::getUniqueId).containsExactly(ALICE);
        assertThat(ldap.expandAssignmentToUsers(GrantType.DEPARTMENT, EMEA)).extracting(Identification::getUniqueId)
                .containsExactlyInAnyOrder(CAROL, DAVE);
        // A DN with no entry expands to an empty list rather than an error.
        assertThat(ldap.expandAssignmentToUsers(GrantType.DEPARTMENT, "ou=Gone,ou=departments,dc=example,dc=com")).isEmpty();
    }

    @Test
    void dialectIsDetectedFromTheRootDse() {
        // Builds a fresh config from the shared one's URL and base DN with no dialect set, so the
        // provider has to detect one from the server.
        LdapProviderConfig auto = new LdapProviderConfig(config.getUrl(), config.getBaseDn(), null, null);
        // Copies the user search base so that lookups start where the shared provider's do.
        auto.setUserSearchBase(config.getUserSearchBase());
        assertThat(new LdapProvider(auto).getUserByName("bob")).isPresent(); // OpenLDAP: inetOrgPerson

        auto.setDialect(LdapDialect.ACTIVEDIRECTORY);
        assertThat(new LdapProvider(auto).getUserByName("bob")).isEmpty();   // AD: objectClass=user
    }

    @Test
    void aServerThatNeverAnswersTimesOut() throws Exception {
        // The kernel accepts the connection; nothing ever reads or answers it.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Port 0 above picks a free loopback port. With no accept() call, connections sit
            // queued in the backlog of 50.
            LdapProviderConfig hanging = new LdapProviderConfig(
                    "ldap://127.0.0.1:" + silent.getLocalPort(), config.getBaseDn(), null, null);
            // Both 500 ms limits must end the root DSE probe and the health check well inside the
            // 30-second ceiling. isHealthy() has to return false, not throw or hang.
            hanging.setReadTimeout(500);
            hanging.setConnectionTimeout(500);
            // AUTO probes the root DSE through its own context source before the health check.
            assertTimeoutPreemptively(Duration.ofSeconds(30),
                    () -> assertThat(new LdapProvider(hanging).isHealthy()).isFalse());
        }
    }

    @Test
    void dialectsDecideWhetherAnAccountIsEnabled() {
        // Under the detected dialect, dave's entry reads as disabled and bob's as enabled.
        assertThat(ldap.getUser(DAVE).orElseThrow().isAccountEnabled()).isFalse();
        assertThat(ldap.getUser(BOB).orElseThrow().isAccountEnabled()).isTrue();

        DirContextAdapter entry = new DirContextAdapter();
        ActiveDirectoryDialectStrategy ad = new ActiveDirectoryDialectStrategy();
        // An Active Directory entry without userAccountControl counts as enabled.
        assertThat(ad.isAccountEnabled(entry)).isTrue();
        entry.setAttributeValue("userAccountControl", "514");
        assertThat(ad.isAccountEnabled(entry)).isFalse();
        entry.setAttributeValue("userAccountControl", "512");
        assertThat(ad.isAccountEnabled(entry)).isTrue();
        // The entry still holds userAccountControl 512, yet the OpenLDAP strategy reports it
        // disabled from nsAccountLock.
        entry.setAttributeValue("nsAccountLock", "TRUE");
        assertThat(new OpenLdapDialectStrategy().isAccountEnabled(entry)).isFalse();
    }

    @Test
    void cacheRemembersHitsAndMissesUntilCleared() {
        String gone = "uid=gone,ou=people,dc=example,dc=com";
        // isSameAs proves the second call returns the cached object, not a fresh read.
        assertThat(ldap.getUser(BOB).orElseThrow()).isSameAs(ldap.getUser(BOB).orElseThrow());
        assertThat(ldap.getUser(gone)).isEmpty();
        // The cache keeps three states per key: a present Optional for a hit, Optional.empty() for
        // a remembered miss, and null when nothing is cached, as after clearUserCache() below.
        assertThat(cache.getUser(gone)).isEqualTo(Optional.empty());
        // The two entries are bob's hit and the remembered miss for the absent DN.
        assertThat(cache.getUserCacheSize()).isEqualTo(2);
        ldap.getGroup(EDITORS);
        ldap.getDepartment(SALES);
        // Entries just read have not expired, so evictExpired() keeps both the group and the
        // department.
        cache.evictExpired();
        assertThat(cache.getGroupCacheSize() + cache.getDeptCacheSize()).isEqualTo(2);

        cache.clearUserCache();
        assertThat(cache.getUser(gone)).isNull();
        assertThat(cache.getUserCacheSize()).isZero();
        cache.clearGroupCache();
        cache.clearDepartmentCache();
        assertThat(cache.getGroupCacheSize() + cache.getDeptCacheSize()).isZero();
    }
}
