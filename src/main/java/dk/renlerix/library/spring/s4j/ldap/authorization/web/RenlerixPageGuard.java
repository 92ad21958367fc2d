package dk.renlerix.library.spring.s4j.ldap.authorization.web;

/**
 * Associates a URL path pattern with the {@link PageAccess} level required to reach it.
 *
 * <p>Built-in guards are defined by {@link RenlerixManagementAccessFilter#BUILTIN_GUARDS}.
 * Host applications add their own guards by declaring {@code @Bean RenlerixPageGuard}
 * instances; these are checked before the built-in guards.
 */
public record RenlerixPageGuard(
        /** Ant-style path pattern, e.g. {@code "/my-app/management/**"}. */
        String pathPattern,
        /** Access level required to access matching paths. */
        PageAccess access) {}
