/*
 * Bundles one role with its assignments, default managers and pending-request count for display.
 * At construction it tallies how many assignments go to users, groups and departments, and Lombok
 * generates a getter for each field.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.web.model;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.DefaultRoleManagerEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleAssignmentEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.EnumRole;

import java.util.List;

import lombok.Getter;

@Getter
public class RoleCard {
    private final EnumRole role;
    private final List<RoleAssignmentEntity> assignments;
    private final List<DefaultRoleManagerEntity> defaultManagers;
    private final long userCount;
    private final long groupCount;
    private final long deptCount;
    private final long pendingRequestCount;

    public RoleCard(EnumRole role, List<RoleAssignmentEntity> assignments,
                    List<DefaultRoleManagerEntity> defaultManagers, long pendingRequestCount) {
        this.role = role;
        this.assignments = assignments;
        this.defaultManagers = defaultManagers;
        this.pendingRequestCount = pendingRequestCount;
        // The counts are computed once here; later changes to the assignments list do not update
        // them.
        long uc = 0, gc = 0, dc = 0;
        for (RoleAssignmentEntity a : assignments) {
            // Any grantee type other than these three falls to the default branch and is counted
            // nowhere. So the counts can sum to less than assignments.size(); for example, two
            // user grants and one other grant give userCount 2, groupCount 0 and deptCount 0.
            switch (a.getGrantedToType()) {
                case USER       -> uc++;
                case GROUP      -> gc++;
                case DEPARTMENT -> dc++;
                default         -> { }
            }
        }
        this.userCount  = uc;
        this.groupCount = gc;
        this.deptCount  = dc;
    }

}
