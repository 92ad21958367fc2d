package dk.renlerix.library.spring.s4j.ldap.authorization.event;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.GrantType;

import java.io.Serial;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.springframework.context.ApplicationEvent;

/** Published after a role assignment is granted or revoked. */
public class RoleAssignmentChangedEvent extends ApplicationEvent {

	@Serial
	private static final long serialVersionUID = 1L;

	public enum Action { GRANTED, REVOKED }

	/** What happened (grant or revoke) */
	private final Action action;
	/** Type of grant */
	private final GrantType grantType;
	/** Name of the role targeted by the grant */
	private final String roleName;
	/** DN of the user or group targeted */
	private final String subjectDn;
	/** DN of the actor who granted/revoked the access */
	private final String performedByDn;
	/** Name of the application */
	private final String appName;
	/** Root URL of the application */
	private final String appRootUrl;
	/** Application environment */
	private final String appEnv;

	/**
	 * Apart from source, no argument is checked, so any field may be null. Source must be
	 * non-null, as ApplicationEvent requires.
	 */
	public RoleAssignmentChangedEvent(final Object source,
									  final Action action,
									  final GrantType grantType,
									  final String roleName,
									  final String subjectDn,
									  final String performedByDn,
									  final String appName,
									  final String appRootUrl,
									  final String appEnv) {
		super(source);
		this.action = action;
		this.grantType = grantType;
		this.roleName = roleName;
		this.subjectDn = subjectDn;
		this.performedByDn = performedByDn;
		this.appName = appName;
		this.appRootUrl = appRootUrl;
		this.appEnv = appEnv;
	}

	/** When the event was published (UTC), derived from {@link #getTimestamp()}. */
	public ZonedDateTime getOccurredAt() {
		// getTimestamp holds the epoch milliseconds captured when this object was constructed, not
		// when it was published. The result keeps millisecond precision at offset UTC.
		return Instant.ofEpochMilli(getTimestamp()).atZone(ZoneOffset.UTC);
	}

	public Action getAction() { return this.action; }
	public GrantType getGrantType() { return this.grantType; }
	public String getRoleName() { return this.roleName; }
	public String getSubjectDn() { return this.subjectDn; }
	public String getPerformedByDn() { return this.performedByDn; }
	public String getAppName() { return this.appName; }
	public String getAppRootUrl() { return this.appRootUrl; }
	public String getAppEnv() { return this.appEnv; }
}
