package dk.renlerix.library.spring.s4j.ldap.authorization.event;

import java.io.Serial;
import java.util.List;
import java.util.UUID;

import org.springframework.context.ApplicationEvent;

/**
 * Signals a new role access request.
 *
 * <p>The event carries the already resolved recipient DNs. {@code EmailEventListener} reads
 * that list directly (no second resolution) and sends the per-recipient template. If
 * {@code recipientDns} is empty, no emails fire.</p>
 */
public class RoleAccessRequestedEvent extends ApplicationEvent {
	@Serial
	private static final long serialVersionUID = -7410881672902788949L;

	/**
	 * EmailEventListener reads neither recipientType nor recipientsCapped. They are only carried
	 * on the event.
	 */
	public enum RecipientType { DEFAULT_ROLE_MANAGER, ADMIN_FALLBACK }

	private final UUID requestId;
	private final String requestedByUserDn;
	private final String roleName;
	private final List<String> recipientDns;
	private final RecipientType recipientType;
	private final boolean recipientsCapped;

	/**
	 * Source must be non-null, because ApplicationEvent rejects a null source with
	 * IllegalArgumentException.
	 */
	public RoleAccessRequestedEvent(final Object source,
									final UUID requestId,
									final String requestedByUserDn,
									final String roleName,
									final List<String> recipientDns,
									final RecipientType recipientType,
									final boolean recipientsCapped) {
		super(source);
		this.requestId = requestId;
		this.requestedByUserDn = requestedByUserDn;
		this.roleName = roleName;
		// Throws NullPointerException for a null list or a null DN. The getter returns this
		// unmodifiable copy.
		this.recipientDns = List.copyOf(recipientDns);
		this.recipientType = recipientType;
		this.recipientsCapped = recipientsCapped;
	}

	public UUID				getRequestId() { return this.requestId; }
	public String			getRequestedByUserDn() { return this.requestedByUserDn; }
	public String			getRoleName() { return this.roleName; }
	public List<String>		getRecipientDns() { return this.recipientDns; }
	public RecipientType	getRecipientType() { return this.recipientType; }
	public boolean			isRecipientsCapped() { return this.recipientsCapped; }
}
