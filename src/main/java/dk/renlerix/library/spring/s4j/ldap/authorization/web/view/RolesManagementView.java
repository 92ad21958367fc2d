/*
 * Backs an admin page that shows the role hierarchy as an organigram and lets an administrator
 * inspect, grant and revoke role assignments to users, groups and departments read from LDAP.
 * Selecting a node sets selectedRoleName. loadSelectedRole then fills the per-type assignment
 * tables and two lowercase DN lookups that the row helpers read, and every grant, revoke or
 * default-manager change reloads them the same way. The Groups and Departments tabs each build a
 * whole tree from one LDAP fetch and rebuild it on tab change once it is older than ten minutes.
 * Member and manager lists are fetched lazily per DN into fold caches that a reload clears. The
 * resolves-to dialog expands the selected role's direct, group and department assignments into one
 * deduplicated user list plus nested trees.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.web.view;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleAssignmentEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.GrantType;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.DefaultRoleManagerRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.RoleAssignmentRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.data.AuthS4JDepartment;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.data.AuthS4JGroup;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.data.AuthS4JUser;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.data.RoleType;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentDepartment;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentGroup;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentUser;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.Identification;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.EnumRole;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.RoleHierarchy;
import dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap.LdapProvider;
import dk.renlerix.library.spring.s4j.ldap.authorization.service.RoleAccessRequestService;
import dk.renlerix.library.spring.s4j.ldap.authorization.web.model.DepartmentData;
import dk.renlerix.library.spring.s4j.ldap.authorization.web.model.GroupData;
import dk.renlerix.library.spring.s4j.ldap.authorization.web.model.GroupMemberEntry;
import dk.renlerix.library.spring.s4j.ldap.authorization.web.model.RoleAssignmentRow;
import dk.renlerix.library.spring.s4j.ldap.authorization.web.model.RoleNode;
import dk.renlerix.library.spring.s4j.ldap.authorization.web.model.UserRow;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

import java.io.Serial;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.primefaces.PrimeFaces;
import org.primefaces.event.TabChangeEvent;
import org.primefaces.model.DefaultOrganigramNode;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.OrganigramNode;
import org.primefaces.model.TreeNode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component and exposed to pages as rolesManagementView. With view scope,
 * its fields persist across postbacks of one page view, so the selection, trees and caches below
 * survive between actions.
 */
@Slf4j
@Component
@Named("rolesManagementView")
@ViewScoped
public class RolesManagementView implements Serializable {

    @Serial private static final long serialVersionUID = 1L;

    /**
     * Age after which onTabChange rebuilds an already loaded tree: a tree loaded 9 minutes ago is
     * reused when its tab is reopened, while one loaded 11 minutes ago is rebuilt.
     */
    private static final int TREE_TTL_MINUTES = 10;

    @Autowired private RoleHierarchy roleHierarchy;
    @Autowired private RoleAssignmentRepository assignmentRepo;
    @Autowired private DefaultRoleManagerRepository defaultManagerRepo;
    @Autowired private RoleAccessRequestService requestService;
    @Autowired private LdapProvider ldapProvider;

    // ── Roles organigram ────────────────────────────────────────────────────

    @Getter private OrganigramNode roleOrganigram;
    /**
     * Set by the page through setSelectedNode before onNodeSelect runs; its data is the RoleNode
     * that getSelectedRole casts to.
     */
    @Getter private OrganigramNode selectedNode;

    @Getter private String selectedRoleName;
    /**
     * These four tables are empty lists rather than null while no real role is selected, so the
     * page can iterate them without checks.
     */
    @Getter private List<RoleAssignmentRow> selectedRoleUsers = List.of();
    @Getter private List<RoleAssignmentRow> selectedRoleGroups = List.of();
    @Getter private List<RoleAssignmentRow> selectedRoleDepts = List.of();
    @Getter private List<RoleAssignmentRow> selectedRoleManagers = List.of();

    /**
     * Lowercased DNs of every active assignment of the selected role, of any grant type, so
     * assignedToSelectedRole matches a DN regardless of case.
     */
    private Set<String> selectedRoleAssignedDns = Set.of();
    /**
     * Maps each lowercased default-manager DN to that manager row's id; backs defaultManager and
     * getDefaultManagerId.
     */
    private Map<String, Long> defaultManagerIdByDn = Map.of();

    // ── Users tab ───────────────────────────────────────────────────────────

    @Getter @Setter private String userQuery;
    /**
     * Holds at most 50 rows and is replaced with an empty list at the start of every search.
     */
    @Getter private List<UserRow> userResults = List.of();

    // ── Groups tab ──────────────────────────────────────────────────────────

    @Getter private TreeNode<GroupData> groupTreeRoot;
    /**
     * The loaded flag and timestamp are only set after a successful load, so a failed load leaves
     * the previous tree and timestamp in place.
     */
    @Getter private boolean groupTreeLoaded;
    @Getter private int groupCount;
    @Getter private LocalDateTime groupTreeLoadedAt;
    /**
     * Lowercased DNs of all groups from the last loadGroupTree. Both tree building and
     * resolveGroupMembers use it to tell subgroup members from user members; it is empty until the
     * first load.
     */
    private Set<String> allGroupDnsLower = Set.of();

    // ── Departments tab ─────────────────────────────────────────────────────

    @Getter private TreeNode<DepartmentData> deptTreeRoot;
    @Getter private boolean deptTreeLoaded;
    @Getter private int deptCount;
    @Getter private LocalDateTime deptTreeLoadedAt;

    // ── Fold caches ─────────────────────────────────────────────────────────

    @Getter private final Map<String, List<GroupMemberEntry>> groupMembersByDn = new HashMap<>();
    @Getter private final Map<String, List<GroupMemberEntry>> groupManagersByDn = new HashMap<>();

    /** Both keyed by department DN. */
    @Getter private final Map<String, List<GroupMemberEntry>> deptMembersByDn = new HashMap<>();
    @Getter private final Map<String, List<GroupMemberEntry>> deptManagersByDn = new HashMap<>();

    /**
     * A DN sits in one of these sets while its fold is open; the toggle methods flip that
     * membership.
     */
    @Getter private final Set<String> expandedGroupMembers = new HashSet<>();
    @Getter private final Set<String> expandedGroupManagers = new HashSet<>();
    @Getter private final Set<String> expandedDeptMembers = new HashSet<>();
    @Getter private final Set<String> expandedDeptManagers = new HashSet<>();

    // ── Resolves-to dialog ──────────────────────────────────────────────────

    @Getter private List<UserRow> resolvesToUsers = List.of();
    @Getter private TreeNode<DepartmentData> resolvesToDeptTree;
    @Getter private TreeNode<GroupData> resolvesToGroupTree;

    // ── Lifecycle ────────────────────────────────────────────────────────────

    @PostConstruct
    public void init() {
        // Built once per view. Role definitions come from the injected hierarchy and are not
        // re-read afterwards.
        roleOrganigram = buildOrganigram();
    }

    public void onTabChange(TabChangeEvent<?> event) {
        // Tabs are identified by their visible title, so a retitled tab no longer triggers its
        // automatic load; any other tab does nothing here.
        String id = event.getTab().getTitle();
        if ("Groups".equals(id)) {
            autoLoadIfExpired(groupTreeLoaded, groupTreeLoadedAt, this::loadGroupTree);
        } else if ("Departments".equals(id)) {
            autoLoadIfExpired(deptTreeLoaded, deptTreeLoadedAt, this::loadDeptTree);
        }
    }

    private void autoLoadIfExpired(boolean loaded, LocalDateTime loadedAt,
            Runnable loader) {
        // Loads when the tree was never loaded, has no timestamp, or was loaded more than
        // TREE_TTL_MINUTES ago. The flag and time arrive by value, so the loader itself must
        // update the fields, as loadGroupTree and loadDeptTree do on success.
        if (!loaded || loadedAt == null
                || loadedAt.isBefore(LocalDateTime.now().minusMinutes(TREE_TTL_MINUTES))) {
            loader.run();
        }
    }

    // ── Roles organigram events ──────────────────────────────────────────────

    public void setSelectedNode(OrganigramNode selectedNode) {
        this.selectedNode = selectedNode;
    }

    public RoleNode getSelectedRole() {
        // Null when nothing is selected.
        return selectedNode != null ? (RoleNode) selectedNode.getData() : null;
    }

    public void onNodeSelect() {
        RoleNode data = getSelectedRole();
        // The synthetic parent, built when the hierarchy has several root roles, stands for no
        // real role. Choosing it clears the panels just like an empty selection.
        if (data == null || data.isSynthetic()) {
            selectedRoleName = null;
            clearSelectedRole();
            return;
        }
        selectedRoleName = data.getRoleName();
        loadSelectedRole();
    }

    private void clearSelectedRole() {
        selectedRoleUsers = List.of();
        selectedRoleGroups = List.of();
        selectedRoleDepts = List.of();
        selectedRoleManagers = List.of();
        selectedRoleAssignedDns = Set.of();
        defaultManagerIdByDn = Map.of();
    }

    private void loadSelectedRole() {
        // Every caller that changes assignments calls this to refresh. With no role name it resets
        // all tables and lookups instead of querying.
        if (selectedRoleName == null) {
            clearSelectedRole();
            return;
        }

        // One query returns the role's active, unrevoked assignments; the three streams below
        // split it by grant type.
        List<RoleAssignmentEntity> assignments =
                assignmentRepo.findByRoleNameAndRevokedAtIsNull(selectedRoleName);

        // Each row costs one LDAP lookup for its display name. When the DN no longer resolves, the
        // raw DN is shown instead, so stale assignments stay visible and revocable.
        selectedRoleUsers =
                assignments.stream()
                        .filter(a -> a.getGrantedToType() == GrantType.USER)
                        .map(
                                a ->
                                        new RoleAssignmentRow(
                                                a.getId(),
                                                ldapProvider
                                                        .getUser(a.getGrantedToDn())
                                                        .map(AuthS4JUser::getEffectiveDisplayName)
                                                        .orElse(a.getGrantedToDn()),
                                                a.getGrantedToDn(),
                                                formatDate(a.getGrantedAt())))
                        .toList();

        selectedRoleGroups =
                assignments.stream()
                        .filter(a -> a.getGrantedToType() == GrantType.GROUP)
                        .map(
                                a ->
                                        new RoleAssignmentRow(
                                                a.getId(),
                                                ldapProvider
                                                        .getGroup(a.getGrantedToDn())
                                                        .map(Identification::getName)
                                                        .orElse(a.getGrantedToDn()),
                                                a.getGrantedToDn(),
                                                formatDate(a.getGrantedAt())))
                        .toList();

        selectedRoleDepts =
                assignments.stream()
                        .filter(a -> a.getGrantedToType() == GrantType.DEPARTMENT)
                        .map(
                                a ->
                                        new RoleAssignmentRow(
                                                a.getId(),
                                                ldapProvider
                                                        .getDepartment(a.getGrantedToDn())
                                                        .map(Identification::getName)
                                                        .orElse(a.getGrantedToDn()),
                                                a.getGrantedToDn(),
                                                formatDate(a.getGrantedAt())))
                        .toList();

        // Default managers come from their own repository, not the assignment list. They are
        // therefore not counted in selectedRoleAssignedDns, and revokeAssignment's admin guard
        // does not apply to them.
        selectedRoleManagers =
                defaultManagerRepo.findByRoleName(selectedRoleName).stream()
                        .map(
                                m ->
                                        new RoleAssignmentRow(
                                                m.getId(),
                                                ldapProvider
                                                        .getUser(m.getUserDn())
                                                        .map(AuthS4JUser::getEffectiveDisplayName)
                                                        .orElse(m.getUserDn()),
                                                m.getUserDn(),
                                                formatDate(m.getAssignedAt())))
                        .toList();

        // Collected across all three grant types, so user, group and department DNs all register
        // here.
        selectedRoleAssignedDns =
                assignments.stream()
                        .map(a -> a.getGrantedToDn().toLowerCase())
                        .collect(Collectors.toSet());

        // Two default-manager rows for this role whose DNs differ only in case share one key; the
        // first row's id is kept.
        defaultManagerIdByDn =
                selectedRoleManagers.stream()
                        .collect(
                                Collectors.toMap(
                                        m -> m.dn().toLowerCase(), RoleAssignmentRow::id, (a, b) -> a));
    }

    // ── Row-level helpers ───────────────────────────────────────────────────

    public boolean assignedToSelectedRole(String dn) {
        // Null-safe. The set is lowercased, so 'CN=A1,OU=Staff' matches an assignment stored as
        // 'cn=a1,ou=staff'.
        return dn != null && selectedRoleAssignedDns.contains(dn.toLowerCase());
    }

    public boolean defaultManager(String dn) {
        return dn != null && defaultManagerIdByDn.containsKey(dn.toLowerCase());
    }

    public long getDefaultManagerId(String dn) {
        Long id = dn != null ? defaultManagerIdByDn.get(dn.toLowerCase()) : null;
        // A null DN or a DN that is not a default manager gives -1, since a primitive long cannot
        // carry null.
        return id != null ? id : -1L;
    }

    // ── Revoke / defaults actions ────────────────────────────────────────────

    public void revokeAssignment(long assignmentId) {
        try {
            // The guard applies only to roles flagged as role-management admin; revoking from any
            // other role may leave it empty.
            if (isAdminRole(selectedRoleName)
                    && wouldLeaveAdminEmpty(assignmentId)) {
                FacesMessages.warn(
                        "Cannot remove this assignment — it would leave the admin role with no active users.");
                return;
            }
            // Reached only when the guard passes. Any exception from the service or from the
            // guard's LDAP calls is logged and shown rather than propagated, and the tables are
            // then left as they were.
            requestService.revokeAssignment(assignmentId);
            FacesMessages.info("Assignment revoked.");
            loadSelectedRole();
        } catch (Exception e) {
            log.error("Failed to revoke assignment {}", assignmentId, e);
            FacesMessages.error("Revoke failed: " + e.getMessage());
        }
    }

    private boolean isAdminRole(String roleName) {
        // Compared case-insensitively against every role flagged isRoleManagementAdmin, so more
        // than one role can count as admin.
        if (roleName == null) return false;
        return Arrays.stream(roleHierarchy.getRoles())
                .filter(EnumRole::isRoleManagementAdmin)
                .anyMatch(r -> r.getName().equalsIgnoreCase(roleName));
    }

    /**
     * Returns true if revoking the given assignment would leave no active user holding the admin role.
     * Checks both direct USER assignments and USER members of GROUP/DEPARTMENT assignments (via LDAP).
     */
    private boolean wouldLeaveAdminEmpty(long excludeAssignmentId) {
        // Re-queries the repository instead of using the loaded tables, so assignments added since
        // the last refresh are counted. The assignment being revoked is dropped by id.
        List<RoleAssignmentEntity> remaining =
                assignmentRepo.findByRoleNameAndRevokedAtIsNull(selectedRoleName).stream()
                        .filter(a -> a.getId() != excludeAssignmentId)
                        .toList();

        // No other active assignment at all means the role would be left empty.
        if (remaining.isEmpty()) return true;

        for (RoleAssignmentEntity a : remaining) {
            // Each kind counts differently. A USER counts only if LDAP finds the account and it is
            // enabled. A GROUP counts if LDAP returns any user for it, enabled or not. A
            // DEPARTMENT counts only if it resolves and has at least one user. The loop stops at
            // the first assignment that counts.
            boolean hasUser = switch (a.getGrantedToType()) {
                case USER ->
                        ldapProvider
                                .getUser(a.getGrantedToDn())
                                .map(AuthS4JUser::isAccountEnabled)
                                .orElse(false);
                case GROUP ->
                        !ldapProvider
                                .getUsersByGroup(IdentGroup.getDefault(a.getGrantedToDn(), a.getGrantedToDn()))
                                .isEmpty();
                case DEPARTMENT ->
                        ldapProvider
                                .getDepartment(a.getGrantedToDn())
                                .map(d -> !ldapProvider.getUsersByDepartment(
                                        IdentDepartment.getDefault(a.getGrantedToDn(), d.getName()))
                                            .isEmpty())
                                .orElse(false);
            };
            if (hasUser) return false;
        }
        // Reached only when every remaining assignment failed its check, for example one disabled
        // user plus an empty group.
        return true;
    }

    public void removeDefaultManager(long managerId) {
        try {
            // No last-admin guard here, because default managers are not role assignments.
            requestService.removeDefaultManager(managerId);
            FacesMessages.info("Default manager removed.");
            loadSelectedRole();
        } catch (Exception e) {
            log.error("Failed to remove default manager {}", managerId, e);
            FacesMessages.error("Remove failed: " + e.getMessage());
        }
    }

    // ── Selector organigram actions ──────────────────────────────────────────

    public void addToSelectedRole(String dn, String name, String grantTypeStr) {
        // Blank names are rejected too, unlike addDefaultManager, which only checks for null.
        if (selectedRoleName == null || selectedRoleName.isBlank()) {
            FacesMessages.warn("Select a role in the organigram first.");
            return;
        }
        try {
            EnumRole role = roleHierarchy.requireByName(selectedRoleName);
            // The page passes the grant type as text. A value with no matching GrantType constant
            // throws IllegalArgumentException, which lands in the generic catch as an error rather
            // than a warning.
            GrantType type = GrantType.valueOf(grantTypeStr);
            requestService.grantAccess(role, dn, type);
            FacesMessages.info("Granted " + type + " '" + name + "' to role: " + selectedRoleName);
            loadSelectedRole();
        } catch (IllegalStateException e) {
            FacesMessages.warn(e.getMessage());
        } catch (Exception e) {
            log.error("Failed to grant '{}' to role {}", dn, selectedRoleName, e);
            FacesMessages.error("Grant failed: " + e.getMessage());
        }
    }

    // ── Users tab ────────────────────────────────────────────────────────────

    public void searchUsers() {
        userResults = List.of();
        // The trimmed query needs at least 2 characters. A shorter one leaves the results empty,
        // because they were cleared just above.
        if (userQuery == null || userQuery.trim().length() < 2) {
            FacesMessages.warn("Enter at least 2 characters to search.");
            return;
        }
        userResults =
                ldapProvider.getUsersByName(userQuery.trim()).stream()
                        .limit(50)
                        .map(this::toUserRow)
                        .toList();
    }

    private UserRow toUserRow(AuthS4JUser u) {
        String managerName = "";
        String managerEmail = "";
        // Only the first manager in the list is shown; a null or empty list gives blank manager
        // columns. Null title, email and department become empty strings.
        if (u.getManagers() != null && !u.getManagers().isEmpty()) {
            AuthS4JUser mgr = u.getManagers().get(0);
            managerName = mgr.getEffectiveDisplayName();
            managerEmail = mgr.getEmail() != null ? mgr.getEmail() : "";
        }
        String dept = u.getDepartment() != null ? u.getDepartment().getName() : "";
        return new UserRow(
                u.getUniqueId(),
                u.getEffectiveDisplayName(),
                u.getTitle() != null ? u.getTitle() : "",
                u.getEmail() != null ? u.getEmail() : "",
                dept,
                managerName,
                managerEmail,
                u.isAccountEnabled());
    }

    // ── Groups tab ───────────────────────────────────────────────────────────

    public String getGroupSearchBase() {
        // A null base from the provider is shown as an empty string.
        String base = ldapProvider.getGroupSearchBase();
        return base != null ? base : "";
    }

    /**
     * Full fetch: {@code getAllGroups()} → in-memory tree.
     * Groups referenced as sub-groups of another group are not promoted to root.
     */
    public void loadGroupTree() {
        try {
            // One fetch of every group; everything below works in memory on this list.
            List<AuthS4JGroup> allGroups = ldapProvider.getAllGroups();

            // Groups whose DN appears in another group's member list are subgroups — not roots
            allGroupDnsLower =
                    allGroups.stream()
                            .map(g -> g.getUniqueId().toLowerCase())
                            .collect(Collectors.toSet());
            // Only members whose DN is itself a fetched group count here; user members and groups
            // outside the fetched set are ignored. For example, if group A lists B as a member, B
            // is left out of the roots and appears only under A.
            Set<String> referencedAsSub =
                    allGroups.stream()
                            .flatMap(g -> g.getMembers().stream())
                            .map(m -> m.getUniqueId().toLowerCase())
                            .filter(allGroupDnsLower::contains)
                            .collect(Collectors.toSet());

            // Role names per DN, keyed by the DN exactly as stored in the assignment. The lookup
            // in buildGroupNode therefore only matches when the case agrees too.
            Map<String, List<String>> rolesByDn = buildRolesByDnMap();

            TreeNode<GroupData> root = new DefaultTreeNode<>("root", null, null);
            // Lowercase DN to group. When two groups differ only in case, the first one wins.
            Map<String, AuthS4JGroup> byDn =
                    allGroups.stream()
                            .collect(
                                    Collectors.toMap(
                                            g -> g.getUniqueId().toLowerCase(), g -> g, (a, b) -> a));

            for (AuthS4JGroup g : allGroups) {
                if (!referencedAsSub.contains(g.getUniqueId().toLowerCase())) {
                    buildGroupNode(g, root, byDn, rolesByDn);
                }
            }

            // State is replaced only after the whole tree is built, so an exception above leaves
            // the previous tree on screen.
            groupTreeRoot = root;
            groupCount = allGroups.size();
            groupTreeLoaded = true;
            groupTreeLoadedAt = LocalDateTime.now();
            // Cached fold lists and open folds refer to the old tree, so they are dropped.
            clearGroupFolds();
            FacesMessages.info("Loaded " + allGroups.size() + " group(s).");
        } catch (Exception e) {
            log.error("Failed to load group tree", e);
            FacesMessages.error("Failed to load groups: " + e.getMessage());
        }
    }

    private void buildGroupNode(
            AuthS4JGroup g,
            TreeNode<GroupData> parent,
            Map<String, AuthS4JGroup> byDn,
            Map<String, List<String>> rolesByDn) {

        // A set, so a subgroup listed twice collapses to one child.
        Set<String> subGroupDns =
                g.getMembers().stream()
                        .map(m -> m.getUniqueId().toLowerCase())
                        .filter(allGroupDnsLower::contains)
                        .collect(Collectors.toSet());

        // Members that are not fetched groups are counted as users: 5 members of which 2 are
        // groups gives 3 users and 2 subgroups.
        int userMemberCount = g.getMembers().size() - subGroupDns.size();
        int managerCount = g.getManagers() != null ? g.getManagers().size() : 0;
        List<String> assignedRoles = rolesByDn.getOrDefault(g.getUniqueId(), List.of());

        GroupData data =
                new GroupData(
                        g.getUniqueId(),
                        g.getName(),
                        g.getDescription() != null ? g.getDescription() : "",
                        userMemberCount,
                        subGroupDns.size(),
                        managerCount,
                        assignedRoles);

        TreeNode<GroupData> node = new DefaultTreeNode<>(data, parent);
        // Every node starts expanded.
        node.setExpanded(true);

        // A subgroup with several parents is built under each of them, so it can appear more than
        // once in the tree.
        for (String subDn : subGroupDns) {
            AuthS4JGroup sub = byDn.get(subDn);
            // A subgroup already on the path up from this node closes a membership cycle and is
            // not built again.
            if (sub != null && !onPath(node, subDn)) buildGroupNode(sub, node, byDn, rolesByDn);
        }
    }

    /**
     * Walks from the node up through its ancestors and stops at the root, whose data is null. The
     * node itself is checked first, so a group that lists itself is never nested under itself.
     */
    private static boolean onPath(TreeNode<GroupData> node, String dnLower) {
        for (TreeNode<GroupData> n = node; n != null && n.getData() != null; n = n.getParent()) {
            if (n.getData().dn().equalsIgnoreCase(dnLower)) return true;
        }
        return false;
    }

    // ── Group fold actions ───────────────────────────────────────────────────

    public void toggleGroupMembers(String dn) {
        // Remove succeeds only if the fold was open, which closes it. Otherwise the fold opens,
        // and the list is fetched only if it is not already cached.
        if (expandedGroupMembers.remove(dn)) return;
        expandedGroupMembers.add(dn);
        groupMembersByDn.computeIfAbsent(dn, this::resolveGroupMembers);
    }

    public void toggleGroupManagers(String dn) {
        if (expandedGroupManagers.remove(dn)) return;
        expandedGroupManagers.add(dn);
        groupManagersByDn.computeIfAbsent(dn, this::resolveGroupManagers);
    }

    private List<GroupMemberEntry> resolveGroupMembers(String dn) {
        // Re-reads the group from LDAP rather than using the tree data; a group that is not found
        // gives an empty list. Subgroups are excluded using allGroupDnsLower, and each remaining
        // member costs one user lookup.
        return ldapProvider
                .getGroup(dn)
                .map(
                        g ->
                                g.getMembers().stream()
                                        .filter(
                                                m ->
                                                        !allGroupDnsLower.contains(
                                                                m.getUniqueId().toLowerCase()))
                                        .map(m -> toMemberEntry(m.getUniqueId()))
                                        .toList())
                .orElse(List.of());
    }

    private List<GroupMemberEntry> resolveGroupManagers(String dn) {
        // Managers are resolved through resolveStubs; a missing group or manager list yields an
        // empty list.
        return ldapProvider.getGroup(dn).map(g -> resolveStubs(g.getManagers())).orElse(List.of());
    }

    // ── Departments tab ──────────────────────────────────────────────────────

    public String getDeptSearchBase() {
        String base = ldapProvider.getDepartmentSearchBase();
        return base != null ? base : "";
    }

    /**
     * Full fetch: {@code getAllDepartments()} → in-memory tree ordered by DN hierarchy.
     */
    public void loadDeptTree() {
        try {
            // One fetch of all departments. The hierarchy is derived only from the DN strings.
            List<AuthS4JDepartment> allDepts = ldapProvider.getAllDepartments();
            Map<String, AuthS4JDepartment> byDn =
                    allDepts.stream()
                            .collect(
                                    Collectors.toMap(
                                            d -> d.getUniqueId().toLowerCase(), d -> d, (a, b) -> a));
            // The key set of byDn, so every entry is lowercase.
            Set<String> allDns = byDn.keySet();

            Map<String, List<String>> childrenByParent = new HashMap<>();
            Set<String> hasParent = new HashSet<>();
            // A department becomes a child only if its parent DN is also among the fetched
            // departments. With 'ou=a,ou=b' and 'ou=b' fetched, 'ou=a,ou=b' goes under 'ou=b';
            // without 'ou=b', it would be a root.
            for (AuthS4JDepartment d : allDepts) {
                String parentDn = parentDn(d.getUniqueId());
                if (parentDn != null && allDns.contains(parentDn.toLowerCase())) {
                    childrenByParent
                            .computeIfAbsent(parentDn.toLowerCase(), k -> new ArrayList<>())
                            .add(d.getUniqueId().toLowerCase());
                    hasParent.add(d.getUniqueId().toLowerCase());
                }
            }

            Map<String, List<String>> rolesByDn = buildRolesByDnMap();

            TreeNode<DepartmentData> root = new DefaultTreeNode<>("root", null, null);
            for (AuthS4JDepartment d : allDepts) {
                // Roots are the departments that have no fetched parent.
                if (!hasParent.contains(d.getUniqueId().toLowerCase())) {
                    buildDeptNode(d, root, byDn, childrenByParent, rolesByDn);
                }
            }

            deptTreeRoot = root;
            deptCount = allDepts.size();
            deptTreeLoaded = true;
            deptTreeLoadedAt = LocalDateTime.now();
            clearDeptFolds();
            FacesMessages.info("Loaded " + allDepts.size() + " department(s).");
        } catch (Exception e) {
            log.error("Failed to load dept tree", e);
            FacesMessages.error("Failed to load departments: " + e.getMessage());
        }
    }

    private void buildDeptNode(
            AuthS4JDepartment d,
            TreeNode<DepartmentData> parent,
            Map<String, AuthS4JDepartment> byDn,
            Map<String, List<String>> childrenByParent,
            Map<String, List<String>> rolesByDn) {

        // Child DNs are lowercase because loadDeptTree stores them that way, matching byDn's keys.
        List<String> childDns = childrenByParent.getOrDefault(d.getUniqueId().toLowerCase(), List.of());
        int managerCount = d.getManagers() != null ? d.getManagers().size() : 0;
        // Exact-case lookup, as in buildGroupNode.
        List<String> assignedRoles = rolesByDn.getOrDefault(d.getUniqueId(), List.of());

        DepartmentData data =
                new DepartmentData(
                        d.getUniqueId(),
                        d.getName(),
                        d.getDescription() != null ? d.getDescription() : "",
                        childDns.size(),
                        managerCount,
                        assignedRoles);

        TreeNode<DepartmentData> node = new DefaultTreeNode<>(data, parent);
        node.setExpanded(true);

        // No cycle guard is needed. A parent DN is the text after the child's first comma, so it
        // is strictly shorter and the recursion always ends.
        for (String childDn : childDns) {
            AuthS4JDepartment child = byDn.get(childDn);
            if (child != null) buildDeptNode(child, node, byDn, childrenByParent, rolesByDn);
        }
    }

    // ── Dept fold actions ────────────────────────────────────────────────────

    public void toggleDeptMembers(String dn, String name) {
        // The cache is keyed by DN but filled using the name the page passes, so the first name
        // supplied for a DN decides whose members are kept.
        if (expandedDeptMembers.remove(dn)) return;
        expandedDeptMembers.add(dn);
        deptMembersByDn.computeIfAbsent(dn, k -> resolveDeptMembers(name));
    }

    public void toggleDeptManagers(String dn) {
        if (expandedDeptManagers.remove(dn)) return;
        expandedDeptManagers.add(dn);
        deptManagersByDn.computeIfAbsent(dn, this::resolveDeptManagers);
    }

    private List<GroupMemberEntry> resolveDeptMembers(String deptName) {
        return ldapProvider
                .getUsersByDepartment(IdentDepartment.getDefault(deptName, deptName))
                .stream()
                .map(
                        u ->
                                new GroupMemberEntry(
                                        u.getUniqueId(),
                                        u.getEffectiveDisplayName(),
                                        u.getTitle() != null ? u.getTitle() : "",
                                        u.getEmail() != null ? u.getEmail() : ""))
                .toList();
    }

    private List<GroupMemberEntry> resolveDeptManagers(String dn) {
        // Re-reads the department by DN; a missing department yields an empty list.
        return ldapProvider
                .getDepartment(dn)
                .map(d -> resolveStubs(d.getManagers()))
                .orElse(List.of());
    }

    private static String parentDn(String dn) {
        // Drops the first RDN: 'ou=a, ou=b,dc=c' gives 'ou=b,dc=c' after trimming. A DN with no
        // comma, or with a comma in first position, gives null, which marks it as having no
        // parent.
        int comma = dn.indexOf(',');
        return comma > 0 ? dn.substring(comma + 1).trim() : null;
    }

    // ── Default managers ─────────────────────────────────────────────────────

    public void addDefaultManager(String userDn, String name) {
        // Only a null role name is rejected here; the role must also carry an admin or child-admin
        // flag below.
        if (selectedRoleName == null) {
            FacesMessages.warn("Select a role first.");
            return;
        }
        try {
            EnumRole role = roleHierarchy.requireByName(selectedRoleName);
            // Roles with neither admin flag cannot carry default managers.
            if (!role.isRoleManagementAdmin() && !role.isChildRoleManagementAdmin()) {
                FacesMessages.warn(
                        "Default managers can only be set on admin or child-admin roles.");
                return;
            }
            requestService.addDefaultManager(role, userDn);
            FacesMessages.info(
                    "'" + name + "' set as default manager for " + selectedRoleName);
            loadSelectedRole();
        } catch (IllegalStateException e) {
            FacesMessages.warn(e.getMessage());
        } catch (Exception e) {
            log.error("Failed to add default manager for role {}", selectedRoleName, e);
            FacesMessages.error("Failed to add default manager: " + e.getMessage());
        }
    }

    // ── Resolves-to dialog ───────────────────────────────────────────────────

    /**
     * Recursively resolves all directly assigned USER, GROUP, and DEPARTMENT
     * access to a flat user list, nested group tree, and nested dept tree.
     */
    public void openResolvesToDialog() {
        // With no role selected this returns silently and the dialog is not shown.
        if (selectedRoleName == null) return;

        // Fetches all groups and departments fresh, independent of the tab trees, so this works
        // before those tabs are ever opened.
        List<AuthS4JGroup> allGroups = ldapProvider.getAllGroups();
        Map<String, AuthS4JGroup> groupsByDn =
                allGroups.stream()
                        .collect(
                                Collectors.toMap(
                                        g -> g.getUniqueId().toLowerCase(), g -> g, (a, b) -> a));
        Set<String> allGroupDnsLc = groupsByDn.keySet();

        List<AuthS4JDepartment> allDepts = ldapProvider.getAllDepartments();
        Map<String, AuthS4JDepartment> deptsByDn =
                allDepts.stream()
                        .collect(
                                Collectors.toMap(
                                        d -> d.getUniqueId().toLowerCase(), d -> d, (a, b) -> a));
        // Unlike loadDeptTree's map, child DNs here keep their original case; collectResolvesDept
        // lowercases them for lookup.
        Map<String, List<String>> deptChildrenByParent = buildDeptChildrenMap(allDepts, deptsByDn.keySet());

        // Linked map: direct users first, then users from groups/depts
        Map<String, UserRow> resolvedMap = new LinkedHashMap<>();

        // Seed with directly assigned users; fall back to the already-loaded row data
        for (RoleAssignmentRow row : selectedRoleUsers) {
            // Users are keyed by lowercase DN, so the same person reached later through a group or
            // department is not added twice. An LDAP miss keeps the name from the table and marks
            // the row enabled.
            String dnLc = row.dn().toLowerCase();
            if (!resolvedMap.containsKey(dnLc)) {
                resolvedMap.put(
                        dnLc,
                        ldapProvider.getUser(row.dn()).map(this::toUserRow)
                                .orElse(new UserRow(row.dn(), row.name(), "", "", "", "", "", true)));
            }
        }

        // Build nested group tree
        TreeNode<GroupData> groupRoot = new DefaultTreeNode<>("root", null, null);
        // Each assigned group gets a fresh visited set. A group reachable from two assigned groups
        // therefore appears in both subtrees, while its users are still added to resolvedMap only
        // once.
        for (RoleAssignmentRow row : selectedRoleGroups) {
            collectResolvesGroup(row.dn(), groupsByDn, allGroupDnsLc, groupRoot, resolvedMap, new HashSet<>());
        }
        resolvesToGroupTree = groupRoot;

        // Build nested dept tree
        TreeNode<DepartmentData> deptRoot = new DefaultTreeNode<>("root", null, null);
        for (RoleAssignmentRow row : selectedRoleDepts) {
            // Child departments are nested by DN suffix, as in loadDeptTree.
            collectResolvesDept(row.dn(), deptsByDn, deptChildrenByParent, deptRoot, resolvedMap);
        }
        resolvesToDeptTree = deptRoot;

        // Order is direct users, then group members, then department members, each in discovery
        // order.
        resolvesToUsers = new ArrayList<>(resolvedMap.values());
        // Opens the client-side dialog through its widget variable, so the page must define a
        // widget with that name.
        PrimeFaces.current().executeScript("PF('resolvesToDlgWidget').show()");
    }

    /**
     * Recursively builds the group nested tree for the resolves-to dialog.
     * Subgroups become nested tree nodes; user member DNs collected into {@code resolvedMap}.
     */
    private void collectResolvesGroup(
            String groupDn,
            Map<String, AuthS4JGroup> groupsByDn,
            Set<String> allGroupDnsLc,
            TreeNode<GroupData> parent,
            Map<String, UserRow> resolvedMap,
            Set<String> visited) {

        String dnLc = groupDn.toLowerCase();
        // Checks against every group already visited in this walk, not only ancestors. A group
        // reachable along two paths under the same assigned group is shown once, under the first
        // path.
        if (!visited.add(dnLc)) return; // cycle guard

        AuthS4JGroup group = groupsByDn.get(dnLc);
        // A DN missing from the fetched groups still gets a node, labelled with its DN, with no
        // counts, members or children.
        List<String> subGroupDns =
                group != null
                        ? group.getMembers().stream()
                                .filter(m -> allGroupDnsLc.contains(m.getUniqueId().toLowerCase()))
                                .map(m -> m.getUniqueId()).toList()
                        : List.of();
        int userMemberCount =
                group != null ? group.getMembers().size() - subGroupDns.size() : 0;

        // Manager count and roles stay 0 and empty, since the dialog shows membership only.
        GroupData data =
                new GroupData(
                        groupDn,
                        group != null ? group.getName() : groupDn,
                        group != null && group.getDescription() != null
                                ? group.getDescription() : "",
                        userMemberCount,
                        subGroupDns.size(),
                        0,
                        List.of());

        TreeNode<GroupData> node = new DefaultTreeNode<>(data, parent);
        node.setExpanded(true);

        // Collect direct user members (non-group DNs)
        if (group != null) {
            for (IdentUser member : group.getMembers()) {
                String memberDnLc = member.getUniqueId().toLowerCase();
                // Group DNs are skipped as users, and a user already present keeps their earlier
                // row. A user not found in LDAP gets a placeholder that uses the DN as both id and
                // name and shows as enabled.
                if (!allGroupDnsLc.contains(memberDnLc) && !resolvedMap.containsKey(memberDnLc)) {
                    resolvedMap.put(
                            memberDnLc,
                            ldapProvider.getUser(member.getUniqueId()).map(this::toUserRow)
                                    .orElse(new UserRow(member.getUniqueId(), member.getUniqueId(), "", "", "", "", "", true)));
                }
            }
        }

        // Recurse into subgroups
        for (String subDn : subGroupDns) {
            collectResolvesGroup(subDn, groupsByDn, allGroupDnsLc, node, resolvedMap, visited);
        }
    }

    /**
     * Recursively builds the dept nested tree for the resolves-to dialog.
     * Subdepartments become nested tree nodes; user members collected into {@code resolvedMap}.
     */
    private void collectResolvesDept(
            String deptDn,
            Map<String, AuthS4JDepartment> deptsByDn,
            Map<String, List<String>> childrenByParent,
            TreeNode<DepartmentData> parent,
            Map<String, UserRow> resolvedMap) {

        String dnLc = deptDn.toLowerCase();
        // No visited set is used: children come from DN suffixes, so the walk cannot loop. An
        // unknown DN still gets a node labelled with its DN but adds no users.
        AuthS4JDepartment dept = deptsByDn.get(dnLc);
        List<String> childDns = childrenByParent.getOrDefault(dnLc, List.of());

        DepartmentData data =
                new DepartmentData(
                        deptDn,
                        dept != null ? dept.getName() : deptDn,
                        dept != null && dept.getDescription() != null
                                ? dept.getDescription() : "",
                        childDns.size(),
                        0,
                        List.of());

        TreeNode<DepartmentData> node = new DefaultTreeNode<>(data, parent);
        node.setExpanded(true);

        // Collect user members
        if (dept != null) {
            // putIfAbsent keeps a user's first row, so a direct assignment or group membership
            // found earlier wins over this department row.
            ldapProvider
                    .getUsersByDepartment(IdentDepartment.getDefault(deptDn, dept.getName()))
                    .forEach(u -> resolvedMap.putIfAbsent(
                            u.getUniqueId().toLowerCase(), toUserRow(u)));
        }

        // Recurse into children
        for (String childDn : childDns) {
            collectResolvesDept(childDn, deptsByDn, childrenByParent, node, resolvedMap);
        }
    }

    /** Builds child DN map: parent-DN-lc → list of direct child dept DNs. */
    private Map<String, List<String>> buildDeptChildrenMap(
            List<AuthS4JDepartment> allDepts, Set<String> allDnsLc) {
        Map<String, List<String>> result = new HashMap<>();
        for (AuthS4JDepartment d : allDepts) {
            String parentDnStr = parentDn(d.getUniqueId());
            // A department whose parent is not among the fetched departments is not recorded as
            // anyone's child.
            if (parentDnStr != null && allDnsLc.contains(parentDnStr.toLowerCase())) {
                result.computeIfAbsent(parentDnStr.toLowerCase(), k -> new ArrayList<>())
                        .add(d.getUniqueId());
            }
        }
        return result;
    }

    // ── Organigram construction ──────────────────────────────────────────────

    private OrganigramNode buildOrganigram() {
        // Roots are the roles flagged isRootRole.
        List<EnumRole> roots =
                Arrays.stream(roleHierarchy.getRoles()).filter(EnumRole::isRootRole).toList();
        // Exactly one root becomes the organigram root itself. Zero or several roots hang under a
        // synthetic node, which has no children when there are none.
        if (roots.size() == 1) return buildNode(roots.get(0), null);

        OrganigramNode synthetic = new DefaultOrganigramNode("normal", RoleNode.synthetic(), null);
        // The synthetic node cannot be selected, and onNodeSelect ignores it even if it is.
        synthetic.setSelectable(false);
        synthetic.setCollapsible(false);
        for (EnumRole root : roots) buildNode(root, synthetic);
        return synthetic;
    }

    private OrganigramNode buildNode(EnumRole role, OrganigramNode parent) {
        RoleNode data =
                RoleNode.neutral(
                        role.getName(),
                        role.getDescription(),
                        RoleType.getBaseType(role).getTitle());
        OrganigramNode node = new DefaultOrganigramNode(data.getType(), data, parent);
        // Role nodes are selectable but fixed in place: no collapsing, dragging or dropping.
        node.setSelectable(true);
        node.setCollapsible(false);
        node.setDroppable(false);
        node.setDraggable(false);
        // Children follow the order returned by getChildRoles.
        for (EnumRole child : role.getChildRoles()) buildNode(child, node);
        return node;
    }

    // ── Shared helpers ───────────────────────────────────────────────────────

    private List<GroupMemberEntry> resolveStubs(List<IdentUser> stubs) {
        // A null or empty stub list gives an empty list; each stub costs one user lookup.
        if (stubs == null || stubs.isEmpty()) return List.of();
        return stubs.stream().map(s -> toMemberEntry(s.getUniqueId())).toList();
    }

    private GroupMemberEntry toMemberEntry(String dn) {
        // A DN that LDAP does not resolve still yields an entry, with the DN as its name and a
        // blank title and email.
        return ldapProvider
                .getUser(dn)
                .map(
                        u ->
                                new GroupMemberEntry(
                                        dn,
                                        u.getEffectiveDisplayName(),
                                        u.getTitle() != null ? u.getTitle() : "",
                                        u.getEmail() != null ? u.getEmail() : ""))
                .orElse(new GroupMemberEntry(dn, dn, "", ""));
    }

    /** Returns a map of grantedToDn → list of role names from active assignments. */
    private Map<String, List<String>> buildRolesByDnMap() {
        // Holds one entry per active assignment, so a role name repeats for a DN with duplicate
        // assignments. Keys keep the case in which they were stored.
        return assignmentRepo.findByRevokedAtIsNull().stream()
                .collect(
                        Collectors.groupingBy(
                                RoleAssignmentEntity::getGrantedToDn,
                                Collectors.mapping(RoleAssignmentEntity::getRoleName, Collectors.toList())));
    }

    /**
     * Called after each successful group reload so no fold shows members from the previous tree.
     */
    private void clearGroupFolds() {
        groupMembersByDn.clear();
        groupManagersByDn.clear();
        expandedGroupMembers.clear();
        expandedGroupManagers.clear();
    }

    private void clearDeptFolds() {
        deptMembersByDn.clear();
        deptManagersByDn.clear();
        expandedDeptMembers.clear();
        expandedDeptManagers.clear();
    }

    private static String formatDate(LocalDateTime dt) {
        // Keeps the ISO local date and drops the time of day; null gives an empty cell.
        return dt != null ? dt.toLocalDate().toString() : "";
    }
}
