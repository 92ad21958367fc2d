// Stand-in for the maker's common library, which is not served: only the members this project calls.
package dk.renlerix.library.common.persistence.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * One schema of a {@link MetaDatabase} with its tables.
 */
public class MetaSchema {

    private final String catalogName;
    private final String schemaName;
    private final List<MetaTable> tables = new ArrayList<>();

    MetaSchema(final String catalogName, final String schemaName) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public List<MetaTable> getTables() {
        return tables;
    }
}
