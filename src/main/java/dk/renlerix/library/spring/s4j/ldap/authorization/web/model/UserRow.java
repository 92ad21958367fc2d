/*
 * Carries one LDAP user's display details as an immutable, serializable record.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.web.model;

import java.io.Serializable;

/**
 * One LDAP user with the details shown in search and resolves-to results.
 */
public record UserRow(
        String dn,
        String name,
        String title,
        String email,
        String department,
        String managerName,
        String managerEmail,
        boolean accountEnabled
) implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These JavaBean-style get and is names sit beside the record's own accessors, such as dn(),
     * for code that reads properties by those names. Each returns its component unchanged.
     */
    public String getDn()           { return dn; }
    public String getName()         { return name; }
    public String getTitle()        { return title; }
    public String getEmail()        { return email; }
    public String getDepartment()   { return department; }
    public String getManagerName()  { return managerName; }
    public String getManagerEmail() { return managerEmail; }
    public boolean isAccountEnabled() { return accountEnabled; }
}
