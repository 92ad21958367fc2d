/*
 * Reads users, groups and departments (organizational units) from an LDAP directory through a
 * Spring LdapTemplate and turns the entries into the library's AuthS4J model objects. The
 * constructor builds the template from LdapProviderConfig and picks a dialect strategy. The
 * dialect is either configured or detected from the rootDSE, and it supplies the user and group
 * object classes, the group member attribute and the account-enabled check used by the filters and
 * mappers. Lookups by unique id turn full DNs into template-relative names first. Searches go
 * through searchOne or searchMany, which log any failure and return an empty result instead. An
 * optional LdapCache, when injected, is checked before and filled after the id lookups, the full
 * group and department listings and the groups-by-user query, and a null from the cache means a
 * miss.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.GrantType;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.data.AuthS4JDepartment;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.data.AuthS4JGroup;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.data.AuthS4JUser;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentDepartment;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentGroup;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentUser;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.UserType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.naming.directory.SearchControls;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.LikeFilter;
import org.springframework.ldap.filter.OrFilter;

public class LdapProvider {

    private static final Logger log = LoggerFactory.getLogger(LdapProvider.class);

    private final LdapProviderConfig config;
    /**
     * Rooted at the configured base DN, so any full DN passed to it must first go through
     * relativize.
     */
    private final LdapTemplate ldap;
    /**
     * Chosen once in the constructor; the user and group object classes, the member attribute and
     * the enabled flag used below all come from it.
     */
    private final LdapDialectStrategy dialect;

    /**
     * Stays null unless Spring injects an LdapCache bean after construction; each cached method
     * checks for null and otherwise queries the directory. A cache getter returning null is a
     * miss, while a returned empty Optional is a stored negative answer.
     */
    @Autowired(required = false)
    private LdapCache cache;

    /**
     * The template must exist before the dialect is resolved. A bad connection configuration fails
     * here, through the IllegalStateException from buildLdapTemplate, rather than on first use.
     * The cache cannot be used yet, because field injection happens only after the constructor
     * returns.
     */
    public LdapProvider(LdapProviderConfig config) {
        this.config = config;
        this.ldap = buildLdapTemplate(config);
        this.dialect = resolveDialect(config, ldap);
    }

    public String getGroupSearchBase() {
        return config.getGroupSearchBase();
    }

    public String getDepartmentSearchBase() {
        return config.getDepartmentSearchBase();
    }

    // -------------------------------------------------------------------------
    // User operations
    // -------------------------------------------------------------------------

    public Optional<AuthS4JUser> getUser(IdentUser ident) {
        // Only the unique id is used; the ident's other fields play no part in the lookup.
        return getUser(ident.getUniqueId());
    }

    public Optional<AuthS4JUser> getUser(String uniqueId) {
        if (cache != null) {
            Optional<AuthS4JUser> cached = cache.getUser(uniqueId);
            if (cached != null) return cached;
        }
        log.debug("LDAP getUser dn='{}'", uniqueId);
        Optional<AuthS4JUser> result;
        try {
            // A direct lookup by DN, not a search. mapUser then makes one extra lookup for each
            // manager DN on the entry.
            AuthS4JUser user = ldap.lookup(relativize(uniqueId), (ContextMapper<AuthS4JUser>) this::mapUser);
            log.debug("LDAP getUser dn='{}' → {}", uniqueId, user != null ? "found (name='" + user.getName() + "')" : "not found");
            result = Optional.ofNullable(user);
        } catch (Exception e) {
            log.error("LDAP lookup failed for dn={}", uniqueId, e);
            result = Optional.empty();
        }
        // The empty result of a failed lookup is stored as well as a found user, so a later call
        // with the same id can be answered from the cache without querying again.
        if (cache != null) cache.putUser(uniqueId, result);
        return result;
    }

    /**
     * Uses userByNameFilter, whose displayName term has no added wildcards. When several entries
     * match, only the first in server order is kept.
     */
    public Optional<AuthS4JUser> getUserByName(String name) {
        log.debug("LDAP getUserByName name='{}'", name);
        Optional<AuthS4JUser> result = searchOne(
            config.getUserSearchBase(),
            userByNameFilter(name),
            this::mapUser
        );
        log.debug("LDAP getUserByName name='{}' → {}", name, result.map(u -> "found dn='" + u.getUniqueId() + "'").orElse("not found"));
        return result;
    }

    /**
     * Wider than getUserByName, because displayName is matched as a substring: "ann" finds "Joanna
     * Berg", while sAMAccountName and uid must match exactly. EqualsFilter escapes its value, but
     * LikeFilter keeps any '*' the caller passes as a wildcard.
     */
    public List<AuthS4JUser> getUsersByName(String name) {
        OrFilter nameFilter = new OrFilter();
        nameFilter.or(new EqualsFilter("sAMAccountName", name));
        nameFilter.or(new EqualsFilter("uid", name));
        nameFilter.or(new LikeFilter("displayName", "*" + name + "*"));

        AndFilter userFilter = new AndFilter();
        userFilter.and(new EqualsFilter("objectClass", dialect.getUserObjectClass()));
        userFilter.and(nameFilter);

        return searchMany(config.getUserSearchBase(), userFilter, this::mapUser);
    }

    /**
     * Compares the user's department attribute, which is a name, with department.getName() rather
     * than with the department's DN, so a user whose attribute is spelled differently is not
     * returned.
     */
    public List<AuthS4JUser> getUsersByDepartment(IdentDepartment department) {
        AndFilter filter = new AndFilter();
        filter.and(new EqualsFilter("objectClass", dialect.getUserObjectClass()));
        filter.and(new EqualsFilter("department", department.getName()));
        return searchMany(config.getUserSearchBase(), filter, this::mapUser);
    }

    public List<AuthS4JUser> getUsersByGroup(IdentGroup group) {
        try {
            // The group entry is read with the default mapping so that the raw member attribute
            // values, each a member DN, can be taken from it.
            DirContextAdapter groupCtx = (DirContextAdapter) ldap.lookup(relativize(group.getUniqueId()));
            String[] memberDns = groupCtx.getStringAttributes(dialect.getGroupMemberAttribute());
            if (memberDns == null || memberDns.length == 0) return Collections.emptyList();

            List<AuthS4JUser> users = new ArrayList<>();
            // Each member costs one lookup, plus one per manager inside mapUser, so the cost grows
            // with the size of the group; nested groups are not expanded.
            for (String memberDn : memberDns) {
                try {
                    DirContextAdapter member = (DirContextAdapter) ldap.lookup(relativize(memberDn));
                    // Nested groups and other entries without the dialect's user object class are
                    // not users.
                    String[] classes = member.getStringAttributes("objectClass");
                    if (classes == null
                            || Arrays.stream(classes).noneMatch(dialect.getUserObjectClass()::equalsIgnoreCase)) continue;
                    users.add(mapUser(member));
                } catch (Exception e) {
                    log.debug("Skipping group member {} — not a resolvable user entry", memberDn);
                }
            }
            return users;
        } catch (Exception e) {
            log.error("LDAP getUsersByGroup failed for group={}", group.getUniqueId(), e);
            return Collections.emptyList();
        }
    }

    public List<AuthS4JUser> expandAssignmentToUsers(GrantType type, String dn) {
        // The switch has no default branch, so adding a GrantType constant breaks compilation
        // until a case is added here. A user or department that is not found yields an empty list.
        return switch (type) {
            case USER -> getUser(dn).map(List::of).orElse(List.of());
            case GROUP -> getUsersByGroup(IdentGroup.getDefault(dn, dn));
            // The department is looked up by its DN first, since getUsersByDepartment matches the
            // user's department attribute against the department's name.
            case DEPARTMENT -> getDepartment(dn).map(this::getUsersByDepartment).orElse(List.of());
        };
    }

    // -------------------------------------------------------------------------
    // Group operations
    // -------------------------------------------------------------------------

    public Optional<AuthS4JGroup> getGroup(String uniqueId) {
        // Follows the same cache steps as getUser. mapGroup makes no further lookups, so the
        // members come back as DN stubs only.
        if (cache != null) {
            Optional<AuthS4JGroup> cached = cache.getGroup(uniqueId);
            if (cached != null) return cached;
        }
        Optional<AuthS4JGroup> result;
        try {
            result = Optional.ofNullable(ldap.lookup(relativize(uniqueId), (ContextMapper<AuthS4JGroup>) this::mapGroup));
        } catch (Exception e) {
            log.error("LDAP lookup failed for dn={}", uniqueId, e);
            result = Optional.empty();
        }
        if (cache != null) cache.putGroup(uniqueId, result);
        return result;
    }

    public Optional<AuthS4JGroup> getGroupByName(String name) {
        // Exact cn match under the group search base; only the first hit is returned.
        AndFilter filter = new AndFilter();
        filter.and(new EqualsFilter("objectClass", dialect.getGroupObjectClass()));
        filter.and(new EqualsFilter("cn", name));
        return searchOne(config.getGroupSearchBase(), filter, this::mapGroup);
    }

    public List<AuthS4JGroup> getAllGroups() {
        // The enabled check comes before the cache, so turning groups off also hides any cached
        // list.
        if (!config.isGroupsEnabled()) return Collections.emptyList();
        if (cache != null) {
            List<AuthS4JGroup> cached = cache.getAllGroups();
            if (cached != null) return cached;
        }
        AndFilter filter = new AndFilter();
        filter.and(new EqualsFilter("objectClass", dialect.getGroupObjectClass()));
        // The whole listing is cached as one list. searchMany returns an unmodifiable list, so
        // every caller shares it read-only.
        List<AuthS4JGroup> result = searchMany(config.getGroupSearchBase(), filter, this::mapGroup);
        if (cache != null) cache.putAllGroups(result);
        return result;
    }

    public List<AuthS4JGroup> getGroupsByName(String name) {
        AndFilter filter = new AndFilter();
        filter.and(new EqualsFilter("objectClass", dialect.getGroupObjectClass()));
        // Substring match on cn: for example, "ops" matches both "devops" and "opsteam".
        filter.and(new LikeFilter("cn", "*" + name + "*"));
        return searchMany(config.getGroupSearchBase(), filter, this::mapGroup);
    }

    public List<AuthS4JGroup> getGroupsByUser(IdentUser user) {
        if (cache != null) {
            List<AuthS4JGroup> cached = cache.getGroupsByUser(user.getUniqueId());
            if (cached != null) return cached;
        }
        AndFilter filter = new AndFilter();
        filter.and(new EqualsFilter("objectClass", dialect.getGroupObjectClass()));
        // A server-side reverse lookup for groups whose member attribute holds the user's unique
        // id, which buildUser sets to the entry's full DN. Only direct membership is found.
        filter.and(new EqualsFilter(dialect.getGroupMemberAttribute(), user.getUniqueId()));
        List<AuthS4JGroup> result = searchMany(config.getGroupSearchBase(), filter, this::mapGroup);
        if (cache != null) cache.putGroupsByUser(user.getUniqueId(), result);
        return result;
    }

    // -------------------------------------------------------------------------
    // Department operations
    // -------------------------------------------------------------------------

    public Optional<AuthS4JDepartment> getDepartment(String uniqueId) {
        if (cache != null) {
            Optional<AuthS4JDepartment> cached = cache.getDepartment(uniqueId);
            if (cached != null) return cached;
        }
        Optional<AuthS4JDepartment> result;
        try {
            result = Optional.ofNullable(ldap.lookup(relativize(uniqueId), (ContextMapper<AuthS4JDepartment>) this::mapDepartment));
        } catch (Exception e) {
            log.error("LDAP lookup failed for dn={}", uniqueId, e);
            result = Optional.empty();
        }
        if (cache != null) cache.putDepartment(uniqueId, result);
        return result;
    }

    public Optional<AuthS4JDepartment> getDepartmentByName(String name) {
        AndFilter filter = new AndFilter();
        // Departments are organizational units whatever the dialect, and they are matched by ou.
        filter.and(new EqualsFilter("objectClass", "organizationalUnit"));
        filter.and(new EqualsFilter("ou", name));
        return searchOne(config.getDepartmentSearchBase(), filter, this::mapDepartment);
    }

    public List<AuthS4JDepartment> getDepartmentsByName(String name) {
        AndFilter filter = new AndFilter();
        filter.and(new EqualsFilter("objectClass", "organizationalUnit"));
        filter.and(new LikeFilter("ou", "*" + name + "*"));
        // The department search base is configured relative to the template base, so it is made
        // absolute before being compared with the full DNs that mapDepartment produces. A subtree
        // search also returns the base entry itself, and the filter below removes it. If the base
        // cannot be parsed, nothing is removed.
        javax.naming.ldap.LdapName baseName = parseDn(absolutize(config.getDepartmentSearchBase()));
        return searchMany(config.getDepartmentSearchBase(), filter, this::mapDepartment)
                .stream().filter(d -> !sameDn(baseName, d.getUniqueId())).toList();
    }

    public List<AuthS4JDepartment> getAllDepartments() {
        // The enabled check comes before the cache, as in getAllGroups.
        if (!config.isDepartmentsEnabled()) return Collections.emptyList();
        if (cache != null) {
            List<AuthS4JDepartment> cached = cache.getAllDepartments();
            if (cached != null) return cached;
        }
        AndFilter filter = new AndFilter();
        filter.and(new EqualsFilter("objectClass", "organizationalUnit"));
        javax.naming.ldap.LdapName baseName = parseDn(absolutize(config.getDepartmentSearchBase()));
        // Drops the search base entry, for the same reason as in getDepartmentsByName.
        List<AuthS4JDepartment> result = searchMany(config.getDepartmentSearchBase(), filter, this::mapDepartment)
                .stream().filter(d -> !sameDn(baseName, d.getUniqueId())).toList();
        if (cache != null) cache.putAllDepartments(result);
        return result;
    }

    // -------------------------------------------------------------------------
    // Health
    // -------------------------------------------------------------------------

    public boolean isHealthy() {
        try {
            // "" resolves to the template's base DN, so this object-scope search reads only the
            // base entry.
            ldap.search("", "(objectClass=*)", SearchControls.OBJECT_SCOPE, (ContextMapper<String>) ctx -> "ok");
            // Any exception, such as a refused connection, a bind failure or a timeout, reports
            // the directory as unhealthy and is logged at warn level.
            return true;
        } catch (Exception e) {
            log.warn("LDAP health check failed", e);
            return false;
        }
    }

    // -------------------------------------------------------------------------
    // Raw attribute map for a DN
    // -------------------------------------------------------------------------

    public Optional<Map<String, List<String>>> getUserLdapAttributes(String dn) {
        try {
            // Collects every attribute that the lookup returns for the entry. The LinkedHashMap
            // keeps them in the order the enumeration gives them.
            Map<String, List<String>> result = ldap.lookup(relativize(dn), (Object rawCtx) -> {
                // Anything thrown while walking the enumerations is rethrown unchanged through
                // sneakyThrow, so it reaches the outer catch, which logs it and returns empty.
                try {
                DirContextAdapter ctx = (DirContextAdapter) rawCtx;
                Map<String, List<String>> attrs = new java.util.LinkedHashMap<>();
                javax.naming.directory.Attributes all = ctx.getAttributes();
                javax.naming.NamingEnumeration<? extends javax.naming.directory.Attribute> attrEnum = all.getAll();
                while (attrEnum.hasMore()) {
                    javax.naming.directory.Attribute attr = attrEnum.next();
                    List<String> values = new ArrayList<>();
                    javax.naming.NamingEnumeration<?> valEnum = attr.getAll();
                    while (valEnum.hasMore()) {
                        Object val = valEnum.next();
                        // Binary values show up as the placeholder "[binary]"; all other values
                        // are passed through String.valueOf.
                        values.add(val instanceof byte[] ? "[binary]" : String.valueOf(val));
                    }
                    attrs.put(attr.getID(), values);
                }
                return attrs;
                } catch (Throwable t) { throw sneakyThrow(t); }
            });
            return Optional.ofNullable(result);
        } catch (Exception e) {
            log.error("Failed to fetch LDAP attributes for dn={}", dn, e);
            return Optional.empty();
        }
    }

    // -------------------------------------------------------------------------
    // Mappers
    // -------------------------------------------------------------------------

    private AuthS4JUser mapUser(Object rawCtx) {
        DirContextAdapter ctx = (DirContextAdapter) rawCtx;
        // Manager DNs are resolved into full user objects. A DN that cannot be resolved is skipped
        // with a debug line.
        String[] managerDns = ctx.getStringAttributes("manager");
        List<AuthS4JUser> managers = new ArrayList<>();
        if (managerDns != null) {
            for (String dn : managerDns) {
                try {
                    // Managers are mapped with mapUserBasic, which does not resolve their own
                    // managers. This keeps the extra lookups to one level and stops two users who
                    // manage each other from recursing without end.
                    AuthS4JUser mgr = ldap.lookup(relativize(dn), (ContextMapper<AuthS4JUser>) this::mapUserBasic);
                    if (mgr != null) managers.add(mgr);
                } catch (Exception e) {
                    log.debug("Could not resolve manager DN {}", dn);
                }
            }
        }
        return buildUser(ctx, managers);
    }

    private AuthS4JUser mapUserBasic(Object rawCtx) {
        return buildUser((DirContextAdapter) rawCtx, List.of());
    }

    private AuthS4JUser buildUser(DirContextAdapter ctx, List<AuthS4JUser> managers) {
        // The unique id is the entry's full DN including the template base, which is the form that
        // relativize expects to strip.
        String uniqueId = ctx.getNameInNamespace();
        // sAMAccountName wins when both are present: an entry with sAMAccountName "ann" and uid
        // "ann.b" gets the name "ann". The name is null if neither attribute exists.
        String name = firstNonNull(
            ctx.getStringAttribute("sAMAccountName"),
            ctx.getStringAttribute("uid")
        );
        String displayName = ctx.getStringAttribute("displayName");
        String email = ctx.getStringAttribute("mail");
        String title = ctx.getStringAttribute("title");
        String location = ctx.getStringAttribute("physicalDeliveryOfficeName");
        String country = ctx.getStringAttribute("co");
        String deptName = ctx.getStringAttribute("department");
        // The department ident is built from the attribute's text, passed as both arguments, and
        // not from an organizational unit entry.
        IdentDepartment department = deptName != null
            ? IdentDepartment.getDefault(deptName, deptName)
            : null;
        boolean enabled = dialect.isAccountEnabled(ctx);
        // Groups start as an empty mutable list; nothing in this class fills it.
        return new LdapUser(uniqueId, name, displayName, email, title, location, country,
            department, new ArrayList<>(), enabled, managers);
    }

    private AuthS4JGroup mapGroup(Object rawCtx) {
        DirContextAdapter ctx = (DirContextAdapter) rawCtx;
        String uniqueId = ctx.getNameInNamespace();
        String name = ctx.getStringAttribute("cn");
        String description = ctx.getStringAttribute("description");
        // Members are wrapped as USER stubs without any lookup, so nested group DNs also appear
        // here as users.
        String[] rawMembers = ctx.getStringAttributes(dialect.getGroupMemberAttribute());
        List<IdentUser> memberStubs = rawMembers != null
            ? Arrays.stream(rawMembers)
                .map(dn -> IdentUser.getDefault(dn, dn, UserType.USER))
                .collect(Collectors.toList())
            : Collections.emptyList();
        return new LdapGroup(uniqueId, name, description, managerStubs(ctx), memberStubs, Collections.emptyList());
    }

    private AuthS4JDepartment mapDepartment(Object rawCtx) {
        DirContextAdapter ctx = (DirContextAdapter) rawCtx;
        String uniqueId = ctx.getNameInNamespace();
        String name = ctx.getStringAttribute("ou");
        String description = ctx.getStringAttribute("description");
        // Parent is null and the member and child lists are empty; only managers are filled, from
        // managerStubs.
        return new LdapDepartment(uniqueId, name, description, null, managerStubs(ctx), Collections.emptyList(), Collections.emptyList());
    }

    private List<IdentUser> managerStubs(DirContextAdapter ctx) {
        // The attribute read here comes from the configuration rather than from the dialect.
        String[] dns = ctx.getStringAttributes(config.getManagedByAttribute());
        if (dns == null || dns.length == 0) return Collections.emptyList();
        return Arrays.stream(dns)
            .map(dn -> IdentUser.getDefault(dn, dn, UserType.USER))
            .collect(Collectors.toList());
    }

    // -------------------------------------------------------------------------
    // Search helpers
    // -------------------------------------------------------------------------

    private <T> Optional<T> searchOne(String base, AndFilter filter, ContextMapper<T> mapper) {
        log.debug("LDAP searchOne base='{}' filter='{}'", base, filter.encode());
        try {
            List<T> results = ldap.search(
                base,
                filter.encode(),
                SearchControls.SUBTREE_SCOPE,
                mapper
            );
            log.debug("LDAP searchOne base='{}' → {} result(s)", base, results.size());
            // Only the first match in server order is kept. Any exception, such as a bad base,
            // also ends as empty, so callers cannot tell a failure apart from no match.
            return results.isEmpty() ? Optional.empty() : Optional.ofNullable(results.get(0));
        } catch (Exception e) {
            log.error("LDAP search failed on base={} filter={}", base, filter.encode(), e);
            return Optional.empty();
        }
    }

    private <T> List<T> searchMany(String base, AndFilter filter, ContextMapper<T> mapper) {
        // A null base becomes "", which the template resolves to its own base DN.
        String effectiveBase = (base == null) ? "" : base;
        log.debug("LDAP searchMany base='{}' filter='{}'", effectiveBase, filter.encode());
        try {
            // toList() gives an unmodifiable list, so callers and the cache cannot change the
            // results.
            List<T> results = ldap.search(effectiveBase, filter.encode(), SearchControls.SUBTREE_SCOPE, mapper)
                .stream().toList();
            log.debug("LDAP searchMany base='{}' → {} result(s)", effectiveBase, results.size());
            return results;
        } catch (Exception e) {
            log.error("LDAP search failed on base={} filter={}", effectiveBase, filter.encode(), e);
            return Collections.emptyList();
        }
    }

    private AndFilter userByNameFilter(String name) {
        OrFilter nameFilter = new OrFilter();
        nameFilter.or(new EqualsFilter("sAMAccountName", name));
        nameFilter.or(new EqualsFilter("uid", name));
        // Unlike getUsersByName, no wildcards are added around the name, so displayName matches
        // only in full unless the caller includes '*'.
        nameFilter.or(new LikeFilter("displayName", name));
        AndFilter userFilter = new AndFilter();
        userFilter.and(new EqualsFilter("objectClass", dialect.getUserObjectClass()));
        userFilter.and(nameFilter);
        return userFilter;
    }

    /** Converts a full LDAP DN to one relative to the LdapTemplate base DN. */
    private String relativize(String fullDn) {
        String base = config.getBaseDn();
        // With no base configured, the template is rooted at the server root and full DNs can be
        // used as they are.
        if (base == null || base.isBlank()) return fullDn;
        String suffix = "," + base;
        // Case-insensitive suffix check: with base "dc=example,dc=com",
        // "CN=Ann,OU=Staff,DC=Example,DC=com" becomes "CN=Ann,OU=Staff". Because it is a plain
        // string match, a DN with different spacing after the commas, or one equal to the base
        // itself, is returned unchanged. regionMatches also returns false when the DN is shorter
        // than the suffix.
        if (fullDn.regionMatches(true, fullDn.length() - suffix.length(), suffix, 0, suffix.length())) {
            return fullDn.substring(0, fullDn.length() - suffix.length());
        }
        return fullDn;
    }

    // -------------------------------------------------------------------------
    // DN comparison — parses DNs into LdapName so equality is not a plain
    // string match.
    // -------------------------------------------------------------------------

    private String absolutize(String relativeDn) {
        // Reverses relativize: "ou=Departments" with base "dc=example,dc=com" gives
        // "ou=Departments,dc=example,dc=com". A blank relative DN stands for the base itself.
        String base = config.getBaseDn();
        if (relativeDn == null || relativeDn.isBlank()) return base;
        if (base == null || base.isBlank()) return relativeDn;
        return relativeDn + "," + base;
    }

    private static javax.naming.ldap.LdapName parseDn(String dn) {
        // Blank or unparsable input gives null instead of an exception.
        if (dn == null || dn.isBlank()) return null;
        try {
            return new javax.naming.ldap.LdapName(dn);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compares parsed names, whose attribute types and string values are compared without regard
     * to case, so "OU=Sales,DC=x" equals "ou=sales, dc=x". If either side fails to parse, the
     * names count as different.
     */
    private static boolean sameDn(javax.naming.ldap.LdapName parsed, String other) {
        javax.naming.ldap.LdapName otherName = parseDn(other);
        return parsed != null && otherName != null && parsed.equals(otherName);
    }

    // -------------------------------------------------------------------------
    // LdapTemplate factory
    // -------------------------------------------------------------------------

    private static LdapTemplate buildLdapTemplate(LdapProviderConfig config) {
        LdapContextSource src = new LdapContextSource();
        src.setUrl(config.getUrl());
        src.setBase(config.getBaseDn());
        src.setUserDn(config.getBindDn());
        src.setPassword(config.getBindPassword());
        src.setReferral(config.isFollowReferrals() ? "follow" : "ignore");
        src.setBaseEnvironmentProperties(timeouts(config));
        try {
            // afterPropertiesSet checks and prepares the source. A failure is rethrown unchecked
            // so that the constructor can propagate it.
            src.afterPropertiesSet();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to initialise LDAP connection", e);
        }
        return new LdapTemplate(src);
    }

    /** The JNDI connect and read timeouts, in milliseconds, for every context source built here. */
    private static Map<String, Object> timeouts(LdapProviderConfig config) {
        // JNDI reads these properties as strings, hence String.valueOf on the configured numbers.
        return Map.of(
            "com.sun.jndi.ldap.connect.timeout", String.valueOf(config.getConnectionTimeout()),
            "com.sun.jndi.ldap.read.timeout", String.valueOf(config.getReadTimeout()));
    }

    // -------------------------------------------------------------------------
    // Dialect resolution
    // -------------------------------------------------------------------------

    private static LdapDialectStrategy resolveDialect(LdapProviderConfig config, LdapTemplate ldap) {
        // An explicitly configured dialect wins, and no connection is made to decide it.
        if (config.getDialect() == LdapDialect.ACTIVEDIRECTORY) {
            log.info("LDAP dialect: Active Directory (configured)");
            return new ActiveDirectoryDialectStrategy();
        }
        if (config.getDialect() == LdapDialect.OPENLDAP) {
            log.info("LDAP dialect: OpenLDAP (configured)");
            return new OpenLdapDialectStrategy();
        }
        // Otherwise auto-detect via the rootDSE's supportedCapabilities
        try {
            // Build a fresh LdapTemplate rooted at DN="" to query rootDSE
            LdapContextSource rootSrc = new LdapContextSource();
            rootSrc.setUrl(config.getUrl());
            rootSrc.setUserDn(config.getBindDn());
            rootSrc.setPassword(config.getBindPassword());
            rootSrc.setBaseEnvironmentProperties(timeouts(config));
            rootSrc.afterPropertiesSet();
            LdapTemplate rootLdap = new LdapTemplate(rootSrc);
            // The rootDSE lives at the empty DN, outside the configured base, and
            // supportedCapabilities is requested by name. The object-scope search reads only that
            // one entry.
            List<String[]> results = rootLdap.search(
                "",
                "(objectClass=*)",
                SearchControls.OBJECT_SCOPE,
                new String[]{"supportedCapabilities"},
                (ContextMapper<String[]>) rawCtx -> ((DirContextAdapter) rawCtx).getStringAttributes("supportedCapabilities")
            );
            // Active Directory is chosen when any returned capability equals the value the code
            // treats as its marker; entries without the attribute are skipped.
            boolean isAD = results.stream()
                .filter(caps -> caps != null)
                .flatMap(Arrays::stream)
                .anyMatch(capability -> "1.2.840.113556.1.4.800".equals(capability));
            if (isAD) {
                log.info("LDAP dialect: Active Directory (auto-detected)");
                return new ActiveDirectoryDialectStrategy();
            }
        } catch (Exception e) {
            // Any failure here, including an unreachable server, falls through to OpenLDAP.
            log.warn("LDAP dialect auto-detection failed; defaulting to OpenLDAP", e);
        }
        // Reached both when detection finds no marker and after a failure, so the log line says
        // auto-detected in both cases.
        log.info("LDAP dialect: OpenLDAP (auto-detected)");
        return new OpenLdapDialectStrategy();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String firstNonNull(String... values) {
        // Returns the first non-null value in argument order, or null if all are null; an empty
        // string counts as a value.
        for (String v : values) if (v != null) return v;
        return null;
    }
}
