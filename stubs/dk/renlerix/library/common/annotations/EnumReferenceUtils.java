// Stand-in for the maker's common library, which is not served: only the members this project calls.
package dk.renlerix.library.common.annotations;

/**
 * Splits enum references of the form {@code "fully.qualified.EnumClass#CONSTANT"}.
 */
public final class EnumReferenceUtils {

    private EnumReferenceUtils() {
    }

    /** @return the text before the first '#', e.g. {@code "io.mydomain.roles.RolesEnum"} */
    public static String getEnumClassNameFromReference(final String reference) {
        return reference.substring(0, separator(reference));
    }

    /** @return the text after the first '#', e.g. {@code "USER"} */
    public static String getEnumEntryNameFromReference(final String reference) {
        return reference.substring(separator(reference) + 1);
    }

    private static int separator(final String reference) {
        final int hash = reference.indexOf('#');
        if (hash < 0) {
            throw new IllegalArgumentException("Not an enum reference (no '#'): " + reference);
        }
        return hash;
    }
}
