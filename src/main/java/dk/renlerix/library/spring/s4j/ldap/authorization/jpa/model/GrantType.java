package dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model;

/**
 * Kind of grantee a role assignment targets, paired with its grantee DN.
 */
public enum GrantType {
    /** Role granted directly to a single user DN. */
    USER,
    /** Role granted department-wide. */
    DEPARTMENT,
    /** Role granted group-wide. */
    GROUP
}
