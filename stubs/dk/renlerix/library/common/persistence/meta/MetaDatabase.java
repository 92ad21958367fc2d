// Stand-in for the maker's common library, which is not served: only the members this project calls.
package dk.renlerix.library.common.persistence.meta;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The schemas, tables, columns and keys of a database, read from JDBC {@link DatabaseMetaData}.
 */
public class MetaDatabase {

    private final List<MetaSchema> schemas;

    private MetaDatabase(final List<MetaSchema> schemas) {
        this.schemas = schemas;
    }

    public static MetaDatabase collect(final Connection conn, final String url, final MetaDatabaseFilter filter)
            throws SQLException {
        final DatabaseMetaData md = conn.getMetaData();
        final Map<String, MetaSchema> schemas = new LinkedHashMap<>();
        try (ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                final String catalog = rs.getString("TABLE_CAT");
                final String schema = rs.getString("TABLE_SCHEM");
                if (!filter.accepts(catalog, schema)) {
                    continue;
                }
                schemas.computeIfAbsent(catalog + "." + schema, k -> new MetaSchema(catalog, schema))
                        .getTables().add(new MetaTable(catalog, schema, rs.getString("TABLE_NAME")));
            }
        }
        for (final MetaSchema schema : schemas.values()) {
            for (final MetaTable table : schema.getTables()) {
                table.read(md);
            }
        }
        return new MetaDatabase(new ArrayList<>(schemas.values()));
    }

    public List<MetaSchema> getSchemas() {
        return schemas;
    }
}
