/*
 * Gives one method per authorization annotation, each returning its annotation's name. A caller
 * such as DemoController can then show which checks pass for the current user against the
 * ExampleRole hierarchy.
 */
package dk.renlerix.example;

import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresAdmin;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresAllRoles;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresAnyRole;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresChildAdmin;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresExplicitAllRoles;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresExplicitAnyRole;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresExplicitRole;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresExplicitRoleBelow;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresRole;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresUser;

import org.springframework.stereotype.Service;

/** One method per annotation; the aspect lets each call through or throws AccessDeniedException. */
@Service
public class DemoService {

    @RequiresUser
    public String user() { return "RequiresUser"; }

    /**
     * Passes a caller holding EDITOR or a role above it, TEAM_LEAD or OWNER. ADMIN hangs directly
     * under OWNER, so a caller with only ADMIN is denied. The check is logged.
     */
    @RequiresRole(value = "EDITOR", log = true)
    public String role() { return "RequiresRole(EDITOR)"; }

    @RequiresAnyRole({"EDITOR", "TEAM_LEAD"})
    public String anyRole() { return "RequiresAnyRole(EDITOR,TEAM_LEAD)"; }

    /**
     * Each role can also be met from above, so a caller holding only TEAM_LEAD, or only OWNER,
     * satisfies both EDITOR and TEAM_LEAD here.
     */
    @RequiresAllRoles({"EDITOR", "TEAM_LEAD"})
    public String allRoles() { return "RequiresAllRoles(EDITOR,TEAM_LEAD)"; }

    @RequiresExplicitRole(value = "EDITOR", log = true)
    public String explicitRole() { return "RequiresExplicitRole(EDITOR)"; }

    @RequiresExplicitAnyRole({"EDITOR", "TEAM_LEAD"})
    public String explicitAnyRole() { return "RequiresExplicitAnyRole(EDITOR,TEAM_LEAD)"; }

    /**
     * Unlike allRoles(), both roles must be assigned directly. The two assignments may come from
     * different sources, such as a group and the user.
     */
    @RequiresExplicitAllRoles({"EDITOR", "TEAM_LEAD"})
    public String explicitAllRoles() { return "RequiresExplicitAllRoles(EDITOR,TEAM_LEAD)"; }

    @RequiresAdmin(log = true)
    public String admin() { return "RequiresAdmin"; }

    @RequiresChildAdmin
    public String childAdmin() { return "RequiresChildAdmin"; }

    /**
     * EDITOR is the one role below TEAM_LEAD in ExampleRole, so a caller assigned EDITOR passes.
     */
    @RequiresExplicitRoleBelow("TEAM_LEAD")
    public String explicitRoleBelow() { return "RequiresExplicitRoleBelow(TEAM_LEAD)"; }
}
