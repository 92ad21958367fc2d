/*
 * Names the kinds of role events, each with a fixed human-readable title from getTitle, covering
 * roles added or removed, access granted or revoked, and default managers added or removed.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model;

public enum RoleEventType {
    ROLE_ADDED("Role added"),
    ROLE_REMOVED("Role removed"),
    ACCESS_GRANTED("Access granted"),
    ACCESS_REVOKED("Access revoked"),
    DEFAULT_MANAGER_ADDED("Manager added"),
    DEFAULT_MANAGER_REMOVED("Manager removed");

    private final String title;

    RoleEventType(String title) { this.title = title; }

    public String getTitle() {
        return title;
    }
}
