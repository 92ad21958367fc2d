package dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap;

import java.io.Serializable;

import lombok.Getter;

/**
 * Lightweight LDAP search result.
 * {@code title} is set for users only; groups and departments have none.
 */
@Getter
public class LdapSearchResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String dn;
	private final String name;
	private final String detail;
	/** Job title / display title — populated for users only */
	private final String title;

	/** Full constructor with all fields. */
	public LdapSearchResult(final String dn, final String name, final String detail, final String title) {
		this.dn = dn;
		this.name = name;
		this.detail = detail;
		this.title = title;
	}

	/** Convenience constructor without title. */
	public LdapSearchResult(final String dn, final String name, final String detail) {
		// A null title makes getDetailLabel report "Description", so use this constructor for
		// groups and departments only.
		this(dn, name, detail, null);
	}

	/**
	 * Human-readable label for the {@code detail} field based on context.
	 * Returns {@code "Email"} for users (title present) and {@code "Description"} otherwise.
	 */
	public String getDetailLabel() {
		// The label is inferred from title alone. A user built without a title is therefore
		// labelled "Description", not "Email".
		return title != null ? "Email" : "Description";
	}
}
