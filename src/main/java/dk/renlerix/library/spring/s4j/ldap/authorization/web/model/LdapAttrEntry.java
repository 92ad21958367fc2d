package dk.renlerix.library.spring.s4j.ldap.authorization.web.model;

import java.io.Serializable;

/** One LDAP attribute key → value pair for display. */
public record LdapAttrEntry(String key, String value) implements Serializable {
    private static final long serialVersionUID = 1L;
    public String getKey()   { return key; }
    public String getValue() { return value; }
}
