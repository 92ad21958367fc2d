/*
 * A persistent request by a user about a role, with a small lifecycle. One of three factories
 * creates it in a pending status with the open slot set. Then approve(), deny() or confirmRevoke()
 * closes it: each one records the resolver DN and time, sets the final status, and clears the
 * slot. Only the closing methods change a row after it is created.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.RequestStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "renlerix_role_access_request",
       uniqueConstraints = @UniqueConstraint(name = "uq_renlerix_active_access_request",
               columnNames = {"requested_by_user_dn", "role_name", "active_slot"}))
@Getter
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class RoleAccessRequestEntity {

    // The UUID is assigned in create() instead of being generated by the database, so the id is
    // known before the row is saved.
    @Id
    @Column(name = "id", updatable = false, nullable = false)
    private UUID id;

    @Column(name = "role_name", nullable = false)
    private String roleName;

    @Column(name = "requested_by_user_dn", nullable = false, length = 512)
    private String requestedByUserDn;

    @Column(name = "requested_at", nullable = false)
    private LocalDateTime requestedAt;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false)
    private RequestStatus status;

    @Column(name = "resolved_by_dn", length = 512)
    private String resolvedByDn;

    @Column(name = "resolved_at")
    private LocalDateTime resolvedAt;

    @Column(name = "denial_reason")
    private String denialReason;

    // "Y" while the request is open, null once resolved; the unique constraint thus allows one open request per user and role
    @Column(name = "active_slot", length = 1)
    private String activeSlot;

    // The three factories differ only in the initial status they pass to create().
    public static RoleAccessRequestEntity pendingApprovalAdmin(final String roleName, final String requestedByUserDn) {
        return create(roleName, requestedByUserDn, RequestStatus.PENDING_APPROVAL_ADMIN);
    }

    public static RoleAccessRequestEntity pendingApprovalRoleAdmin(final String roleName, final String requestedByUserDn) {
        return create(roleName, requestedByUserDn, RequestStatus.PENDING_APPROVAL_ROLE_ADMIN);
    }

    public static RoleAccessRequestEntity pendingRevoke(final String roleName, final String requestedByUserDn) {
        return create(roleName, requestedByUserDn, RequestStatus.PENDING_REVOKE);
    }

    // Setting activeSlot to "Y" means a second open request for the same user and role breaks the
    // unique constraint when it is inserted.
    private static RoleAccessRequestEntity create(final String roleName, final String requestedByUserDn, final RequestStatus status) {
        final RoleAccessRequestEntity e = new RoleAccessRequestEntity();
        e.id = UUID.randomUUID();
        e.roleName = roleName;
        e.requestedByUserDn = requestedByUserDn;
        e.requestedAt = LocalDateTime.now();
        e.status = status;
        e.activeSlot = "Y";
        return e;
    }

    // approve() does not look at the current status; it overwrites whatever status is there with
    // GRANTED.
    public void approve(final String resolverDn) {
        this.status = RequestStatus.GRANTED;
        this.resolvedByDn = resolverDn;
        this.resolvedAt = LocalDateTime.now();
        // Releasing the slot lets the same user open a new request for this role later.
        this.activeSlot = null;
    }

    public void deny(final String resolverDn, final String reason) {
        this.status = RequestStatus.DENIED;
        this.resolvedByDn = resolverDn;
        this.resolvedAt = LocalDateTime.now();
        // deny() is the only method that sets denialReason, so that column stays null for granted
        // and revoked requests.
        this.denialReason = reason;
        this.activeSlot = null;
    }

    // confirmRevoke() closes the request as REVOKED and records the resolver, the time and the
    // freed slot in the same way as the other two closing methods.
    public void confirmRevoke(final String resolverDn) {
        this.status = RequestStatus.REVOKED;
        this.resolvedByDn = resolverDn;
        this.resolvedAt = LocalDateTime.now();
        this.activeSlot = null;
    }
}
