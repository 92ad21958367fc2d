/*
 * Gives the test host one method per authorization annotation, each with an empty body. Tests
 * learn a check's result only from whether the call returns or throws.
 */
package dk.renlerix.testhost;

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

import org.springframework.stereotype.Component;

/** A host bean with one method per annotation. */
@Component
public class GuardedBean {
    @RequiresUser public void user() { }
    /**
     * This is the only method here that logs its check, and the access-log assertions count on
     * that.
     */
    @RequiresRole(value = "VIEWER", log = true) public void role() { }
    @RequiresAnyRole({"MANAGER", "VIEWER"}) public void anyRole() { }
    /**
     * A caller with EDITOR alone passes, since EDITOR lies above VIEWER.
     */
    @RequiresAllRoles({"EDITOR", "VIEWER"}) public void allRoles() { }
    @RequiresExplicitRole("VIEWER") public void explicitRole() { }
    @RequiresExplicitAnyRole({"MANAGER", "EDITOR"}) public void explicitAnyRole() { }
    /**
     * Needs both EDITOR and VIEWER assigned directly.
     */
    @RequiresExplicitAllRoles({"EDITOR", "VIEWER"}) public void explicitAllRoles() { }
    @RequiresAdmin public void admin() { }
    @RequiresChildAdmin public void childAdmin() { }
    /**
     * Holders of EDITOR or VIEWER, roles below MANAGER, pass; ADMIN does not.
     */
    @RequiresExplicitRoleBelow("MANAGER") public void below() { }
    /**
     * The annotation names no TestRole constant, so calling this raises IllegalStateException
     * instead of a denial.
     */
    @RequiresRole("NO_SUCH_ROLE") public void unknownRole() { }
}
