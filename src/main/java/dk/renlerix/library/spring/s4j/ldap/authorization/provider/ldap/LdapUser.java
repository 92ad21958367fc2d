/*
 * Holds one directory user as an immutable record for the authorization model: the constructor
 * stores every value as given, and each accessor returns it unchanged. The only exception is the
 * user type, which is fixed rather than stored, so every instance reports itself as an ordinary
 * user.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap;

import dk.renlerix.library.spring.s4j.ldap.authorization.model.data.AuthS4JUser;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentDepartment;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentGroup;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.UserType;

import java.util.List;

/**
 * LDAP implementation of {@link AuthS4JUser}.
 */
class LdapUser implements AuthS4JUser {

	private final String uniqueId;
	private final String name;
	private final String displayName;
	private final String email;
	private final String title;
	private final String location;
	private final String country;
	private final IdentDepartment department;
	/**
	 * Held by reference, as the constructor does not copy the list; later changes to the caller's
	 * list show through here.
	 */
	private final List<IdentGroup> groups;
	private final boolean accountEnabled;
	private final List<AuthS4JUser> managers;

	/**
	 * No argument is checked or defaulted, so null strings or lists pass straight through to the
	 * accessors.
	 */
	public LdapUser(final String uniqueId,
			final String name,
			final String displayName,
			final String email,
			final String title,
			final String location,
			final String country,
			final IdentDepartment department,
			final List<IdentGroup> groups,
			final boolean accountEnabled,
			final List<AuthS4JUser> managers) {
		this.uniqueId = uniqueId;
		this.name = name;
		this.displayName = displayName;
		this.email = email;
		this.title = title;
		this.location = location;
		this.country = country;
		this.department = department;
		this.groups = groups;
		this.accountEnabled = accountEnabled;
		// The managers list is also kept as the caller's own list.
		this.managers = managers;
	}

	@Override
	public String getUniqueId() {
		return uniqueId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getLocation() {
		return location;
	}

	@Override
	public String getCountry() {
		return country;
	}

	@Override
	public IdentDepartment getDepartment() {
		return department;
	}

	@Override
	public List<IdentGroup> getGroups() {
		return groups;
	}

	@Override
	public boolean isAccountEnabled() {
		return accountEnabled;
	}

	@Override
	public List<AuthS4JUser> getManagers() {
		return managers;
	}

	/**
	 * Constant rather than a field, so no constructor argument can make this user another type.
	 */
	@Override
	public UserType getUserType() {
		return UserType.USER;
	}
}
