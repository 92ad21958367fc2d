/*
 * A persistent record of one access check: who was checked, the class and method being checked,
 * the annotation type, the roles that were checked, whether the check passed, and when it
 * happened. Rows are built only through of() and expose getters only, so their values are fixed
 * once created.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "renlerix_access_check_log")
@Getter
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class AccessCheckLogEntity {

    /**
     * The database fills this identity column when the row is inserted; until then the primitive
     * long holds 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Column(name = "user_dn", nullable = false, length = 512)
    private String userDn;

    @Column(name = "class_name", nullable = false, length = 512)
    private String className;

    @Column(name = "method_name", nullable = false)
    private String methodName;

    @Column(name = "annotation_type", nullable = false)
    private String annotationType;

    /**
     * The checked roles are stored as one string whose format is chosen by the caller of of().
     */
    @Column(name = "roles_checked", nullable = false)
    private String rolesChecked;

    @Column(name = "passed", nullable = false)
    private boolean passed;

    @Column(name = "checked_at", nullable = false)
    private LocalDateTime checkedAt;

    /**
     * checkedAt is taken from the JVM's local clock when the object is built, not when it is
     * saved, and no time zone is stored.
     */
    public static AccessCheckLogEntity of(final String userDn, final String className, final String methodName,
                                           final String annotationType, final String rolesChecked, final boolean passed) {
        final AccessCheckLogEntity e = new AccessCheckLogEntity();
        e.userDn = userDn;
        e.className = className;
        e.methodName = methodName;
        e.annotationType = annotationType;
        e.rolesChecked = rolesChecked;
        e.passed = passed;
        e.checkedAt = LocalDateTime.now();
        return e;
    }
}
