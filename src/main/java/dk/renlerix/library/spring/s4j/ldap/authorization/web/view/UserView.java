/*
 * Serves a view-scoped JSF page that shows the signed-in user's roles as a PrimeFaces organigram
 * and lets the user request, relinquish or self-grant a role. init resolves the user's DN once,
 * loads the user and department from LDAP, and builds the tree. Every later action and the
 * attribute dialog reuse that DN, so init must run first. Each tree node merges checks from
 * authService with the user's unrevoked assignments and open requests read straight from the
 * repositories. All three role actions run through submitRoleAction, which reports the outcome as
 * a faces message and rebuilds the tree only on success.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.web.view;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleAccessRequestEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleAssignmentEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.GrantType;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.RequestStatus;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.RoleAccessRequestRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.RoleAssignmentRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.data.AuthS4JDepartment;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.data.AuthS4JUser;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.data.RoleType;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.EnumRole;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.RoleHierarchy;
import dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap.LdapProvider;
import dk.renlerix.library.spring.s4j.ldap.authorization.service.AuthorizationService;
import dk.renlerix.library.spring.s4j.ldap.authorization.service.RoleAccessRequestService;
import dk.renlerix.library.spring.s4j.ldap.authorization.web.model.LdapAttrEntry;
import dk.renlerix.library.spring.s4j.ldap.authorization.web.model.RoleNode;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.primefaces.PrimeFaces;
import org.primefaces.model.DefaultOrganigramNode;
import org.primefaces.model.OrganigramNode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Named("userView")
@ViewScoped
@Slf4j
public class UserView implements Serializable {

    private static final long serialVersionUID = 1L;

    @Autowired private AuthorizationService         authService;
    @Autowired private RoleAccessRequestService     requestService;
    @Autowired private RoleHierarchy                roleHierarchy;
    @Autowired private LdapProvider                 ldapProvider;
    @Autowired private RoleAssignmentRepository     assignmentRepo;
    @Autowired private RoleAccessRequestRepository  requestRepo;

    @Getter private AuthS4JUser       currentUser;
    @Getter private AuthS4JDepartment currentUserDepartment;

    @Getter private OrganigramNode roleOrganigram;
    @Getter @Setter private OrganigramNode selectedNode;
    /**
     * Set only when init throws, and in that case roleOrganigram is left null.
     */
    @Getter private boolean ldapError;
    /**
     * Starts as an empty list so the attribute table can render before openLdapAttributesDialog
     * fills it.
     */
    @Getter private List<LdapAttrEntry> ldapAttributeEntries = List.of();

    /**
     * Resolved in init and reused by buildOrganigram and openLdapAttributesDialog; it stays null
     * if resolution itself failed.
     */
    private String userDn;

    /**
     * Returns null when nothing is selected, which is also the state right after refreshRoles
     * rebuilds the tree.
     */
    public RoleNode getSelectedRole() {
        return selectedNode != null ? (RoleNode) selectedNode.getData() : null;
    }

    /**
     * Does nothing; the selection already reaches selectedNode through its setter.
     */
    public void onNodeSelect() {}

    @PostConstruct
    public void init() {
        // Any failure in the lookups or in building the tree is caught here, so the page still
        // renders and shows the error flag instead of failing bean creation.
        try {
            userDn = authService.resolveCurrentUserDn();
            currentUser = ldapProvider.getUser(userDn).orElse(null);
            // The department is fetched again by name, so currentUserDepartment is null when the
            // user has no department or when that second lookup finds nothing.
            if (currentUser != null && currentUser.getDepartment() != null) {
                currentUserDepartment = ldapProvider
                        .getDepartmentByName(currentUser.getDepartment().getName())
                        .orElse(null);
            }
            roleOrganigram = buildOrganigram();
        } catch (Exception e) {
            log.error("Failed to load user view", e);
            ldapError = true;
            roleOrganigram = null;
        }
    }

    public void requestAccess(String roleName) {
        submitRoleAction(roleName, role -> requestService.requestAccess(role),
                "Access request submitted for role: " + roleName,
                "Failed to request access for role {}", "Failed to submit request: ");
    }

    public void relinquishAccess(String roleName) {
        submitRoleAction(roleName, role -> requestService.requestRevoke(role),
                "Relinquishment request submitted for role: " + roleName,
                "Failed to relinquish access for role {}", "Failed to submit relinquishment: ");
    }

    public void grantSelf(String roleName) {
        submitRoleAction(roleName, role -> requestService.selfGrant(role),
                "Direct access granted to role: " + roleName,
                "Failed to self-grant role {}", "Failed to grant access: ");
    }

    /**
     * Resolves the role by name, runs the action, then shows successMsg and rebuilds the tree. An
     * IllegalStateException is shown as a warning with its own message and is not logged. Any
     * other exception is logged and shown as an error made of errorPrefix plus the exception's
     * message. A failing refreshRoles never reaches these catches, because refreshRoles handles
     * its own errors.
     */
    private void submitRoleAction(String roleName,
                                  Consumer<EnumRole> action,
                                  String successMsg, String logMsg, String errorPrefix) {
        try {
            action.accept(roleHierarchy.requireByName(roleName));
            FacesMessages.info(successMsg);
            refreshRoles();
        } catch (IllegalStateException e) {
            FacesMessages.warn(e.getMessage());
        } catch (Exception e) {
            // The single {} in logMsg takes roleName, and SLF4J treats the trailing exception as
            // the throwable and logs its stack trace.
            log.error(logMsg, roleName, e);
            FacesMessages.error(errorPrefix + e.getMessage());
        }
    }

    private OrganigramNode buildOrganigram() {
        // Maps role name to assignment id, counting only unrevoked assignments of grant type USER
        // for this DN. The merge function keeps the first id, so duplicate role names do not make
        // toMap throw.
        Map<String, Long> directUserAssignments = assignmentRepo.findByGrantedToDnAndRevokedAtIsNull(userDn).stream()
                .filter(a -> a.getGrantedToType() == GrantType.USER)
                .collect(Collectors.toMap(RoleAssignmentEntity::getRoleName, RoleAssignmentEntity::getId, (a, b) -> a));
        // Holds the names of roles that have a request whose status is in ACTIVE_STATUSES; this
        // set blocks self-grant.
        Set<String> pendingRoleNames = requestRepo.findByRequestedByUserDn(userDn).stream()
                .filter(r -> RequestStatus.ACTIVE_STATUSES.contains(r.getStatus()))
                .map(RoleAccessRequestEntity::getRoleName)
                .collect(Collectors.toSet());

        List<EnumRole> roots = Arrays.stream(roleHierarchy.getRoles())
                .filter(EnumRole::isRootRole)
                .toList();

        // With exactly one root role, that root becomes the top of the tree. With zero roots or
        // with several, a synthetic top node is used, and with zero roots it has no children.
        if (roots.size() == 1) {
            return buildNode(roots.get(0), null, directUserAssignments, pendingRoleNames);
        }

        // The synthetic top is neither selectable nor collapsible, so users cannot pick it or hide
        // the real roots under it.
        OrganigramNode synthetic = new DefaultOrganigramNode("normal-none", RoleNode.synthetic(), null);
        synthetic.setSelectable(false);
        synthetic.setCollapsible(false);
        for (EnumRole root : roots) {
            buildNode(root, synthetic, directUserAssignments, pendingRoleNames);
        }
        return synthetic;
    }

    /**
     * Builds the tree depth-first. Passing the parent into DefaultOrganigramNode attaches the new
     * node to that parent, so only the top-level call uses the return value.
     */
    private OrganigramNode buildNode(EnumRole role, OrganigramNode parent,
                                     Map<String, Long> directUserAssignments,
                                     Set<String> pendingRoleNames) {

        RoleNode data = toRoleNode(role, directUserAssignments, pendingRoleNames);

        OrganigramNode node = new DefaultOrganigramNode(data.getType(), data, parent);
        node.setSelectable(true);
        node.setCollapsible(false);
        node.setDroppable(false);
        node.setDraggable(false);
        for (EnumRole child : role.getChildRoles()) {
            buildNode(child, node, directUserAssignments, pendingRoleNames);
        }
        return node;
    }

    private RoleNode toRoleNode(EnumRole role, Map<String, Long> directUserAssignments,
                                Set<String> pendingRoleNames) {
        boolean holdsExplicitly  = authService.hasExplicitRole(role);
        boolean holdsEffectively = authService.hasRole(role);
        boolean holdsDirectlyAsUser = directUserAssignments.containsKey(role.getName());
        boolean hasPending       = pendingRoleNames.contains(role.getName());

        // An explicit role wins over effective membership: explicit and effective gives DIRECT,
        // effective only gives INHERITED, and neither gives NONE.
        String membership = holdsExplicitly ? RoleNode.DIRECT
                          : holdsEffectively ? RoleNode.INHERITED
                          : RoleNode.NONE;

        String type = RoleType.getTypeTitle(holdsEffectively, RoleType.getBaseType(role));

        // Self-grant is offered only when no USER-type assignment exists, no request is active and
        // the user can manage the role. For example, a manager who holds the role only through a
        // non-USER grant can still self-grant it.
        boolean canSelfGrant = !holdsDirectlyAsUser && !hasPending && authService.canManageRole(role);

        // The assignment id is null when no USER-type assignment exists, because Map.get finds no
        // key.
        return new RoleNode(role.getName(), role.getDescription(), type, membership,
                holdsDirectlyAsUser, directUserAssignments.get(role.getName()), hasPending, canSelfGrant);
    }

    /**
     * Clears the selection because the rebuilt tree holds new node objects. If the rebuild fails,
     * the old tree and selection stay, only a warning is logged, and the action's success message
     * still stands.
     */
    private void refreshRoles() {
        try {
            roleOrganigram = buildOrganigram();
            selectedNode   = null;
        } catch (Exception e) {
            log.warn("Failed to refresh roles after action", e);
        }
    }

    /**
     * Produces one row per attribute value, sorted case-insensitively by attribute name, with
     * values kept in their list order. It yields an empty list when the provider returns no
     * attributes. The page must define a widget named ldapAttrDlgWidget for the show script to
     * work.
     */
    public void openLdapAttributesDialog() {
        this.ldapAttributeEntries = ldapProvider.getUserLdapAttributes(userDn)
                .map(attrs -> attrs.entrySet().stream()
                        .sorted(Map.Entry.comparingByKey(String.CASE_INSENSITIVE_ORDER))
                        .flatMap(e -> e.getValue().stream()
                                .map(v -> new LdapAttrEntry(e.getKey(), v)))
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());
        PrimeFaces.current().executeScript("PF('ldapAttrDlgWidget').show()");
    }
}
