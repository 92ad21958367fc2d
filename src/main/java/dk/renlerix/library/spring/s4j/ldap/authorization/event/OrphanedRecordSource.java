package dk.renlerix.library.spring.s4j.ldap.authorization.event;

/**
 * Discriminator on {@link OrphanedRecord} that tells administrators where in the schema an orphan
 * was discovered.
 */
public enum OrphanedRecordSource {
	/** The orphan was a {@code RoleAssignmentEntity} — a persisted role grant. */
	ROLE_ASSIGNMENT,
	/** The orphan was a {@code DefaultRoleManagerEntity} — a persisted role default-manager record. */
	DEFAULT_ROLE_MANAGER
}
