/*
 * Turns two kinds of application events into emails. An access request mails each recipient DN
 * carried by the event. Each DN is looked up through the LDAP provider, and the mail uses values
 * shared by every recipient plus per-recipient ones. Detected orphaned DNs are mailed to the email
 * addresses of everyone actively assigned the admin role, and that list is capped by a
 * configurable limit. The bean exists only when an EmailService bean does.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.event;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.repository.RoleAssignmentRepository;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.data.AuthS4JUser;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.RoleHierarchy;
import dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap.LdapProvider;
import dk.renlerix.library.spring.s4j.ldap.authorization.service.EmailService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Sends email notifications for access requests and orphaned-DN detection.
 * Gated on the presence of an {@link EmailService} bean so consumers that don’t
 * configure email get a clean no-op.
 */
@Component
@ConditionalOnBean(EmailService.class)
public class EmailEventListener {

	private static final Logger log = LoggerFactory.getLogger(EmailEventListener.class);

	private final EmailService emailService;
	private final LdapProvider ldapProvider;
	private final RoleHierarchy roleHierarchy;
	private final RoleAssignmentRepository assignmentRepo;

	/**
	 * Defaults to 10 when the property is unset. It is read only by collectAdminEmails. A value of
	 * 0 trims any admin list to empty, so orphan notifications are then skipped with a warning.
	 */
	@Value("${renlerix.authorization.email.max-admin-fallback-recipients:10}")
	private int maxAdminFallbackRecipients;

	public EmailEventListener(final EmailService emailService,
							  final LdapProvider ldapProvider,
							  final RoleHierarchy roleHierarchy,
							  final RoleAssignmentRepository assignmentRepo) {
		this.emailService = emailService;
		this.ldapProvider = ldapProvider;
		this.roleHierarchy = roleHierarchy;
		this.assignmentRepo = assignmentRepo;
	}

	/** Runs after the requesting transaction commits, so a rolled-back request sends no mail. */
	@TransactionalEventListener
	public void onAccessRequested(final RoleAccessRequestedEvent event) {
		// An empty recipient list ends the handler before any LDAP lookup.
		if (event.getRecipientDns().isEmpty()) {
			log.warn("No recipients resolved for request {} (role={}) — email not sent",
					event.getRequestId(), event.getRoleName());
			return;
		}

		// Looked up once for all recipients. An unknown requester becomes null, which baseValues
		// and buildManagerInfo replace with fallback text.
		final AuthS4JUser requester =
				ldapProvider.getUser(event.getRequestedByUserDn()).orElse(null);
		final String managerInfo = buildManagerInfo(requester);

		for (final String dn : event.getRecipientDns()) {
			final AuthS4JUser recipient = ldapProvider.getUser(dn).orElse(null);
			// Recipients that are unknown or have no usable email are skipped one by one; the rest
			// still get mail.
			if (recipient == null || recipient.getEmail() == null || recipient.getEmail().isBlank()) {
				log.warn("Skipping email for recipient {} — no resolvable email address", dn);
				continue;
			}
			// A new map for each recipient, because managerName differs per recipient and is put
			// into the map.
			final Map<String, Object> values = baseValues(event.getRoleName(), requester);
			values.put("managerName", recipient.getName());
			values.put("managerInfo", managerInfo);
			emailService.sendEmail(recipient.getEmail(), EmailTemplate.TEMPLATE_ACCESS_REQUESTED_ADMIN, values);
		}
	}

	/**
	 * A plain listener, so it runs when the event is published rather than after a commit, unlike
	 * onAccessRequested.
	 */
	@EventListener
	public void onOrphansDetected(final OrphanedDistinguishedNameDetectedEvent event) {
		// An empty event causes no repository or LDAP work.
		if (event.orphans().isEmpty()) {
			return;
		}
		final List<String> adminEmails = collectAdminEmails();
		if (adminEmails.isEmpty()) {
			log.warn("Orphaned DN(s) detected but no admin emails resolved — notification skipped");
			return;
		}
		// One map serves every admin, because none of these values depend on the recipient.
		final Map<String, Object> values = new HashMap<>();
		values.put("orphanCount", event.size());
		values.put("orphanList", formatOrphans(event.orphans()));
		values.put("requestLink", emailService.urlFor("renlerix/auths4j/validate.xhtml"));
		values.put("appRootUrl", emailService.getAppRootUrl());
		for (final String email : adminEmails) {
			emailService.sendEmail(email, EmailTemplate.TEMPLATE_VALIDATION_FAILURE, values);
		}
	}


	/**
	 * With a null requester, userName becomes "(unknown)" and userEmail becomes empty. An existing
	 * requester without an email also gets an empty userEmail.
	 */
	private Map<String, Object> baseValues(final String roleName, final AuthS4JUser requester) {
		final Map<String, Object> values = new HashMap<>();
		values.put("roleName", roleName);
		values.put("userName", requester != null ? requester.getName() : "(unknown)");
		values.put("userEmail", requester != null && requester.getEmail() != null ? requester.getEmail() : "");
		values.put("requestLink", emailService.urlFor("renlerix/auths4j/role-requests.xhtml"));
		values.put("appRootUrl", emailService.getAppRootUrl());
		return values;
	}

	/**
	 * Returns a dash when there is no requester or it has no managers. Otherwise it joins each
	 * manager's display name, adding the email in parentheses when it is not blank, for example
	 * "Ann (ann@x), Bob".
	 */
	private static String buildManagerInfo(final AuthS4JUser user) {
		if (user == null || !user.hasManagers()) {
			return "—";
		}
		return user.getManagers().stream()
				.map(m -> {
					String info = m.getEffectiveDisplayName();
					if (m.getEmail() != null && !m.getEmail().isBlank()) {
						info += " (" + m.getEmail() + ")";
					}
					return info;
				})
				.collect(Collectors.joining(", "));
	}

	/**
	 * Writes one line per orphan, such as "- [ROLE_ASSIGNMENT] role=R type=T dn=D", each ending in
	 * a newline.
	 */
	private static String formatOrphans(final List<OrphanedRecord> orphans) {
		final StringBuilder out = new StringBuilder();
		for (final OrphanedRecord r : orphans) {
			out.append("- [").append(r.source()).append("] role=").append(r.roleName())
					.append(" type=").append(r.type())
					.append(" dn=").append(r.dn()).append('\n');
		}
		return out.toString();
	}

	/**
	 * Expands each active admin-role assignment into users through LDAP using its grant type and
	 * DN. It then drops null or blank emails and removes duplicates, keeping the first-seen order.
	 */
	private List<String> collectAdminEmails() {
		final List<String> all = assignmentRepo
				.findByRoleNameAndRevokedAtIsNull(roleHierarchy.getAdminRole().getName()).stream()
				.flatMap(a -> ldapProvider.expandAssignmentToUsers(a.getGrantedToType(), a.getGrantedToDn()).stream())
				.map(AuthS4JUser::getEmail)
				.filter(e -> e != null && !e.isBlank())
				.distinct()
				.toList();
		// For example, 12 distinct addresses with the default cap keep the first 10 and log a
		// warning.
		if (all.size() > maxAdminFallbackRecipients) {
			log.warn("Admin-fallback email list for orphan notification contains {} addresses — capping at {} (renlerix.authorization.email.max-admin-fallback-recipients).",
					all.size(), maxAdminFallbackRecipients);
			return all.subList(0, maxAdminFallbackRecipients);
		}
		return all;
	}
}
