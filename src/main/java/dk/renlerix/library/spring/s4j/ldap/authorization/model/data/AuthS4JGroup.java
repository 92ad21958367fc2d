/*
 * Describes a group, adding description, managers, members and sub-groups to its identity; toIdent
 * reduces it to id and name, and hasMembers treats a null member list as empty.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.model.data;

import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentGroup;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentUser;

import java.util.List;

public interface AuthS4JGroup extends IdentGroup {
    String getDescription();

    List<IdentUser> getManagers();

    List<IdentUser> getMembers();

    List<IdentGroup> getSubGroups();

    default IdentGroup toIdent() {
        return IdentGroup.getDefault(getUniqueId(), getName());
    }

    default boolean hasMembers() {
        return getMembers() != null && !getMembers().isEmpty();
    }
}
