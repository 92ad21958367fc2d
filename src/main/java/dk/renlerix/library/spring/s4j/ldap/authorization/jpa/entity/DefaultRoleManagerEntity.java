/*
 * A persistent link between a role name and a user DN, with the time the link was made. The unique
 * constraint on role_name plus user_dn lets each pair exist only once, so inserting a duplicate
 * fails in the database rather than here.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "renlerix_default_role_manager",
       uniqueConstraints = @UniqueConstraint(name = "uq_renlerix_default_role_manager",
               columnNames = {"role_name", "user_dn"}))
@Getter
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class DefaultRoleManagerEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Column(name = "role_name", nullable = false)
    private String roleName;

    @Column(name = "user_dn", nullable = false, length = 512)
    private String userDn;

    @Column(name = "assigned_at", nullable = false)
    private LocalDateTime assignedAt;

    // The only way to build a row besides the protected JPA constructor. It stamps assignedAt with
    // the JVM's local time and leaves the id for the database to assign on insert.
    public static DefaultRoleManagerEntity of(final String roleName, final String userDn) {
        final DefaultRoleManagerEntity e = new DefaultRoleManagerEntity();
        e.roleName = roleName;
        e.userDn = userDn;
        e.assignedAt = LocalDateTime.now();
        return e;
    }
}
