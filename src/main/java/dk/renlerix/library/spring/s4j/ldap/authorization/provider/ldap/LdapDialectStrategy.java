package dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap;

import org.springframework.ldap.core.DirContextAdapter;

/**
 * Strategy interface that isolates LDAP dialect differences between server types.
 *
 * @see ActiveDirectoryDialectStrategy
 */
interface LdapDialectStrategy {

    /**
     * Returns the value for the {@code objectClass} attribute used to identify user entries.
     *
     * @return user object class, e.g. {@code "user"} for Active Directory
     */
    String getUserObjectClass();

    /**
     * Returns the value for the {@code objectClass} attribute used to identify group entries.
     *
     * @return group object class, e.g. {@code "group"} for Active Directory
     */
    String getGroupObjectClass();

    /**
     * Returns the name of the attribute that holds group member references.
     *
     * @return attribute name
     */
    String getGroupMemberAttribute();

    /**
     * Returns whether the user account represented by {@code ctx} is enabled.
     *
     * @param ctx LDAP context adapter positioned on the user entry
     * @return {@code true} if the account is enabled
     */
    boolean isAccountEnabled(DirContextAdapter ctx);
}
