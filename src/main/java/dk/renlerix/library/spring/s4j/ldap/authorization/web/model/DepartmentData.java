/*
 * Holds a serializable snapshot of one LDAP department: its identity, two counts and its assigned
 * role names. Get-style accessors let page expressions read the components as bean properties.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.web.model;

import java.io.Serializable;
import java.util.List;

/**
 * Immutable snapshot of one LDAP department.
 */
public record DepartmentData(
        String dn,
        String name,
        String description,
        int subDeptCount,       // number of sub-departments
        int managerCount,       // number of managers of this department
        List<String> assignedRoles
) implements Serializable {
    private static final long serialVersionUID = 1L;

    public String getDn()                  { return dn; }
    public String getName()                { return name; }
    public String getDescription()         { return description; }
    public int getSubDeptCount()           { return subDeptCount; }
    public int getManagerCount()           { return managerCount; }
    /**
     * Returns the list reference given to the constructor, not a copy, so the record is only as
     * immutable as that list.
     */
    public List<String> getAssignedRoles() { return assignedRoles; }
}
