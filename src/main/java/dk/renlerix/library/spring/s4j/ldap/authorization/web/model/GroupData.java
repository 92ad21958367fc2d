package dk.renlerix.library.spring.s4j.ldap.authorization.web.model;

import java.io.Serializable;
import java.util.List;

/**
 * Immutable snapshot of one LDAP group.
 */
public record GroupData(
        String dn,
        String name,
        String description,
        int userMemberCount,    // number of user members
        int subGroupCount,      // number of nested groups
        int managerCount,       // number of managers of this group
        List<String> assignedRoles
) implements Serializable {
    private static final long serialVersionUID = 1L;

    public String getDn()                  { return dn; }
    public String getName()                { return name; }
    public String getDescription()         { return description; }
    public int getUserMemberCount()        { return userMemberCount; }
    public int getSubGroupCount()          { return subGroupCount; }
    public int getManagerCount()           { return managerCount; }
    public List<String> getAssignedRoles() { return assignedRoles; }
}
