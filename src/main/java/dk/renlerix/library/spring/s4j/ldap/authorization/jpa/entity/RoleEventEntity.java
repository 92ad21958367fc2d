/*
 * An audit row for something that happened to a role: the event type, when it happened, and
 * optionally who caused it and which DN it concerned. of() fills every field and stamps the time
 * from the JVM's local clock. system() is a shorthand that leaves both DNs null.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.RoleEventType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "renlerix_role_event")
@Getter
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class RoleEventEntity {

    /**
     * This is a public actor string that callers can use. system() itself does not use it; it
     * stores null in eventByDn.
     */
    public static final String SYSTEM_BOOTSTRAP_ACTOR = "SYSTEM_BOOTSTRAP";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Column(name = "role_name", nullable = false)
    private String roleName;

    @Enumerated(EnumType.STRING)
    @Column(name = "event", nullable = false)
    private RoleEventType event;

    @Column(name = "event_at", nullable = false)
    private LocalDateTime eventAt;

    /**
     * Both DN columns are nullable so that rows made by system() can be stored.
     */
    @Column(name = "event_by_dn", length = 512)
    private String eventByDn;

    @Column(name = "on_dn", length = 512)
    private String onDn;

    public static RoleEventEntity of(final String roleName, final RoleEventType event,
                                      final String eventByDn, final String onDn) {
        final RoleEventEntity e = new RoleEventEntity();
        e.roleName = roleName;
        e.event = event;
        e.eventByDn = eventByDn;
        e.onDn = onDn;
        e.eventAt = LocalDateTime.now();
        return e;
    }

    /**
     * The result is the same as calling of() with null for both the actor and the target DN.
     */
    public static RoleEventEntity system(final String roleName, final RoleEventType event) {
        return of(roleName, event, null, null);
    }
}
