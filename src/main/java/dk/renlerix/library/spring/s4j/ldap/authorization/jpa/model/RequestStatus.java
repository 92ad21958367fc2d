/*
 * Lists the states of a role access request, each with a display title, and splits them into two
 * sets: the three that still await action and the three that end a request's flow.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model;

import java.util.Set;

public enum RequestStatus {
    PENDING_APPROVAL_ADMIN("Pending admin approval"),
    PENDING_APPROVAL_ROLE_ADMIN("Pending manager approval"),
    GRANTED("Access granted"),
    DENIED("Access denied"),
    PENDING_REVOKE("Pending removal"),
    REVOKED("Revoked");

    /**
     * Checked case by case, every one of the six constants falls in exactly one of these two sets.
     */
    public static final Set<RequestStatus> ACTIVE_STATUSES = Set.of(
            PENDING_APPROVAL_ADMIN,
            PENDING_APPROVAL_ROLE_ADMIN,
            PENDING_REVOKE);
    public static final Set<RequestStatus> TERMINAL_STATUSES = Set.of(
            GRANTED,
            DENIED,
            REVOKED);

    private String title;

    RequestStatus(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
