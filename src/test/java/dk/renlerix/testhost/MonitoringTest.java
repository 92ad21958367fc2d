/*
 * Checks the library's monitoring through its beans. One test looks for records that still name
 * DNs the directory no longer has, and checks that the timer task mails the result to the admins.
 * The other checks the health indicator, which judges whether each role has enough enabled
 * members. A GreenMail SMTP server catches the mail, and data is set up through HostTest.grant and
 * the managers repository before each bean is asked.
 */
package dk.renlerix.testhost;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import dk.renlerix.library.spring.s4j.ldap.authorization.event.OrphanedRecordSource;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.DefaultRoleManagerEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.GrantType;
import dk.renlerix.library.spring.s4j.ldap.authorization.timers.DistinguishedNameExistenceCheckTask;
import dk.renlerix.library.spring.s4j.ldap.authorization.service.DistinguishedNameValidator;
import dk.renlerix.library.spring.s4j.ldap.authorization.web.view.ValidateHealthBridge;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.HealthContributorRegistry;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.actuate.health.Status;

class MonitoringTest extends HostTest {

    @RegisterExtension
    static final GreenMailExtension MAIL = new GreenMailExtension(new ServerSetup(33025, "127.0.0.1", "smtp"))
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

    /**
     * A DN with no entry in the embedded directory, so any record naming it is an orphan.
     */
    static final String GHOST = "uid=ghost,ou=people,dc=example,dc=com";

    @Autowired DistinguishedNameExistenceCheckTask dnCheck;
    @Autowired DistinguishedNameValidator validator;
    @Autowired HealthContributorRegistry health;
    @Autowired ValidateHealthBridge bridge;

    @Test
    void vanishedDnsAreFoundAndMailedToTheAdmins() throws Exception {
        grant(TestRole.ADMIN, GrantType.USER, ALICE);
        grant(TestRole.VIEWER, GrantType.USER, GHOST);
        grant(TestRole.VIEWER, GrantType.GROUP, "cn=gone,ou=groups,dc=example,dc=com");
        grant(TestRole.VIEWER, GrantType.DEPARTMENT, SALES);
        managers.save(DefaultRoleManagerEntity.of("VIEWER", GHOST));

        // Expected in this order: the two assignment orphans, then the default-manager one. ALICE
        // and SALES resolve, so they are absent. GHOST appears twice because each record naming it
        // counts once.
        assertThat(validator.findOrphans()).extracting(r -> r.dn(), r -> r.source()).containsExactly(
                tuple(GHOST, OrphanedRecordSource.ROLE_ASSIGNMENT),
                tuple("cn=gone,ou=groups,dc=example,dc=com", OrphanedRecordSource.ROLE_ASSIGNMENT),
                tuple(GHOST, OrphanedRecordSource.DEFAULT_ROLE_MANAGER));

        // The task is run directly, not on its schedule. One mail goes to alice, the only admin.
        // Its subject counts 3, the three orphan records found above, and its body carries a line
        // with source, role, grant type and DN for the manager record.
        dnCheck.check();
        assertThat(MAIL.getReceivedMessages()).singleElement().satisfies(m -> {
            assertThat(m.getAllRecipients()[0]).hasToString("alice@example.com");
            assertThat(m.getSubject()).isEqualTo("Application: 3 DN(s) no longer found in LDAP");
            assertThat(m.getContent().toString()).contains("- [DEFAULT_ROLE_MANAGER] role=VIEWER type=USER dn=" + GHOST);
        });
    }

    @Test
    void healthIsUpOnlyWhenEveryRoleHasEnoughEnabledMembers() {
        // The contributor is looked up by the name renlerixAuthorization and cast, so both the
        // name and its HealthIndicator type are checked here.
        HealthIndicator indicator = (HealthIndicator) health.getContributor("renlerixAuthorization");
        grant(TestRole.ADMIN, GrantType.USER, ALICE);
        // With alice alone on ADMIN, ADMIN has 1 enabled member, below the 2 the issue text asks
        // for. VIEWER has none, because an ADMIN holder does not reach VIEWER, which sits under
        // MANAGER and EDITOR.
        assertThat(indicator.health().getStatus()).isEqualTo(Status.DOWN);
        assertThat(indicator.health().getDetails()).containsEntry("ADMIN.enabledMembers", 1)
                .containsEntry("ADMIN.issue", "Admin role requires at least 2 enabled members, found 1")
                .containsEntry("VIEWER.issue", "Role has no enabled members");

        // ROOT on the EMEA department brings carol, who is enabled, into every role below ROOT.
        // ADMIN then counts alice plus carol, 2, and VIEWER counts carol, 1. Every role now has
        // enough enabled members, so the status is UP.
        grant(TestRole.ROOT, GrantType.DEPARTMENT, EMEA); // carol; dave is locked
        assertThat(indicator.health().getStatus()).isEqualTo(Status.UP);
        // The bridge reports the same health as a string status with the same detail keys.
        assertThat(bridge.getStatus()).isEqualTo("UP");
        assertThat(bridge.getDetails()).containsEntry("VIEWER.enabledMembers", 1);
    }
}
