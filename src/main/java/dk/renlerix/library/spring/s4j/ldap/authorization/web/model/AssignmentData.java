package dk.renlerix.library.spring.s4j.ldap.authorization.web.model;

import java.io.Serializable;

/**
 * Immutable, serializable snapshot of one role assignment entry.
 *
 * <p>The get-style accessors allow EL access in XHTML.
 */
public record AssignmentData(
        String dn,
        String name,
        String type,    // e.g. "USER", "GROUP", "DEPARTMENT", or "SECTION"
        int    memberCount,
        String grantedAt
) implements Serializable {
    private static final long serialVersionUID = 1L;

    /** True for SECTION entries. */
    public boolean isSection() { return "SECTION".equals(type); }

    public String getDn()          { return dn; }
    public String getName()        { return name; }
    public String getType()        { return type; }
    public int    getMemberCount() { return memberCount; }
    public String getGrantedAt()   { return grantedAt; }
}
