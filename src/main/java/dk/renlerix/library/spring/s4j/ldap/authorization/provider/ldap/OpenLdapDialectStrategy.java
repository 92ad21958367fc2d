package dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap;

import org.springframework.ldap.core.DirContextAdapter;

/**
 * OpenLDAP dialect strategy for RFC-style directories without Active Directory extensions.
 */
class OpenLdapDialectStrategy implements LdapDialectStrategy {

	@Override
	public String getUserObjectClass() {
		// User searches under this dialect match only entries of this object class.
		return "inetOrgPerson";
	}

	@Override
	public String getGroupObjectClass() {
		return "groupOfNames";
	}

	@Override
	public String getGroupMemberAttribute() {
		return "member";
	}

	@Override
	public boolean isAccountEnabled(final DirContextAdapter ctx) {
		// An account is disabled only when nsAccountLock is "true"; a missing attribute means enabled.
		final String lock = ctx.getStringAttribute("nsAccountLock");
		// The comparison runs on the literal, so it is null-safe and case-insensitive. "TRUE" also
		// disables the account.
		return !"true".equalsIgnoreCase(lock);
	}
}
