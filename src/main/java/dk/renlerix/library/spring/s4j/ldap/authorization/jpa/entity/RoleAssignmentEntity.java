/*
 * A persistent grant of a role to a target, identified by a GrantType and a DN, along with who
 * made the grant and when. Rows are never removed by this class. Instead softDelete() stamps
 * revokedAt, and readers such as the health indicator select only rows whose revokedAt is null to
 * find active grants.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.GrantType;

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
@Table(name = "renlerix_role_assignment")
@Getter
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class RoleAssignmentEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Column(name = "role_name", nullable = false)
    private String roleName;

    @Enumerated(EnumType.STRING)
    @Column(name = "granted_to_type", nullable = false)
    private GrantType grantedToType;

    @Column(name = "granted_to_dn", nullable = false, length = 512)
    private String grantedToDn;

    @Column(name = "granted_at", nullable = false)
    private LocalDateTime grantedAt;

    @Column(name = "granted_by_user_dn", nullable = false, length = 512)
    private String grantedByUserDn;

    /**
     * Null marks an active assignment. Any non-null value excludes the row from queries that
     * filter on revokedAt being null.
     */
    @Column(name = "revoked_at")
    private LocalDateTime revokedAt;

    /**
     * Each call overwrites the timestamp, so calling it again on a row that is already revoked
     * moves the revocation time forward.
     */
    public void softDelete() {
        this.revokedAt = LocalDateTime.now();
    }

    /**
     * revokedAt is left null, so a new assignment starts out active; the id is assigned by the
     * database on insert.
     */
    public static RoleAssignmentEntity of(final String roleName, final GrantType grantedToType,
                                           final String grantedToDn, final String grantedByUserDn) {
        final RoleAssignmentEntity e = new RoleAssignmentEntity();
        e.roleName = roleName;
        e.grantedToType = grantedToType;
        e.grantedToDn = grantedToDn;
        e.grantedByUserDn = grantedByUserDn;
        e.grantedAt = LocalDateTime.now();
        return e;
    }
}
