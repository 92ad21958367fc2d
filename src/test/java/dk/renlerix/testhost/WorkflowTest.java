/*
 * Exercises RoleAccessRequestService end to end. Users request, give up or self-grant roles, and
 * admins and child admins approve, deny, grant and revoke. The tests then check stored requests,
 * assignments, role events, published application events and mail caught by GreenMail. The acting
 * user is switched with loginAs before each service call, because the service takes its caller
 * from the security context. Recorded events and received mail build up through a test, so
 * assertions look at the whole list or its last entry.
 */
package dk.renlerix.testhost;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import dk.renlerix.library.spring.s4j.ldap.authorization.event.RoleAccessRequestedEvent;
import dk.renlerix.library.spring.s4j.ldap.authorization.event.RoleAssignmentChangedEvent;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleAssignmentEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleEventEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.GrantType;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.RequestStatus;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.RoleEventType;
import dk.renlerix.library.spring.s4j.ldap.authorization.service.RoleAccessRequestService;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.support.TransactionTemplate;

@RecordApplicationEvents
class WorkflowTest extends HostTest {

    /**
     * SMTP catch on the same address and port as MonitoringTest, with authentication off.
     */
    @RegisterExtension
    static final GreenMailExtension MAIL = new GreenMailExtension(new ServerSetup(33025, "127.0.0.1", "smtp"))
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

    @Autowired RoleAccessRequestService service;
    /**
     * Lets a test run a service call inside an outer transaction that it then rolls back.
     */
    @Autowired TransactionTemplate tx;
    @Autowired ApplicationEvents appEvents;

    /**
     * Each received mail as "recipient | subject | body", in arrival order, for string assertions.
     */
    static List<String> mails() {
        return Arrays.stream(MAIL.getReceivedMessages()).map(WorkflowTest::describe).toList();
    }

    /**
     * Shows only the first recipient. Checked mail exceptions are rethrown unchecked so the method
     * can be used inside a stream.
     */
    static String describe(MimeMessage m) {
        try {
            return m.getAllRecipients()[0] + " | " + m.getSubject() + " | " + GreenMailUtil.getBody(m);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void requestIsMailedToTheAdminsThenApprovedAndMailed() {
        grant(TestRole.ADMIN, GrantType.USER, ALICE);
        loginAs("bob");
        // With alice the only admin, bob's EDITOR request waits for admin approval and produces
        // one mail to alice. The mail body is expected to name erin with her address.
        UUID id = service.requestAccess(TestRole.EDITOR);
        assertThat(requests.findById(id).orElseThrow().getStatus()).isEqualTo(RequestStatus.PENDING_APPROVAL_ADMIN);
        assertThat(mails()).singleElement().asString()
                .startsWith("alice@example.com | Application: bob requests access to EDITOR").contains("Erin Manager (erin@example.com)");

        // Approval needs a child admin whose subtree holds EDITOR, so erin gets MANAGER. The grant
        // is written before the approve call, so the order of these two lines does not matter.
        loginAs("erin"); // approving takes a child admin whose scope covers the role
        grant(TestRole.MANAGER, GrantType.USER, ERIN);
        service.approveRequest(id);
        assertThat(assignments.findActiveAssignment("EDITOR", GrantType.USER, BOB)).isPresent();
        // Exactly one event, ACCESS_GRANTED by erin on bob; the direct MANAGER grant through the
        // repository wrote none.
        assertThat(events.findAll()).extracting(RoleEventEntity::getEvent, RoleEventEntity::getEventByDn, RoleEventEntity::getOnDn)
                .containsExactly(tuple(RoleEventType.ACCESS_GRANTED, ERIN, BOB));
        assertThat(appEvents.stream(RoleAssignmentChangedEvent.class)).extracting(RoleAssignmentChangedEvent::getAction)
                .containsExactly(RoleAssignmentChangedEvent.Action.GRANTED);
        // The second mail is the approval notice to bob.
        assertThat(mails()).hasSize(2).last().asString().startsWith("bob@example.com | Application: access to EDITOR approved");
    }

    @Test
    void denialIsMailedWithTheEscapedReason() {
        grant(TestRole.ADMIN, GrantType.USER, ALICE);
        loginAs("carol");
        UUID id = service.requestAccess(TestRole.VIEWER);
        grant(TestRole.MANAGER, GrantType.USER, ERIN);
        loginAs("erin");
        // The reason contains HTML, and the mail is expected to carry it escaped.
        service.denyRequest(id, "<b>No</b>");
        assertThat(requests.findById(id).orElseThrow().getStatus()).isEqualTo(RequestStatus.DENIED);
        assertThat(mails()).last().asString().startsWith("carol@example.com | Application: access to VIEWER denied")
                .contains("Reason: &lt;b&gt;No&lt;/b&gt;");
    }

    @Test
    void requestsGoToDefaultManagersWhoMayApprove() {
        grant(TestRole.ADMIN, GrantType.USER, ALICE);
        grant(TestRole.MANAGER, GrantType.USER, ERIN);
        loginAs("alice");
        // As admin, alice makes erin default manager of EDITOR. Bob's request then goes to erin
        // alone, and the event marks that recipient type.
        service.addDefaultManager(TestRole.EDITOR, ERIN);
        loginAs("bob");
        UUID id = service.requestAccess(TestRole.EDITOR);
        assertThat(appEvents.stream(RoleAccessRequestedEvent.class)).extracting(
                RoleAccessRequestedEvent::getRecipientType, RoleAccessRequestedEvent::getRecipientDns)
                .containsExactly(tuple(RoleAccessRequestedEvent.RecipientType.DEFAULT_ROLE_MANAGER, List.of(ERIN)));
        assertThat(mails()).singleElement().asString().startsWith("erin@example.com");
        // A second request for the same role while the first is still active is refused.
        assertThatThrownBy(() -> service.requestAccess(TestRole.EDITOR)).hasMessageContaining("active request already exists");

        // bob already holds EDITOR when erin approves; the approval still succeeds and bob's
        // assignment is active afterwards.
        grant(TestRole.EDITOR, GrantType.USER, BOB); // granted directly while the request waits
        loginAs("erin");
        service.approveRequest(id);
        assertThat(assignments.findActiveAssignment("EDITOR", GrantType.USER, BOB)).isPresent();
        loginAs("alice");
        // The only default-manager row is removed by its id, with alice as the caller.
        service.removeDefaultManager(managers.findAll().get(0).getId());
        assertThat(managers.count()).isZero();
    }

    @Test
    void adminFallbackIsCappedAndReachesDepartmentAdmins() {
        // The unwrapped bean behind the service proxy; a field set on the proxy would not reach
        // it.
        Object target = AopTestUtils.getTargetObject(service);
        grant(TestRole.ADMIN, GrantType.USER, ALICE);
        grant(TestRole.ADMIN, GrantType.DEPARTMENT, SALES);
        loginAs("bob");
        // With the cap at 1, only alice is kept of the two admin recipients (alice and erin
        // through SALES), and the event is marked capped. The field is set to 10 in finally so
        // later tests in the shared context see that value. The second request is for VIEWER
        // because an EDITOR request is now active; it reaches both admins, uncapped.
        ReflectionTestUtils.setField(target, "maxAdminFallbackRecipients", 1);
        try {
            service.requestAccess(TestRole.EDITOR);
        } finally {
            ReflectionTestUtils.setField(target, "maxAdminFallbackRecipients", 10);
        }
        service.requestAccess(TestRole.VIEWER);
        assertThat(appEvents.stream(RoleAccessRequestedEvent.class)).extracting(
                RoleAccessRequestedEvent::getRecipientDns, RoleAccessRequestedEvent::isRecipientsCapped)
                .containsExactly(tuple(List.of(ALICE), true), tuple(List.of(ALICE, ERIN), false));
    }

    @Test
    void noMailWhenTheRequestRollsBack() {
        grant(TestRole.ADMIN, GrantType.USER, ALICE);
        loginAs("bob");
        // The request is made inside a transaction that is then marked rollback-only. No request
        // row is left and no mail arrives, so sending depends on the commit.
        tx.executeWithoutResult(status -> {
            service.requestAccess(TestRole.EDITOR);
            status.setRollbackOnly();
        });
        assertThat(requests.count()).isZero();
        assertThat(MAIL.getReceivedMessages()).isEmpty();
    }

    @Test
    void relinquishIsConfirmedEvenWhenTheAssignmentIsAlreadyGone() {
        grant(TestRole.ADMIN, GrantType.USER, ALICE);
        grant(TestRole.EDITOR, GrantType.USER, BOB);
        loginAs("bob");
        // bob asks to give up EDITOR. Before he confirms, erin revokes it directly, which mails
        // bob. Confirming afterwards still marks the request REVOKED, though nothing is left to
        // remove.
        UUID id = service.requestRevoke(TestRole.EDITOR);
        grant(TestRole.MANAGER, GrantType.USER, ERIN);
        loginAs("erin");
        service.revokeAccess(TestRole.EDITOR, BOB, GrantType.USER);
        assertThat(mails()).last().asString().startsWith("bob@example.com | Application: access to EDITOR revoked");
        service.confirmRevoke(id);
        assertThat(requests.findById(id).orElseThrow().getStatus()).isEqualTo(RequestStatus.REVOKED);
        assertThat(assignments.findActiveAssignment("EDITOR", GrantType.USER, BOB)).isEmpty();
    }

    @Test
    void childAdminGrantsWithinScopeOnly() {
        grant(TestRole.MANAGER, GrantType.USER, ERIN);
        loginAs("erin");
        // As MANAGER, erin may grant herself VIEWER, which is below MANAGER, once. A repeat is
        // refused, and ADMIN, outside her subtree, is refused for scope.
        service.selfGrant(TestRole.VIEWER);
        assertThat(assignments.findActiveAssignment("VIEWER", GrantType.USER, ERIN)).isPresent();
        assertThatThrownBy(() -> service.selfGrant(TestRole.VIEWER)).hasMessageContaining("already hold");
        assertThatThrownBy(() -> service.selfGrant(TestRole.ADMIN)).hasMessageContaining("Insufficient scope");
    }

    @Test
    void adminGrantsDirectlyOnceAndRevokesById() {
        grant(TestRole.ADMIN, GrantType.USER, ALICE);
        loginAs("alice");
        // alice grants VIEWER to a department and to a group; granting the same department again
        // is refused. erin then revokes the department assignment by id, leaving three events in
        // order: two grants and one revoke.
        service.grantAccess(TestRole.VIEWER, SALES, GrantType.DEPARTMENT);
        service.grantAccess(TestRole.VIEWER, EDITORS, GrantType.GROUP);
        assertThatThrownBy(() -> service.grantAccess(TestRole.VIEWER, SALES, GrantType.DEPARTMENT))
                .hasMessageContaining("already holds");
        RoleAssignmentEntity dept = assignments.findActiveAssignment("VIEWER", GrantType.DEPARTMENT, SALES).orElseThrow();
        grant(TestRole.MANAGER, GrantType.USER, ERIN);
        loginAs("erin");
        service.revokeAssignment(dept.getId());
        assertThat(assignments.findActiveAssignment("VIEWER", GrantType.DEPARTMENT, SALES)).isEmpty();
        assertThat(events.findAll()).extracting(RoleEventEntity::getEvent).containsExactly(
                RoleEventType.ACCESS_GRANTED, RoleEventType.ACCESS_GRANTED, RoleEventType.ACCESS_REVOKED);
    }

    @Test
    void theAdminRoleKeepsAnEnabledUser() {
        RoleAssignmentEntity alice = grant(TestRole.ADMIN, GrantType.USER, ALICE);
        loginAs("alice");
        // Revoking alice's only ADMIN assignment is refused. Adding locked dave does not help,
        // because ADMIN would keep no enabled user. Once the SALES department brings erin, alice's
        // assignment can be revoked.
        assertThatThrownBy(() -> service.revokeAssignment(alice.getId())).hasMessageContaining("last assignment");
        grant(TestRole.ADMIN, GrantType.USER, DAVE); // locked
        assertThatThrownBy(() -> service.revokeAccess(TestRole.ADMIN, ALICE, GrantType.USER))
                .hasMessageContaining("no active users");
        grant(TestRole.ADMIN, GrantType.DEPARTMENT, SALES); // erin
        service.revokeAccess(TestRole.ADMIN, ALICE, GrantType.USER);
    }
}
