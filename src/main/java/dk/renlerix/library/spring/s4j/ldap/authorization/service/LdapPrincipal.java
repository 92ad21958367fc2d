/*
 * Exposes an object's LDAP distinguished name.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.service;

public interface LdapPrincipal {

    public String getLdapDn();

    }
