package dk.renlerix.library.spring.s4j.ldap.authorization.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

/// Per-request cache of one user's group DNs, and of role check results keyed by the set of role names,
/// so repeated checks within a request do not repeat the lookups.
@Component
@RequestScope
class RequestScopedGroupCache {

    private String cachedForDn;
    private Set<String> dns;
    /**
     * Set keys must not be changed after use. These results belong to the user in cachedForDn, so
     * set() for another user clears them.
     */
    private final Map<Set<String>, Boolean> roleResults = new HashMap<>();

    /**
     * Holds one user per request, and set() for another DN replaces it. userDn must not be null.
     */
    boolean has(String userDn) { return userDn.equals(cachedForDn); }
    Set<String> get() { return dns; }
    void set(String userDn, Set<String> dns) {
        if (!userDn.equals(cachedForDn)) roleResults.clear();
        this.cachedForDn = userDn;
        this.dns = dns;
    }

    Boolean getRoleResult(Set<String> roleNames) { return roleResults.get(roleNames); }
    void setRoleResult(Set<String> roleNames, boolean result) { roleResults.put(roleNames, result); }

}
