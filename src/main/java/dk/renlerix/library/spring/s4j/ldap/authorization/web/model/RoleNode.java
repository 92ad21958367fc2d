/*
 * Represents one precomputed row of the role tree for the current user, from which templates read
 * labels, severities and whether request or relinquish actions apply. The public constructor
 * builds real rows, neutral() builds rows with no membership, pending state or self-grant, and
 * synthetic() builds the non-actionable header row. Derived getters combine the stored flags, and
 * a pending request takes priority over membership in labels and severities.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.web.model;

import java.io.Serializable;

import lombok.Getter;

/**
 * Flat, self-contained node in the role tree. Carries every per-user value
 * the cell templates need (membership state, pending state, self-grant
 * capability) precomputed.
 *
 * {@link #isCanRequest()} and {@link #isCanRelinquish()}
 * are derived for real role rows; synthetic root rows are non-actionable
 * and just act as headers.
 */
public class RoleNode implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String DIRECT    = "DIRECT";
    public static final String INHERITED = "INHERITED";
    public static final String NONE      = "NONE";

    private final @Getter String roleName;
    private final @Getter String description;
    private final @Getter String type;
    /**
     * Expected to be DIRECT, INHERITED or NONE. Any other string makes isDirect and isInherited
     * both false, so the row reads as not held.
     */
    private final @Getter String membership;
    /**
     * Has no Lombok getter; isHoldsDirectlyAsUser exposes it. This flag, not membership, decides
     * whether relinquishing is offered.
     */
    private final boolean      holdsDirectlyAsUser;
    private final @Getter Long directAssignmentId;
    private final @Getter boolean hasPending;
    /**
     * Only the private no-argument constructor sets this to true.
     */
    private final boolean      synthetic;
    private final @Getter boolean canSelfGrant;

    public RoleNode(String roleName, String description, String type,
                    String membership, boolean holdsDirectlyAsUser,
                    Long directAssignmentId, boolean hasPending,
                    boolean canSelfGrant) {
        this.roleName            = roleName;
        this.description         = description;
        this.type                = type;
        this.membership          = membership;
        this.holdsDirectlyAsUser = holdsDirectlyAsUser;
        this.directAssignmentId  = directAssignmentId;
        this.hasPending          = hasPending;
        this.synthetic           = false;
        this.canSelfGrant        = canSelfGrant;
    }

    /** Synthetic root row. */
    private RoleNode() {
        this.roleName            = "Roles";
        this.description         = null;
        this.type                = "normal";
        this.membership          = NONE;
        this.holdsDirectlyAsUser = false;
        this.directAssignmentId  = null;
        this.hasPending          = false;
        this.synthetic           = true;
        this.canSelfGrant        = false;
    }

    public static RoleNode synthetic() {
        return new RoleNode();
    }

    /** Row without membership, pending request or self-grant capability. */
    public static RoleNode neutral(String roleName, String description, String type) {
        return new RoleNode(roleName, description, type, NONE, false, null, false, false);
    }

    /**
     * Prefix checks, false for a null type. Since "childadmin" does not start with "admin", no
     * type satisfies both tests.
     */
    public boolean isRoleAdminType()  { return type != null && type.startsWith("admin"); }
    public boolean isChildAdminType() { return type != null && type.startsWith("childadmin"); }

    public boolean isDirect()    { return DIRECT.equals(membership); }
    public boolean isInherited() { return INHERITED.equals(membership); }
    public boolean isHeld()      { return isDirect() || isInherited(); }
    /**
     * For example, a neutral row gives true, while the same row with canSelfGrant set gives false.
     */
    public boolean isCanRequest() {
        return !isSynthetic() && !isHeld() && !hasPending() && !canSelfGrant;
    }
    /**
     * An INHERITED row whose holdsDirectlyAsUser is false gives false.
     */
    public boolean isCanRelinquish() {
        return !isSynthetic() && isHoldsDirectlyAsUser() && !hasPending();
    }
    public boolean isSynthetic()            { return synthetic; }
    public boolean isHoldsDirectlyAsUser()  { return holdsDirectlyAsUser; }
    public boolean hasPending()              { return hasPending; }

    /**
     * Checks run in order, so a held role with a pending request still shows Pending.
     */
    public String getMembershipLabel() {
        if (hasPending())     return "Pending";
        if (isDirect())       return "Member";
        if (isInherited())    return "Inherited";
        return "No access";
    }

    /**
     * Uses the same precedence as getMembershipLabel, so the pairs are Pending/warning,
     * Member/success, Inherited/info and No access/secondary.
     */
    public String getMembershipSeverity() {
        if (hasPending())     return "warning";
        if (isDirect())       return "success";
        if (isInherited())    return "info";
        return "secondary";
    }

    /**
     * Here being held outranks pending, unlike in the label. The result is empty when neither case
     * applies, which includes synthetic and self-grantable rows.
     */
    public String getRequestDisabledReason() {
        if (isHeld())    return "You already hold this role";
        if (hasPending()) return "A request is already pending";
        return "";
    }
    public String getRelinquishDisabledReason() {
        if (hasPending()) return "A request is already pending";
        return "";
    }
}
