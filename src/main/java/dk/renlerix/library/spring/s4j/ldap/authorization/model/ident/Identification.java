package dk.renlerix.library.spring.s4j.ldap.authorization.model.ident;

/**
 * Represents an identification which has a unique id and the user's name. A user may be flagged a service.
 */
public interface Identification {

    /**
     * Callers should treat this as the key that identifies the user; isSame compares on it alone.
     */
    public String getUniqueId();

    public String getName();

    /**
     * Method used to identify whether the user is the same as another user, being referenced.
     * <p>
     * Usually, this should be as simple as checking on the uid's.
     *
     * @param uid another identification to compare with, may be null.
     * @return true if the user is the same as the reference, false if not.
     */
    default <T extends Identification> boolean isSame(final T uid) {
        // A null reference never matches, so callers need no separate null check.
        if (uid == null) {
            return false;
        }
        // Only the unique ids are compared; the names are ignored.
        return this.getUniqueId().equals(uid.getUniqueId());
    }

}
