/*
 * Pairs a role name with a count; countActiveGroupedByRoleName builds one per role with a grouped
 * JPQL query.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.jpa.model;

public record RoleCount(String roleName, Long count) {}
