package dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap;

import dk.renlerix.library.spring.s4j.ldap.authorization.model.data.AuthS4JGroup;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentGroup;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentUser;

import java.util.List;

/**
 * Immutable read model for an LDAP group.
 *
 * @see AuthS4JGroup
 */
class LdapGroup implements AuthS4JGroup {

    /**
     * The fields are final, so each reference is fixed after construction. The contents of the
     * lists are not fixed by this.
     */
    private final String uniqueId;
    private final String name;
    private final String description;
    private final List<IdentUser> managers;
    private final List<IdentUser> members;
    private final List<IdentGroup> subGroups;

    /**
     * @param uniqueId    unique identifier of the group
     * @param name        group name
     * @param description group description
     * @param managers    managers of the group
     * @param members     members of the group
     * @param subGroups   sub-groups of the group
     */
    public LdapGroup(String uniqueId,
                     String name,
                     String description,
                     List<IdentUser> managers,
                     List<IdentUser> members,
                     List<IdentGroup> subGroups) {
        // Arguments are stored as passed, with no null checks. The getters return the same list
        // instances, so changes made elsewhere to those lists show up here.
        this.uniqueId     = uniqueId;
        this.name         = name;
        this.description  = description;
        this.managers     = managers;
        this.members      = members;
        this.subGroups    = subGroups;
    }

    @Override
    public String getUniqueId() { return uniqueId; }

    @Override
    public String getName() { return name; }

    @Override
    public String getDescription() { return description; }

    @Override
    public List<IdentUser> getManagers() { return managers; }

    @Override
    public List<IdentUser> getMembers() { return members; }

    @Override
    public List<IdentGroup> getSubGroups() { return subGroups; }
}
