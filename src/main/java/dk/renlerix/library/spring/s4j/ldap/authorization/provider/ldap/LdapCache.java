/*
 * Holds LDAP lookup results in memory so callers can skip repeated directory queries. It keeps
 * users, groups and departments keyed by DN, group lists keyed by user DN, and two whole-directory
 * lists held as single volatile entries. Every get returns null for a miss or an expired entry,
 * removing the stale entry as it goes, so the caller queries LDAP and then calls the matching put.
 * An Optional.empty() value is a cached negative result, distinct from that null miss. Puts stamp
 * an expiry of now plus the TTL, and a scheduled sweep plus the clear methods drop entries between
 * reads.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap;

import dk.renlerix.library.spring.s4j.ldap.authorization.model.data.AuthS4JDepartment;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.data.AuthS4JGroup;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.data.AuthS4JUser;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Thread-safe in-memory TTL cache for LDAP lookup results.
 *
 * <p>Each entry expires after {@value #TTL_MS} milliseconds. A background
 * scheduler evicts expired entries every 5 minutes to bound memory usage.
 */
@Component
@Slf4j
public class LdapCache {

    /**
     * 30 minutes: 30 * 60 * 1_000 = 1_800_000 ms, used for every entry and reported by
     * getTtlMinutes as 30.
     */
    private static final long TTL_MS = 30 * 60 * 1_000L;

    /**
     * Caps on each keyed map: a put is skipped once the map holds that many entries, expired or
     * not, until eviction or a clear frees room. The two whole-list entries have no cap.
     */
    private static final int MAX_USERS     = 1_000;
    private static final int MAX_GROUPS    = 500;
    private static final int MAX_GROUPS_BY_USER = 500;
    private static final int MAX_DEPTS     = 500;

    // ── entry wrapper ─────────────────────────────────────────────────────────

    private record Entry<T>(T value, long expiresAt) {
        /**
         * Strictly greater, so an entry is still served at the exact millisecond it expires.
         */
        boolean expired() { return System.currentTimeMillis() > expiresAt; }
    }

    // ── caches ────────────────────────────────────────────────────────────────

    private final ConcurrentHashMap<String, Entry<Optional<AuthS4JUser>>>  userCache          = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Entry<Optional<AuthS4JGroup>>> groupCache         = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Entry<List<AuthS4JGroup>>>     groupsByUserCache  = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Entry<Optional<AuthS4JDepartment>>> deptCache     = new ConcurrentHashMap<>();
    /**
     * Volatile so a put by one thread is seen by readers on other threads. Each reader copies the
     * field into a local first, so the expiry check and the returned value come from the same
     * entry.
     */
    private volatile Entry<List<AuthS4JGroup>>      allGroupsEntry;
    private volatile Entry<List<AuthS4JDepartment>> allDeptsEntry;

    // ── user ──────────────────────────────────────────────────────────────────

    public Optional<AuthS4JUser> getUser(String dn) {
        Entry<Optional<AuthS4JUser>> e = userCache.get(dn);
        // A miss and an expired hit both fall through. remove drops the stale entry and does
        // nothing when the key was absent.
        if (e != null && !e.expired()) return e.value();
        userCache.remove(dn);
        return null; // miss
    }

    public void putUser(String dn, Optional<AuthS4JUser> value) {
        // The size check also blocks replacing an existing key once the map is full, so a full
        // cache keeps old values until they expire and are swept.
        if (userCache.size() < MAX_USERS)
            userCache.put(dn, new Entry<>(value, System.currentTimeMillis() + TTL_MS));
    }

    // ── group ─────────────────────────────────────────────────────────────────

    public Optional<AuthS4JGroup> getGroup(String dn) {
        Entry<Optional<AuthS4JGroup>> e = groupCache.get(dn);
        if (e != null && !e.expired()) return e.value();
        groupCache.remove(dn);
        return null;
    }

    public void putGroup(String dn, Optional<AuthS4JGroup> value) {
        if (groupCache.size() < MAX_GROUPS)
            groupCache.put(dn, new Entry<>(value, System.currentTimeMillis() + TTL_MS));
    }

    public List<AuthS4JGroup> getGroupsByUser(String userDn) {
        Entry<List<AuthS4JGroup>> e = groupsByUserCache.get(userDn);
        if (e != null && !e.expired()) return e.value();
        groupsByUserCache.remove(userDn);
        return null;
    }

    public void putGroupsByUser(String userDn, List<AuthS4JGroup> groups) {
        if (groupsByUserCache.size() < MAX_GROUPS_BY_USER)
            groupsByUserCache.put(userDn, new Entry<>(groups, System.currentTimeMillis() + TTL_MS));
    }

    // ── department ────────────────────────────────────────────────────────────

    public Optional<AuthS4JDepartment> getDepartment(String dn) {
        Entry<Optional<AuthS4JDepartment>> e = deptCache.get(dn);
        if (e != null && !e.expired()) return e.value();
        deptCache.remove(dn);
        return null;
    }

    public void putDepartment(String dn, Optional<AuthS4JDepartment> value) {
        if (deptCache.size() < MAX_DEPTS)
            deptCache.put(dn, new Entry<>(value, System.currentTimeMillis() + TTL_MS));
    }

    // ── all groups / departments ──────────────────────────────────────────────

    public List<AuthS4JGroup> getAllGroups() {
        Entry<List<AuthS4JGroup>> e = allGroupsEntry;
        if (e != null && !e.expired()) return e.value();
        allGroupsEntry = null;
        return null;
    }

    public void putAllGroups(List<AuthS4JGroup> groups) {
        allGroupsEntry = new Entry<>(groups, System.currentTimeMillis() + TTL_MS);
    }

    public List<AuthS4JDepartment> getAllDepartments() {
        Entry<List<AuthS4JDepartment>> e = allDeptsEntry;
        if (e != null && !e.expired()) return e.value();
        allDeptsEntry = null;
        return null;
    }

    public void putAllDepartments(List<AuthS4JDepartment> depts) {
        allDeptsEntry = new Entry<>(depts, System.currentTimeMillis() + TTL_MS);
    }

    // ── eviction ──────────────────────────────────────────────────────────────

    /**
     * Runs every 5 minutes and removes all expired entries.
     */
    @Scheduled(fixedDelay = 5 * 60 * 1_000L)
    public void evictExpired() {
        // Counts only the four keyed maps, so the logged total leaves out the two whole-list
        // entries cleared below.
        int before = size();
        // removeIf on a ConcurrentHashMap view runs alongside concurrent gets and puts without
        // locking the whole map.
        userCache.entrySet().removeIf(e -> e.getValue().expired());
        groupCache.entrySet().removeIf(e -> e.getValue().expired());
        groupsByUserCache.entrySet().removeIf(e -> e.getValue().expired());
        deptCache.entrySet().removeIf(e -> e.getValue().expired());
        Entry<List<AuthS4JGroup>> ag = allGroupsEntry;
        if (ag != null && ag.expired()) allGroupsEntry = null;
        Entry<List<AuthS4JDepartment>> ad = allDeptsEntry;
        if (ad != null && ad.expired()) allDeptsEntry = null;
        int removed = before - size();
        if (removed > 0) log.debug("LdapCache evicted {} expired entries", removed);
    }

    // ── explicit clear ────────────────────────────────────────────────────────

    public void clearAll() {
        userCache.clear();
        groupCache.clear();
        groupsByUserCache.clear();
        deptCache.clear();
        allGroupsEntry = null;
        allDeptsEntry  = null;
        log.info("LdapCache: all caches cleared");
    }

    public void clearUserCache() {
        userCache.clear();
        log.info("LdapCache: user cache cleared");
    }

    /**
     * Group lookups, per-user group lists and the full group list are cleared together, since all
     * three hold group data.
     */
    public void clearGroupCache() {
        groupCache.clear();
        groupsByUserCache.clear();
        allGroupsEntry = null;
        log.info("LdapCache: group caches cleared");
    }

    public void clearDepartmentCache() {
        deptCache.clear();
        allDeptsEntry = null;
        log.info("LdapCache: department cache cleared");
    }

    // ── statistics ────────────────────────────────────────────────────────────

    public int getUserCacheSize()          { return (int) userCache.values().stream().filter(e -> !e.expired()).count(); }
    /**
     * Unlike size(), these counts skip entries that have expired but have not yet been swept.
     */
    public int getGroupCacheSize()         { return (int) groupCache.values().stream().filter(e -> !e.expired()).count(); }
    public int getGroupsByUserCacheSize()  { return (int) groupsByUserCache.values().stream().filter(e -> !e.expired()).count(); }
    public int getDeptCacheSize()          { return (int) deptCache.values().stream().filter(e -> !e.expired()).count(); }
    public int getTtlMinutes()             { return (int) (TTL_MS / 60_000); }

    /** Creation time of the oldest entry in the user cache (null if empty). */
    public Instant getOldestUserEntry() {
        // Creation time is rebuilt from the expiry. For example, an entry put at 1_000 ms expires
        // at 1_801_000, and subtracting the TTL gives 1_000 again. The OptionalLong from min()
        // becomes a stream of zero or one element, so an empty map yields null. Expired entries
        // that have not been swept still count.
        return userCache.values().stream()
                .mapToLong(e -> e.expiresAt() - TTL_MS)
                .min().stream()
                .mapToObj(Instant::ofEpochMilli)
                .findFirst().orElse(null);
    }

    /**
     * Raw map sizes, including expired entries, used only to work out the eviction log count.
     */
    private int size() {
        return userCache.size() + groupCache.size()
                + groupsByUserCache.size() + deptCache.size();
    }
}
