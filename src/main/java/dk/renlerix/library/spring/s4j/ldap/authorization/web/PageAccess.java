package dk.renlerix.library.spring.s4j.ldap.authorization.web;

/**
 * Defines the access level required to reach a Renlerix management page.
 *
 * <p>Use the factory methods to obtain instances:
 * <ul>
 *   <li>{@link #user()} — any authenticated user</li>
 *   <li>{@link #childAdmin()} — user who can manage at least one role</li>
 *   <li>{@link #admin()} — user with the configured admin role</li>
 *   <li>{@link #role(String)} — user who holds the named role</li>
 *   <li>{@link #explicitRole(String)} — user who holds the named role <em>explicitly</em></li>
 * </ul>
 */
public sealed interface PageAccess {

    record User()           implements PageAccess {}
    record Admin()          implements PageAccess {}
    record ChildAdmin()     implements PageAccess {}
    record Role(String roleName)        implements PageAccess {}
    record ExplicitRole(String roleName) implements PageAccess {}

    static PageAccess user()                        { return new User(); }
    static PageAccess admin()                       { return new Admin(); }
    static PageAccess childAdmin()                  { return new ChildAdmin(); }
    static PageAccess role(String roleName)         { return new Role(roleName); }
    static PageAccess explicitRole(String roleName) { return new ExplicitRole(roleName); }
}
