/*
 * Calls the library's startup beans by hand inside the shared context. The bootstrap grants ADMIN
 * to the admin the host configures when fewer than two enabled users hold that role. The two
 * validators log warnings: one about roles without assignments and exclusive-admin conflicts, the
 * other about roles named in explicit annotations. Output capture lets a test read the log lines
 * written during it.
 */
package dk.renlerix.testhost;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import dk.renlerix.library.spring.s4j.ldap.authorization.config.ExplicitAnnotationStartupValidator;
import dk.renlerix.library.spring.s4j.ldap.authorization.config.InitialAdminBootstrap;
import dk.renlerix.library.spring.s4j.ldap.authorization.config.RoleAssignmentStartupValidator;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleAssignmentEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleEventEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.GrantType;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.RoleEventType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * OutputCaptureExtension records console output and hands CapturedOutput to test methods that ask
 * for it.
 */
@ExtendWith(OutputCaptureExtension.class)
class StartupTest extends HostTest {

    @Autowired InitialAdminBootstrap bootstrap;
    @Autowired RoleAssignmentStartupValidator assignmentValidator;
    @Autowired ExplicitAnnotationStartupValidator explicitValidator;

    @Test
    void bootstrapGrantsTheConfiguredAdminsWithEvents() {
        // With no assignments, the bootstrap gives ADMIN to ALICE and records one ACCESS_GRANTED
        // event by SYSTEM_BOOTSTRAP.
        bootstrap.bootstrap();
        assertThat(assignments.findAll()).extracting(RoleAssignmentEntity::getRoleName, RoleAssignmentEntity::getGrantedToDn)
                .containsExactly(tuple("ADMIN", ALICE));
        assertThat(events.findAll()).extracting(RoleEventEntity::getEvent, RoleEventEntity::getEventByDn)
                .containsExactly(tuple(RoleEventType.ACCESS_GRANTED, "SYSTEM_BOOTSTRAP"));
        // A second run still finds only one enabled admin user, so it runs again, but adds no
        // second row for alice.
        bootstrap.bootstrap(); // one resolved admin: runs again, but alice is already assigned
        assertThat(assignments.count()).isEqualTo(1);
    }

    @Test
    void bootstrapSkipsWhenTwoEnabledUsersHoldTheAdminRole() {
        // The EDITORS group and the SALES department together give ADMIN two enabled users, so the
        // bootstrap adds nothing and the count stays 2.
        grant(TestRole.ADMIN, GrantType.GROUP, EDITORS);
        grant(TestRole.ADMIN, GrantType.DEPARTMENT, SALES);
        bootstrap.bootstrap();
        assertThat(assignments.count()).isEqualTo(2);
    }

    @Test
    void bootstrapCountsOnlyEnabledUsers() {
        // EMEA holds carol (enabled) and dave (locked). Only carol counts, and 1 is below 2, so
        // the bootstrap adds alice: 1 + 1 = 2 rows.
        grant(TestRole.ADMIN, GrantType.DEPARTMENT, EMEA); // carol enabled, dave locked: one user
        bootstrap.bootstrap();
        assertThat(assignments.count()).isEqualTo(2);
    }

    @Test
    void startupWarnings(CapturedOutput output) {
        // Captured output covers the whole run, so only the text written after this offset is
        // checked.
        int start = output.getAll().length();
        // bob holds ADMIN, an exclusive admin role, and also EDITOR, which triggers the conflict
        // warning. VIEWER gets only a group grant, while EDITOR has bob directly.
        grant(TestRole.ADMIN, GrantType.USER, BOB);
        grant(TestRole.EDITOR, GrantType.USER, BOB);
        grant(TestRole.VIEWER, GrantType.GROUP, EDITORS);
        assignmentValidator.validateManageableRoles();
        explicitValidator.validateExplicitAnnotations();
        // MANAGER has no assignments and is warned about; ADMIN has one and is not. VIEWER, with
        // only a group grant, is reported as referenced with zero direct holders, while EDITOR,
        // held by bob directly, is not.
        assertThat(output.getAll().substring(start))
                .contains("Role 'MANAGER' (isRoleManagementAdmin=false, isChildRoleManagementAdmin=true) has no assignments")
                .doesNotContain("Role 'ADMIN' (isRoleManagementAdmin")
                .contains("Exclusive admin role conflict: DN '" + BOB + "' is assigned to exclusive admin role 'ADMIN'")
                .contains("Role 'VIEWER' is referenced in a @RequiresExplicit* annotation but has zero direct")
                .doesNotContain("Role 'EDITOR' is referenced");
    }
}
