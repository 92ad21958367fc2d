// Stand-in for the maker's common library, which is not served: only the members this project calls.
package dk.renlerix.library.common.persistence.meta;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Decides which schemas {@link MetaDatabase#collect} reads: system schemas are left out, and when
 * databases are included, only schemas whose schema or catalog name is one of them are read.
 */
public class MetaDatabaseFilter {

    private static final Set<String> SYSTEM_SCHEMAS = Set.of(
            "information_schema", "pg_catalog", "sys", "mysql", "performance_schema");

    private final Set<String> included = new HashSet<>();

    public static MetaDatabaseFilter withoutSystemSchemas() {
        return new MetaDatabaseFilter();
    }

    public MetaDatabaseFilter includeDatabase(final String name) {
        included.add(name.toLowerCase(Locale.ROOT));
        return this;
    }

    boolean accepts(final String catalog, final String schema) {
        if (schema != null && SYSTEM_SCHEMAS.contains(schema.toLowerCase(Locale.ROOT))) {
            return false;
        }
        return included.isEmpty()
                || (schema != null && included.contains(schema.toLowerCase(Locale.ROOT)))
                || (catalog != null && included.contains(catalog.toLowerCase(Locale.ROOT)));
    }
}
