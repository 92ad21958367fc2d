package dk.renlerix.library.spring.s4j.ldap.authorization.event;

import java.util.List;

/**
 * Signals that one or more persisted DNs (active role assignments and / or role default managers)
 * no longer resolve in LDAP.
 *
 * <p>Listeners that ship in this module:
 * {@code dk.renlerix.library.spring.s4j.ldap.authorization.event.EmailEventListener} sends an
 * orphaned-DN validation notification to admin recipients.</p>
 *
 * <p>The compact constructor defensive-copies the orphan list so later mutation of the caller's
 * list cannot leak into subscribers.</p>
 */
public record OrphanedDistinguishedNameDetectedEvent(List<OrphanedRecord> orphans) {

	/**
	 * List.copyOf throws NullPointerException for a null list or null element, so orphans is never
	 * null and cannot be modified.
	 */
	public OrphanedDistinguishedNameDetectedEvent {
		orphans = List.copyOf(orphans);
	}

	/**
	 * Same as orphans().size(). EmailEventListener sends it as orphanCount.
	 */
	public int size() {
		return orphans.size();
	}
}
