package dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap;

/**
 * Identifies the LDAP server dialect to use for schema-specific attribute and filter decisions.
 */
public enum LdapDialect {
    /** Detect the dialect automatically. */
    AUTO,
    /** OpenLDAP server. */
    OPENLDAP,
    /** Microsoft Active Directory. */
    ACTIVEDIRECTORY
}
