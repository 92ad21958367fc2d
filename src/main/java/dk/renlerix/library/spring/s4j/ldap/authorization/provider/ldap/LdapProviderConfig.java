package dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap;

import java.util.Collections;
import java.util.List;

/**
 * Bound from properties through the no-arg constructor and setters. Setters store values as given,
 * with no range check on the timeouts, except managedByAttribute and the DN lists, which are
 * normalised.
 */
public class LdapProviderConfig {

	/** LDAP server URL, e.g. {@code ldap://dc1.example.com:389} or {@code ldaps://...:636} */
	private String url;

	/** Base DN, e.g. {@code dc=example,dc=com} */
	private String baseDn;

	/** Dialect controlling which attributes and object classes to use (default {@link LdapDialect#AUTO}). */
	private LdapDialect dialect = LdapDialect.AUTO;

	/** DN of the service/bind account used for LDAP searches */
	private String bindDn;

	/** Password for the bind account */
	private String bindPassword;

	/** Search base used when searching for users. */
	private String userSearchBase;

	/** Search base used when searching for groups. */
	private String groupSearchBase;

	/** Search base used when searching for departments (OUs). */
	private String departmentSearchBase;

	/** Connection timeout in milliseconds (default 30 000) */
	private int connectionTimeout = 30_000;

	/** Read timeout in milliseconds (default 60 000) */
	private int readTimeout = 60_000;

	/** Whether to follow LDAP referrals (default {@code false}) */
	private boolean followReferrals = false;

	/** Whether to load group memberships (default {@code true}). */
	private boolean groupsEnabled = true;

	/** Whether to resolve department (OU) membership (default {@code true}). */
	private boolean departmentsEnabled = true;

	/**
	 * LDAP attribute on department entries that holds the manager DN (e.g. {@code "managedBy"}, {@code "manager"}).
	 * Default is {@code "managedBy"}; a null or blank value falls back to the default.
	 */
	private String managedByAttribute = "managedBy";

	/** Extra user DNs to include; never {@code null}. */
	private List<String> initialUserDns = Collections.emptyList();

	/** Extra group DNs to include; never {@code null}. */
	private List<String> initialGroupDns = Collections.emptyList();

	/** Extra department/OU DNs to include; never {@code null}. */
	private List<String> initialDepartmentDns = Collections.emptyList();

	/** No-arg constructor for property binding */
	public LdapProviderConfig() {
	}

	/**
	 * Sets only the connection fields. Search bases stay null, dialect stays AUTO, and timeouts,
	 * flags and lists keep their field defaults.
	 */
	public LdapProviderConfig(final String url, final String baseDn, final String bindDn, final String bindPassword) {
		this.url = url;
		this.baseDn = baseDn;
		this.bindDn = bindDn;
		this.bindPassword = bindPassword;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public String getBaseDn() {
		return baseDn;
	}

	public void setBaseDn(final String baseDn) {
		this.baseDn = baseDn;
	}

	public String getBindDn() {
		return bindDn;
	}

	public void setBindDn(final String bindDn) {
		this.bindDn = bindDn;
	}

	public String getBindPassword() {
		return bindPassword;
	}

	public void setBindPassword(final String bindPassword) {
		this.bindPassword = bindPassword;
	}

	public String getUserSearchBase() {
		return userSearchBase;
	}

	public void setUserSearchBase(final String userSearchBase) {
		this.userSearchBase = userSearchBase;
	}

	public String getGroupSearchBase() {
		return groupSearchBase;
	}

	public void setGroupSearchBase(final String groupSearchBase) {
		this.groupSearchBase = groupSearchBase;
	}

	public String getDepartmentSearchBase() {
		return departmentSearchBase;
	}

	public void setDepartmentSearchBase(final String departmentSearchBase) {
		this.departmentSearchBase = departmentSearchBase;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(final int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(final int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public boolean isFollowReferrals() {
		return followReferrals;
	}

	public void setFollowReferrals(final boolean followReferrals) {
		this.followReferrals = followReferrals;
	}

	public LdapDialect getDialect() {
		return dialect;
	}

	public void setDialect(final LdapDialect dialect) {
		this.dialect = dialect;
	}

	public boolean isGroupsEnabled() {
		return groupsEnabled;
	}

	public void setGroupsEnabled(final boolean groupsEnabled) {
		this.groupsEnabled = groupsEnabled;
	}

	public boolean isDepartmentsEnabled() {
		return departmentsEnabled;
	}

	public void setDepartmentsEnabled(final boolean departmentsEnabled) {
		this.departmentsEnabled = departmentsEnabled;
	}

	public String getManagedByAttribute() {
		return managedByAttribute;
	}

	public void setManagedByAttribute(final String managedByAttribute) {
		// Null or blank falls back to "managedBy", so the getter never returns null or blank once
		// this setter has run.
		this.managedByAttribute = (managedByAttribute == null || managedByAttribute.isBlank()) ? "managedBy" : managedByAttribute;
	}

	public List<String> getInitialUserDns() {
		// Unless a list was set, this returns the immutable default, and callers that try to add
		// to it fail.
		return initialUserDns;
	}

	public void setInitialUserDns(final List<String> initialUserDns) {
		// Null becomes an immutable empty list. A non-null list is stored as the same reference,
		// so later changes by the caller show through the getter.
		this.initialUserDns = initialUserDns != null ? initialUserDns : Collections.emptyList();
	}

	public List<String> getInitialGroupDns() {
		return initialGroupDns;
	}

	public void setInitialGroupDns(final List<String> initialGroupDns) {
		this.initialGroupDns = initialGroupDns != null ? initialGroupDns : Collections.emptyList();
	}

	public List<String> getInitialDepartmentDns() {
		return initialDepartmentDns;
	}

	public void setInitialDepartmentDns(final List<String> initialDepartmentDns) {
		this.initialDepartmentDns = initialDepartmentDns != null ? initialDepartmentDns : Collections.emptyList();
	}
}
