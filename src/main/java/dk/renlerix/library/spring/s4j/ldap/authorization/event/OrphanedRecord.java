package dk.renlerix.library.spring.s4j.ldap.authorization.event;

import dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model.GrantType;

/**
 * One orphaned record whose persisted DN no longer resolves in LDAP.
 * @param roleName      The role the orphaned record refers to.
 * @param dn            The persisted DN that no longer resolves in LDAP.
 * @param type          The grant type the DN was persisted with.
 * @param source        Whether the orphan was a {@code RoleAssignmentEntity} or a
 *                      {@code DefaultRoleManagerEntity} record.
 * @param recordId      The persisted row id (assignment id or manager id).
 */
public record OrphanedRecord(
		String roleName,
		String dn,
		GrantType type,
		OrphanedRecordSource source,
		long recordId
) {
}
