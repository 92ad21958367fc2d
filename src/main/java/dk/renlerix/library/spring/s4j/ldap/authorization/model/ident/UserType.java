package dk.renlerix.library.spring.s4j.ldap.authorization.model.ident;

/**
 * A user can be either a regular user or a service.
 */
public enum UserType {
    /**
     * SERVICE flags the identification as a service instead of a regular user.
     */
    USER,
    SERVICE
}
