/*
 * Runs the life cycle of role access: users ask for a role or ask to give one up, child-admins
 * approve, deny or confirm those requests, and admins grant, revoke and maintain default role
 * managers directly. A new request is routed by looking up the role's default managers; if there
 * are none, it falls back to holders of the admin role. Changes are written to the assignment and
 * audit-event repositories, and most are also published as application events. Before any revoke
 * or managed change, the caller's management scope is checked, and for admin roles a guard keeps
 * at least one enabled user. Requester and revocation emails are registered to run only after the
 * surrounding transaction commits.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.service;

import dk.renlerix.library.spring.s4j.ldap.authorization.event.EmailTemplate;
import dk.renlerix.library.spring.s4j.ldap.authorization.event.RoleAccessRequestedEvent;
import dk.renlerix.library.spring.s4j.ldap.authorization.event.RoleAssignmentChangedEvent;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.DefaultRoleManagerEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleAccessRequestEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleAssignmentEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.entity.RoleEventEntity;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.GrantType;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.RequestStatus;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.RoleEventType;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.DefaultRoleManagerRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.RoleAccessRequestRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.RoleAssignmentRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.RoleEventRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.data.AuthS4JUser;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentDepartment;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentGroup;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.EnumRole;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.RoleHierarchy;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresAdmin;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresChildAdmin;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresUser;
import dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap.LdapProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * The class-level transaction matters to the email helpers: registering an after-commit
 * synchronization needs active transaction synchronization, or Spring throws
 * IllegalStateException.
 */
@Service
@Transactional
@Slf4j
public class RoleAccessRequestService {

   private final RoleAccessRequestRepository requestRepo;
   private final DefaultRoleManagerRepository defaultManagerRepo;
   private final RoleAssignmentRepository assignmentRepo;
   private final RoleEventRepository eventRepo;
   private final LdapProvider ldapProvider;
   private final AuthorizationService authorizationService;
   private final ApplicationEventPublisher eventPublisher;
   private final RoleHierarchy roleHierarchy;

   /**
    * Optional bean: when no EmailService exists this stays null, and both after-commit email
    * helpers return without registering anything.
    */
   @Autowired(required = false)
   private EmailService emailService;

   /**
    * Defaults to 10 and applies only when a role has no default managers and admins are notified
    * instead.
    */
   @Value("${renlerix.authorization.email.max-admin-fallback-recipients:10}")
   private int maxAdminFallbackRecipients;

   /**
    * Copied into every RoleAssignmentChangedEvent along with the root URL and profile below.
    */
   @Value("${spring.application.name:Application}")
   private String appName;

   @Value("${renlerix.authorization.app-root-url:/}")
   private String appRootUrl;

   /**
    * With no active profile this is an empty string.
    */
   @Value("${spring.profiles.active:}")
   private String appEnv;

   public RoleAccessRequestService(
         RoleAccessRequestRepository requestRepo,
         DefaultRoleManagerRepository defaultManagerRepo,
         RoleAssignmentRepository assignmentRepo,
         RoleEventRepository eventRepo,
         LdapProvider ldapProvider,
         AuthorizationService authorizationService,
         ApplicationEventPublisher eventPublisher,
         RoleHierarchy roleHierarchy) {
      this.requestRepo = requestRepo;
      this.defaultManagerRepo = defaultManagerRepo;
      this.assignmentRepo = assignmentRepo;
      this.eventRepo = eventRepo;
      this.ldapProvider = ldapProvider;
      this.authorizationService = authorizationService;
      this.eventPublisher = eventPublisher;
      this.roleHierarchy = roleHierarchy;
   }

   // -------------------------------------------------------------------------
   // Main flow
   // -------------------------------------------------------------------------

   @RequiresUser
   public UUID requestAccess(EnumRole role) {
      // The requester is always the current user; nobody can file a request on another user's
      // behalf.
      String userDn = authorizationService.resolveCurrentUserDn();
      String roleName = role.getName();

      // At most one request per user and role may be in any active status. This covers a pending
      // revoke too, so a grant request can't overlap it.
      if (requestRepo.hasActiveRequestForRole(userDn, roleName, RequestStatus.ACTIVE_STATUSES)) {
         throw new IllegalStateException("An active request already exists for role '" + roleName + "'");
      }

      // Routing and recipient resolution are shared with nothing else; the revoke flow repeats
      // them inline with a different request status.
      return createAndRouteToAdminOrRoleAdmin(roleName, userDn);
   }

   @RequiresChildAdmin
   public void approveRequest(UUID requestId) {
      // Either pending status is accepted, so a root admin path and a default-manager path are
      // resolved the same way once the scope check passes.
      String resolverDn = authorizationService.resolveCurrentUserDn();
      RoleAccessRequestEntity request = load(requestId);
      requireStatusOneOf(request,
            RequestStatus.PENDING_APPROVAL_ADMIN,
            RequestStatus.PENDING_APPROVAL_ROLE_ADMIN);

      EnumRole targetRole = roleHierarchy.requireByName(request.getRoleName());
      // Scope is checked against the requested role, not the request, so a child-admin can only
      // resolve requests for roles they can manage.
      requireManagementScope(targetRole);

      // The loaded entity is changed in place and not saved explicitly; persisting the new status
      // relies on it being managed inside this transaction.
      request.approve(resolverDn);

      // A requester who already holds a direct assignment keeps that one. The request is still
      // approved and the grant event still recorded.
      if (assignmentRepo.findActiveAssignment(
            request.getRoleName(), GrantType.USER, request.getRequestedByUserDn()).isEmpty()) {
         assignmentRepo.save(RoleAssignmentEntity.of(
               request.getRoleName(),
               GrantType.USER,
               request.getRequestedByUserDn(),
               resolverDn));
      }

      // The audit row names the approver as actor and the requester as subject.
      eventRepo.save(RoleEventEntity.of(
            request.getRoleName(),
            RoleEventType.ACCESS_GRANTED,
            resolverDn,
            request.getRequestedByUserDn()));

      publishAssignmentChanged(RoleAssignmentChangedEvent.Action.GRANTED,
            GrantType.USER, request.getRoleName(), request.getRequestedByUserDn(), resolverDn);

      // Deferred to commit so a rollback in the grant steps above never tells the requester they
      // were approved.
      sendRequesterEmailAfterCommit(request, EmailTemplate.TEMPLATE_ADMIN_APPROVED);
   }

   @RequiresChildAdmin
   public void denyRequest(UUID requestId, String reason) {
      String resolverDn = authorizationService.resolveCurrentUserDn();
      RoleAccessRequestEntity request = load(requestId);
      requireStatusOneOf(request,
            RequestStatus.PENDING_APPROVAL_ADMIN,
            RequestStatus.PENDING_APPROVAL_ROLE_ADMIN);

      EnumRole targetRole = roleHierarchy.requireByName(request.getRoleName());
      requireManagementScope(targetRole);

      // Denial only changes the request; no assignment, audit event or assignment-changed event is
      // written.
      request.deny(resolverDn, reason);

      // A null or blank reason reaches the template as "—".
      sendRequesterEmailAfterCommit(request, EmailTemplate.TEMPLATE_ADMIN_DENIED);
   }

   // -------------------------------------------------------------------------
   // Revoke flow
   // -------------------------------------------------------------------------

   @RequiresUser
   public UUID requestRevoke(EnumRole role) {
      String userDn = authorizationService.resolveCurrentUserDn();
      String roleName = role.getName();

      // Only a direct USER assignment counts; access inherited through a group or department can't
      // be revoked by request.
      if (assignmentRepo.findActiveAssignment(roleName, GrantType.USER, userDn).isEmpty()) {
         throw new IllegalStateException("User does not hold role '" + roleName + "' — nothing to revoke");
      }
      // Checked after the holding test, so a user without the role gets the "nothing to revoke"
      // message even if a request is active.
      if (requestRepo.hasActiveRequestForRole(userDn, roleName, RequestStatus.ACTIVE_STATUSES)) {
         throw new IllegalStateException("An active request already exists for role '" + roleName + "'");
      }

      // Saved before publishing because the published event carries the request's id.
      RoleAccessRequestEntity request = RoleAccessRequestEntity.pendingRevoke(roleName, userDn);
      requestRepo.save(request);

      // Unlike the grant flow, the status is PENDING_REVOKE whether or not managers exist; only
      // the recipient type and list depend on them.
      List<DefaultRoleManagerEntity> defaultManagers = defaultManagerRepo.findByRoleName(roleName);
      ResolvedRecipients resolved = resolveRecipients(defaultManagers);
      RoleAccessRequestedEvent.RecipientType recipientType = defaultManagers.isEmpty()
            ? RoleAccessRequestedEvent.RecipientType.ADMIN_FALLBACK
            : RoleAccessRequestedEvent.RecipientType.DEFAULT_ROLE_MANAGER;

      publishEvent(request, resolved, recipientType);

      return request.getId();
   }

   @RequiresChildAdmin
   public void confirmRevoke(UUID requestId) {
      String resolverDn = authorizationService.resolveCurrentUserDn();
      RoleAccessRequestEntity request = load(requestId);
      // Only revoke requests can be confirmed here; grant requests fail this check.
      requireStatus(request, RequestStatus.PENDING_REVOKE);

      EnumRole targetRole = roleHierarchy.requireByName(request.getRoleName());
      requireManagementScope(targetRole);
      // For admin roles this excludes the requester's USER row and throws if no enabled user would
      // remain elsewhere.
      requireAdminRoleNotEmptied(targetRole, request.getRequestedByUserDn(), GrantType.USER);

      request.confirmRevoke(resolverDn);

      // If the assignment was already revoked by other means, the request is still confirmed and
      // the revoke event still recorded.
      assignmentRepo.findActiveAssignment(
            request.getRoleName(), GrantType.USER, request.getRequestedByUserDn())
            .ifPresent(a -> {
               a.softDelete();
               assignmentRepo.save(a);
            });

      eventRepo.save(RoleEventEntity.of(
            request.getRoleName(),
            RoleEventType.ACCESS_REVOKED,
            resolverDn,
            request.getRequestedByUserDn()));

      // No email goes to the requester on confirmation; only direct revokes send one.
      publishAssignmentChanged(RoleAssignmentChangedEvent.Action.REVOKED,
            GrantType.USER, request.getRoleName(), request.getRequestedByUserDn(), resolverDn);
   }

   @RequiresChildAdmin
   public void revokeAccess(EnumRole role, String subjectDn, GrantType type) {
      String revokerDn = authorizationService.resolveCurrentUserDn();
      String roleName = role.getName();

      // Scope and the last-admin guard both run before the assignment is looked up, so a missing
      // assignment can still be reported by the guard first.
      requireManagementScope(role);
      requireAdminRoleNotEmptied(role, subjectDn, type);

      RoleAssignmentEntity assignment = assignmentRepo
            .findActiveAssignment(roleName, type, subjectDn)
            .orElseThrow(() -> new IllegalStateException(
                  "No active " + type + " assignment for '" + subjectDn + "' on role '" + roleName + "'"));
      assignment.softDelete();
      assignmentRepo.save(assignment);

      eventRepo.save(RoleEventEntity.of(roleName, RoleEventType.ACCESS_REVOKED, revokerDn, subjectDn));

      publishAssignmentChanged(RoleAssignmentChangedEvent.Action.REVOKED, type, roleName, subjectDn, revokerDn);

      // Group and department assignments have no single mailbox, so only USER revocations notify.
      if (type == GrantType.USER) {
         sendRevocationEmailAfterCommit(subjectDn, roleName);
      }
   }

   /**
    * A child-admin directly grants themselves a role without creating a request.
    */
   @RequiresChildAdmin
   @Transactional
   public void selfGrant(EnumRole role) {
      // Granter and subject are the same DN in the assignment, audit event and published event.
      String userDn = authorizationService.resolveCurrentUserDn();
      requireManagementScope(role);
      String roleName = role.getName();

      // Only a direct USER assignment blocks this; holding the role through a group does not.
      if (assignmentRepo.findActiveAssignment(roleName, GrantType.USER, userDn).isPresent()) {
         throw new IllegalStateException("You already hold a direct assignment for role '" + roleName + "'");
      }

      assignmentRepo.save(RoleAssignmentEntity.of(roleName, GrantType.USER, userDn, userDn));
      eventRepo.save(RoleEventEntity.of(roleName, RoleEventType.ACCESS_GRANTED, userDn, userDn));
      publishAssignmentChanged(RoleAssignmentChangedEvent.Action.GRANTED, GrantType.USER, roleName, userDn, userDn);
   }

   /**
    * A root-admin directly grants a role to any subject without a request or approval.
    */
   @RequiresAdmin
   @Transactional
   public void grantAccess(EnumRole role, String subjectDn, GrantType type) {
      String granterDn = authorizationService.resolveCurrentUserDn();
      String roleName = role.getName();

      // Duplicates are rejected per role, type and DN, so the same DN may hold the role both as
      // USER and as GROUP.
      if (assignmentRepo.findActiveAssignment(roleName, type, subjectDn).isPresent()) {
         throw new IllegalStateException("'" + subjectDn + "' already holds role '" + roleName + "' as " + type);
      }

      assignmentRepo.save(RoleAssignmentEntity.of(roleName, type, subjectDn, granterDn));
      eventRepo.save(RoleEventEntity.of(roleName, RoleEventType.ACCESS_GRANTED, granterDn, subjectDn));
      publishAssignmentChanged(RoleAssignmentChangedEvent.Action.GRANTED, type, roleName, subjectDn, granterDn);
   }

   @RequiresChildAdmin
   @Transactional
   public void revokeAssignment(long assignmentId) {
      String revokerDn = authorizationService.resolveCurrentUserDn();

      // An unknown id raises IllegalArgumentException, and an already-revoked one raises
      // IllegalStateException, so callers can tell the two apart.
      RoleAssignmentEntity assignment = assignmentRepo.findById(assignmentId)
            .orElseThrow(() -> new IllegalArgumentException("No assignment found with id: " + assignmentId));

      if (assignment.getRevokedAt() != null) {
         throw new IllegalStateException("Assignment " + assignmentId + " is already revoked");
      }

      EnumRole targetRole = roleHierarchy.requireByName(assignment.getRoleName());
      requireManagementScope(targetRole);
      // The id-based guard excludes exactly this row, unlike the DN-based one, which excludes by
      // DN and type.
      requireAdminRoleNotEmptied(targetRole, assignmentId);

      assignment.softDelete();
      assignmentRepo.save(assignment);

      // The subject is taken from the assignment itself, since the caller supplies only its id.
      eventRepo.save(RoleEventEntity.of(
            assignment.getRoleName(), RoleEventType.ACCESS_REVOKED, revokerDn, assignment.getGrantedToDn()));

      publishAssignmentChanged(RoleAssignmentChangedEvent.Action.REVOKED,
            assignment.getGrantedToType(), assignment.getRoleName(), assignment.getGrantedToDn(), revokerDn);

      if (assignment.getGrantedToType() == GrantType.USER) {
         sendRevocationEmailAfterCommit(assignment.getGrantedToDn(), assignment.getRoleName());
      }
   }

   // -------------------------------------------------------------------------
   // Default manager management
   // -------------------------------------------------------------------------

   @RequiresAdmin
   @Transactional
   public void addDefaultManager(EnumRole role, String userDn) {
      String actorDn = authorizationService.resolveCurrentUserDn();
      String roleName = role.getName();

      // A user may be a default manager of a role once; repeated adds fail instead of creating a
      // second row.
      if (defaultManagerRepo.existsByRoleNameAndUserDn(roleName, userDn)) {
         throw new IllegalStateException("'" + userDn + "' is already a default manager for role '" + roleName + "'");
      }

      defaultManagerRepo.save(DefaultRoleManagerEntity.of(roleName, userDn));

      eventRepo.save(RoleEventEntity.of(roleName, RoleEventType.DEFAULT_MANAGER_ADDED, actorDn, userDn));
   }

   @RequiresAdmin
   @Transactional
   public void removeDefaultManager(long managerId) {
      String actorDn = authorizationService.resolveCurrentUserDn();

      DefaultRoleManagerEntity manager = defaultManagerRepo.findById(managerId)
            .orElseThrow(() -> new IllegalArgumentException("No default manager found with id: " + managerId));

      // A hard delete, unlike assignments, which are soft-deleted; the in-memory entity still
      // supplies role and DN for the audit row below.
      defaultManagerRepo.delete(manager);

      eventRepo.save(RoleEventEntity.of(
            manager.getRoleName(), RoleEventType.DEFAULT_MANAGER_REMOVED, actorDn, manager.getUserDn()));
   }

   // -------------------------------------------------------------------------
   // Private helpers
   // -------------------------------------------------------------------------

   private UUID createAndRouteToAdminOrRoleAdmin(String roleName, String userDn) {
      // The same manager list drives both the initial status and the recipients, so routing and
      // notification always agree.
      List<DefaultRoleManagerEntity> defaultManagers = defaultManagerRepo.findByRoleName(roleName);
      RoleAccessRequestEntity request = defaultManagers.isEmpty()
            ? RoleAccessRequestEntity.pendingApprovalAdmin(roleName, userDn)
            : RoleAccessRequestEntity.pendingApprovalRoleAdmin(roleName, userDn);

      requestRepo.save(request);

      ResolvedRecipients resolved = resolveRecipients(defaultManagers);
      RoleAccessRequestedEvent.RecipientType recipientType = defaultManagers.isEmpty()
            ? RoleAccessRequestedEvent.RecipientType.ADMIN_FALLBACK
            : RoleAccessRequestedEvent.RecipientType.DEFAULT_ROLE_MANAGER;

      publishEvent(request, resolved, recipientType);

      return request.getId();
   }

   /**
    * Resolves the list of recipient DNs for the admin-fallback path, applying a cap only when
    * the fallback (root-admin fan-out) is actually triggered.
    *
    * <p>When default role-managers exist, all of them receive the notification — no cap applied.
    * When no default managers are configured, root-admins are the fallback and the resolved
    * list is capped at {@code renlerix.authorization.email.max-admin-fallback-recipients}.
    */
   private record ResolvedRecipients(List<String> dns, boolean capped) {}

   /**
    * With managers present, every manager DN is returned uncapped. Without them, each active
    * admin-role assignment is expanded through LDAP into users, whose unique ids are deduplicated.
    * For example, with 14 distinct admins and the default cap of 10, the first 10 are returned
    * with capped=true; with exactly 10, all are returned with capped=false.
    */
   private ResolvedRecipients resolveRecipients(List<DefaultRoleManagerEntity> defaultManagers) {
      if (!defaultManagers.isEmpty()) {
         return new ResolvedRecipients(
               defaultManagers.stream().map(DefaultRoleManagerEntity::getUserDn).toList(), false);
      }

      List<String> all = assignmentRepo
            .findByRoleNameAndRevokedAtIsNull(roleHierarchy.getAdminRole().getName())
            .stream()
            .flatMap(a -> ldapProvider.expandAssignmentToUsers(a.getGrantedToType(), a.getGrantedToDn()).stream())
            .map(u -> u.getUniqueId())
            .distinct()
            .toList();

      if (all.size() > maxAdminFallbackRecipients) {
         log.warn("Admin-fallback recipient list for ADMIN_FALLBACK contains {} users — capping at {} " +
               "(renlerix.authorization.email.max-admin-fallback-recipients). " +
               "Assign default managers to the role to avoid this.", all.size(), maxAdminFallbackRecipients);
         // subList keeps the stream's encounter order, so which admins are dropped depends on the
         // repository's row order and LDAP expansion order.
         return new ResolvedRecipients(all.subList(0, maxAdminFallbackRecipients), true);
      }

      return new ResolvedRecipients(all, false);
   }

   private void publishEvent(
         RoleAccessRequestEntity request,
         ResolvedRecipients resolved,
         RoleAccessRequestedEvent.RecipientType recipientType) {
      // The recipients and the capped flag go to listeners; this service sends no request
      // notification itself.
      eventPublisher.publishEvent(new RoleAccessRequestedEvent(
            this,
            request.getId(),
            request.getRequestedByUserDn(),
            request.getRoleName(),
            resolved.dns(),
            recipientType,
            resolved.capped()));
   }

   private void sendRequesterEmailAfterCommit(RoleAccessRequestEntity request, EmailTemplate template) {
      // Values are read into locals now, so the after-commit callback uses what the request held
      // at this point.
      if (emailService == null) return;
      String userDn = request.getRequestedByUserDn();
      String roleName = request.getRoleName();
      UUID requestId = request.getId();
      String reason = request.getDenialReason();
      // Approvals normally carry no reason, so they also get "—".
      String denialReason = (reason != null && !reason.isBlank()) ? reason : "—";

      // afterCommit runs only once the transaction has committed; exceptions are caught and
      // logged, so a mail failure can't surface to a caller whose change is already stored.
      TransactionSynchronizationManager.registerSynchronization(
            new TransactionSynchronization() {
         @Override
         public void afterCommit() {
            try {
               Map<String, Object> extra = new HashMap<>();
               extra.put("roleName", roleName);
               // The link points at the request page with the request id as a query parameter,
               // made absolute by the email service.
               extra.put("requestLink", emailService.urlFor(
                     "renlerix/auths4j/role-requests.xhtml?requestId=" + requestId));
               extra.put("denialReason", denialReason);
               sendUserEmail(userDn, template, extra);
            } catch (Exception e) {
               log.warn("Failed to send email notification for request {} ({}): {}",
                     requestId, template, e.getMessage());
            }
         }
      });
   }

   private void sendRevocationEmailAfterCommit(String subjectDn, String roleName) {
      if (emailService == null) return;
      TransactionSynchronizationManager.registerSynchronization(
            new TransactionSynchronization() {
         @Override
         public void afterCommit() {
            try {
               // Map.of gives an immutable map; sendUserEmail copies it into its own HashMap
               // before sending.
               sendUserEmail(subjectDn, EmailTemplate.TEMPLATE_ACCESS_REVOKED,
                     Map.of("roleName", roleName));
            } catch (Exception e) {
               log.warn("Failed to send revocation email to '{}' for role '{}': {}",
                     subjectDn, roleName, e.getMessage());
            }
         }
      });
   }

   private void sendUserEmail(String userDn, EmailTemplate template, Map<String, Object> extraValues) {
      // An unknown user, or one with a null or blank email, is skipped silently with no log line.
      AuthS4JUser user = ldapProvider.getUser(userDn).orElse(null);
      if (user == null || user.getEmail() == null || user.getEmail().isBlank()) {
         return;
      }
      Map<String, Object> values = new HashMap<>();
      values.put("userName", user.getName());
      values.put("userEmail", user.getEmail());
      values.put("appRootUrl", emailService.getAppRootUrl());
      // Extras are added last, so a key they share with the base values replaces it.
      values.putAll(extraValues);
      emailService.sendEmail(user.getEmail(), template, values);
   }

   private void publishAssignmentChanged(
         RoleAssignmentChangedEvent.Action action,
         GrantType type,
         String roleName,
         String subjectDn,
         String performedByDn) {
      // Listeners get the application name, root URL and active profile with every assignment
      // change, granted or revoked.
      eventPublisher.publishEvent(new RoleAssignmentChangedEvent(
            this, action, type, roleName, subjectDn, performedByDn, appName, appRootUrl, appEnv));
   }

   /**
    * Non-admin roles skip the guard entirely. For admin roles, every active row except the one
    * with this id is passed on.
    */
   private void requireAdminRoleNotEmptied(EnumRole role, long excludeId) {
      if (!role.isRoleManagementAdmin()) {
         return;
      }
      List<RoleAssignmentEntity> remaining = assignmentRepo
            .findByRoleNameAndRevokedAtIsNull(role.getName())
            .stream()
            .filter(a -> a.getId() != excludeId)
            .toList();
      ensureAdminRoleRetainsUsers(role.getName(), remaining);
   }

   /**
    * A row is kept unless both DN (ignoring case) and type match. For example, excluding USER
    * "cn=A" still keeps a GROUP row for "CN=a".
    */
   private void requireAdminRoleNotEmptied(EnumRole role, String excludeDn, GrantType excludeType) {
      if (!role.isRoleManagementAdmin()) {
         return;
      }
      List<RoleAssignmentEntity> remaining = assignmentRepo
            .findByRoleNameAndRevokedAtIsNull(role.getName())
            .stream()
            .filter(a -> !a.getGrantedToDn().equalsIgnoreCase(excludeDn) || a.getGrantedToType() != excludeType)
            .toList();
      ensureAdminRoleRetainsUsers(role.getName(), remaining);
   }

   /**
    * An empty remainder fails at once. Otherwise at least one remaining assignment must resolve to
    * an enabled account in LDAP.
    */
   private void ensureAdminRoleRetainsUsers(String roleName, List<RoleAssignmentEntity> remaining) {
      if (remaining.isEmpty()) {
         throw new IllegalStateException(
               "Cannot revoke: this is the last assignment for role '" + roleName
                     + "' — at least one active user is required.");
      }
      boolean hasUser = remaining.stream().anyMatch(a -> {
         // The switch expression has no default, so it names every GrantType constant; a new
         // constant would need a case here.
         return switch (a.getGrantedToType()) {
            // A user missing from the directory counts as not enabled.
            case USER -> ldapProvider.getUser(a.getGrantedToDn())
                  .map(u -> u.isAccountEnabled()).orElse(false);
            case GROUP -> ldapProvider.getUsersByGroup(
                  IdentGroup.getDefault(a.getGrantedToDn(), a.getGrantedToDn()))
                  .stream().anyMatch(AuthS4JUser::isAccountEnabled);
            // The department is looked up first for its name; an unknown department counts as
            // having no enabled users.
            case DEPARTMENT -> ldapProvider.getDepartment(a.getGrantedToDn())
                  .map(d -> ldapProvider.getUsersByDepartment(
                        IdentDepartment.getDefault(a.getGrantedToDn(), d.getName()))
                        .stream().anyMatch(AuthS4JUser::isAccountEnabled))
                  .orElse(false);
         };
      });
      if (!hasUser) {
         throw new IllegalStateException(
               "Cannot revoke: this would leave role '" + roleName
                     + "' with no active users.");
      }
   }

   /**
    * Whether the caller may manage the role is decided entirely by AuthorizationService; a refusal
    * becomes IllegalStateException.
    */
   private void requireManagementScope(EnumRole targetRole) {
      if (!authorizationService.canManageRole(targetRole)) {
         throw new IllegalStateException(
               "Insufficient scope to manage assignments for role '" + targetRole.getName() + "'");
      }
   }

   private RoleAccessRequestEntity load(UUID requestId) {
      return requestRepo.findById(requestId)
            .orElseThrow(() -> new IllegalArgumentException("No access request found with id: " + requestId));
   }

   private void requireStatus(RoleAccessRequestEntity request, RequestStatus expected) {
      // Statuses are compared by identity, which holds for enum constants.
      if (request.getStatus() != expected) {
         throw new IllegalStateException(
               "Expected status " + expected + " but was " + request.getStatus());
      }
   }

   /**
    * Called with no allowed statuses, this always throws.
    */
   private void requireStatusOneOf(RoleAccessRequestEntity request, RequestStatus... allowed) {
      for (RequestStatus s : allowed) {
         if (request.getStatus() == s) return;
      }
      throw new IllegalStateException(
            "Request " + request.getId() + " has status " + request.getStatus() + " which is not valid for this operation");
   }
}
