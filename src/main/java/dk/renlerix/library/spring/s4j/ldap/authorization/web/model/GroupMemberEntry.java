package dk.renlerix.library.spring.s4j.ldap.authorization.web.model;

import java.io.Serializable;

/**
 * One member or manager of a group or department, for display.
 */
public record GroupMemberEntry(
        String dn,
        String name,
        String title,
        String email
) implements Serializable {
    private static final long serialVersionUID = 1L;

    public String getDn()    { return dn; }
    public String getName()  { return name; }
    public String getTitle() { return title; }
    public String getEmail() { return email; }
}
