package dk.renlerix.library.spring.s4j.ldap.authorization.provider.ldap;

import dk.renlerix.library.spring.s4j.ldap.authorization.model.data.AuthS4JDepartment;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentDepartment;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.ident.IdentUser;

import java.util.List;

/**
 * Immutable read model for an LDAP department.
 *
 * @see AuthS4JDepartment
 */
class LdapDepartment implements AuthS4JDepartment {

    /**
     * The fields are final, so each reference is fixed after construction. The contents of the
     * lists are not fixed by this.
     */
    private final String uniqueId;
    private final String name;
    private final String description;
    private final IdentDepartment parentDepartment;
    private final List<IdentUser> managers;
    private final List<IdentUser> members;
    private final List<IdentDepartment> subDepartments;

    /**
     * @param uniqueId         unique identifier of the department
     * @param name             department name
     * @param description      department description
     * @param parentDepartment identifier of the parent department
     * @param managers         managers of the department
     * @param members          members of the department
     * @param subDepartments   direct child departments
     */
    public LdapDepartment(String uniqueId,
                          String name,
                          String description,
                          IdentDepartment parentDepartment,
                          List<IdentUser> managers,
                          List<IdentUser> members,
                          List<IdentDepartment> subDepartments) {
        // Arguments are stored as passed, with no null checks. The getters return the same list
        // instances, so changes made through any other holder of those lists show up here. A null
        // parentDepartment is returned as null.
        this.uniqueId         = uniqueId;
        this.name             = name;
        this.description      = description;
        this.parentDepartment = parentDepartment;
        this.managers         = managers;
        this.members          = members;
        this.subDepartments   = subDepartments;
    }

    @Override
    public String getUniqueId() { return uniqueId; }

    @Override
    public String getName() { return name; }

    @Override
    public String getDescription() { return description; }

    @Override
    public IdentDepartment getParentDepartment() { return parentDepartment; }

    @Override
    public List<IdentUser> getManagers() { return managers; }

    @Override
    public List<IdentUser> getMembers() { return members; }

    @Override
    public List<IdentDepartment> getSubDepartments() { return subDepartments; }
}
