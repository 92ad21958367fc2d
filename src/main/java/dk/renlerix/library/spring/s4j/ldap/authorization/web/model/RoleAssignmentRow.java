package dk.renlerix.library.spring.s4j.ldap.authorization.web.model;

import java.io.Serializable;

/**
 * One active assignment (or default manager) of the selected role, for display.
 */
public record RoleAssignmentRow(
        Long id,
        String name,
        String dn,
        String grantedAt
) implements Serializable {
    private static final long serialVersionUID = 1L;

    public Long getId()          { return id; }
    public String getName()      { return name; }
    public String getDn()        { return dn; }
    public String getGrantedAt() { return grantedAt; }
}
