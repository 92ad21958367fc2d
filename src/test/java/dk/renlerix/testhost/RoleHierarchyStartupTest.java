/*
 * Checks that the library refuses to start a context whose role enum breaks a rule of EnumRole.
 * NamedTree derives every EnumRole answer from a constant's name and a parent name, so each small
 * enum states one broken hierarchy in a line. Each Host* class enables the library with one of
 * these enums. The parameterized test looks up a Host class by name and starts a bare annotation
 * context on it. It expects startup to throw, with the given text in the deepest cause.
 */
package dk.renlerix.testhost;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import dk.renlerix.library.spring.s4j.ldap.authorization.config.EnableRenlerixAuthorization;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.EnumRole;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.NestedExceptionUtils;

/** A host whose role enum breaks a rule of EnumRole does not start. */
class RoleHierarchyStartupTest {

    /** Roles named ADMIN* are admins, *_X exclusive; the parent is given by name. */
    interface NamedTree extends EnumRole {
        /**
         * Name of the parent constant, or null for a root; getParentRole and getChildRoles resolve
         * it against the same enum.
         */
        String parent();

        /**
         * The flags follow from the name alone. ADMIN1 and ADMIN_X are admins; OTHER_X is
         * exclusive without being an admin.
         */
        @Override default boolean isRoleManagementAdmin() { return name().startsWith("ADMIN"); }
        @Override default boolean isExclusiveAdminRole()  { return name().endsWith("_X"); }
        @Override default String getDescription()         { return name(); }

        @Override
        default EnumRole getParentRole() {
            // Returns the constant whose name equals parent(). A name that matches no constant
            // throws NoSuchElementException from orElseThrow.
            return parent() == null ? null : Arrays.stream(all()).filter(r -> r.name().equals(parent())).findFirst().orElseThrow();
        }

        @Override
        default List<EnumRole> getChildRoles() {
            // Children are the constants that name this one as their parent. The cast holds
            // because all() returns only constants of this same enum.
            return Arrays.stream(all()).filter(r -> name().equals(((NamedTree) r).parent())).toList();
        }

        private EnumRole[] all() {
            // getDeclaringClass gives the enum type even for a constant with its own body, and
            // getEnumConstants lists its constants. The cast of this to Enum assumes every
            // implementer is an enum.
            return (EnumRole[]) ((Enum<?>) this).getDeclaringClass().getEnumConstants();
        }
    }

    /**
     * ADMIN1 and ADMIN2 both start with ADMIN, giving two role-management admins.
     */
    enum TwoAdmins implements NamedTree {
        ROOT(null), ADMIN1("ROOT"), ADMIN2("ROOT");
        private final String parent;
        TwoAdmins(String parent) { this.parent = parent; }
        public String parent() { return parent; }
    }

    /**
     * Both constants have a null parent, giving two roots.
     */
    enum TwoRoots implements NamedTree {
        ROOT(null), ADMIN(null);
        private final String parent;
        TwoRoots(String parent) { this.parent = parent; }
        public String parent() { return parent; }
    }

    /**
     * ADMIN and B name each other as parent, so following parents from either never reaches ROOT.
     */
    enum Cycle implements NamedTree {
        ROOT(null), ADMIN("B"), B("ADMIN");
        private final String parent;
        Cycle(String parent) { this.parent = parent; }
        public String parent() { return parent; }
    }

    /**
     * OTHER_X ends in _X, so it is exclusive, but it does not start with ADMIN, so it is not an
     * admin.
     */
    enum ExclusiveNotAdmin implements NamedTree {
        ROOT(null), ADMIN("ROOT"), OTHER_X("ROOT");
        private final String parent;
        ExclusiveNotAdmin(String parent) { this.parent = parent; }
        public String parent() { return parent; }
    }

    /**
     * ADMIN_X is the exclusive admin, and CHILD names it as parent.
     */
    enum ExclusiveWithChild implements NamedTree {
        ROOT(null), ADMIN_X("ROOT"), CHILD("ADMIN_X");
        private final String parent;
        ExclusiveWithChild(String parent) { this.parent = parent; }
        public String parent() { return parent; }
    }

    /**
     * No constants at all; parent() exists only to satisfy NamedTree.
     */
    enum Empty implements NamedTree {
        ;
        public String parent() { return null; }
    }

    /**
     * The CSV rows below look these classes up by their simple names, so renaming one breaks its
     * row.
     */
    @EnableRenlerixAuthorization(roleEnum = TwoAdmins.class) static class HostTwoAdmins { }
    @EnableRenlerixAuthorization(roleEnum = TwoRoots.class) static class HostTwoRoots { }
    @EnableRenlerixAuthorization(roleEnum = Cycle.class) static class HostCycle { }
    @EnableRenlerixAuthorization(roleEnum = ExclusiveNotAdmin.class) static class HostExclusiveNotAdmin { }
    @EnableRenlerixAuthorization(roleEnum = ExclusiveWithChild.class) static class HostExclusiveWithChild { }
    @EnableRenlerixAuthorization(roleEnum = Empty.class) static class HostEmpty { }

    /**
     * Each row gives a Host class name and text the deepest cause's message must contain.
     */
    @ParameterizedTest
    @CsvSource({
            "HostTwoAdmins, exactly one role with isRoleManagementAdmin() == true, found: 2",
            "HostTwoRoots, exactly one root node",
            "HostCycle, Circular reference detected",
            "HostExclusiveNotAdmin, isExclusiveAdminRole() == true but isRoleManagementAdmin() == false",
            "HostExclusiveWithChild, has child roles: [CHILD]",
            "HostEmpty, has no constants"})
    void brokenRoleEnumFailsStartup(String host, String message) throws Exception {
        // The Host classes are nested, so their binary name joins the outer and inner names with
        // $.
        Class<?> hostClass = Class.forName(RoleHierarchyStartupTest.class.getName() + "$" + host);
        // close() runs only if startup succeeds. The failure may be wrapped in bean-creation
        // exceptions, so the message is checked on the most specific cause.
        assertThatThrownBy(() -> new AnnotationConfigApplicationContext(hostClass).close())
                .satisfies(e -> assertThat(NestedExceptionUtils.getMostSpecificCause(e)).hasMessageContaining(message));
    }
}
