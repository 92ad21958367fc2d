package dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap;

import org.springframework.ldap.core.DirContextAdapter;

/**
 * LDAP dialect strategy for Microsoft Active Directory.
 *
 * <p>AD-specific behaviours:
 * <ul>
 *   <li>Object classes: {@code user} / {@code group}</li>
 *   <li>Group membership attribute: {@code member}</li>
 *   <li>Account enabled flag: {@code userAccountControl} flag 0x0002 (set = disabled)</li>
 * </ul>
 */
class ActiveDirectoryDialectStrategy implements LdapDialectStrategy {

    @Override
    public String getUserObjectClass() {
        return "user";
    }

    @Override
    public String getGroupObjectClass() {
        return "group";
    }

    /**
     * AD uses the {@code member} attribute for group membership.
     */
    @Override
    public String getGroupMemberAttribute() {
        return "member";
    }

    /**
     * AD disables accounts by setting flag 0x0002 of {@code userAccountControl}.
     * An account is considered active when this flag is clear or the attribute is absent.
     *
     * @param ctx {@link DirContextAdapter} for the user entry
     * @return {@code true} if the user account is enabled
     */
    @Override
    public boolean isAccountEnabled(DirContextAdapter ctx) {
        String uac = ctx.getStringAttribute("userAccountControl");
        // An absent attribute counts as enabled. Otherwise the value must be a decimal integer, or
        // parseInt throws NumberFormatException. For example, 512 & 2 = 0 means enabled, and 514 &
        // 2 = 2 means disabled.
        return uac == null || (Integer.parseInt(uac) & 0x0002) == 0;
    }
}
