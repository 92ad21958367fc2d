// Stand-in for the maker's common library, which is not served: only the members this project calls.
package dk.renlerix.library.common.persistence.meta;

import java.io.Serializable;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One table with its columns, primary key and foreign keys.
 */
public class MetaTable implements Serializable {

    /** A column; {@code primaryKey} is set for the columns of the table's primary key. */
    public record Column(String name, String type, int size, boolean nullable, boolean primaryKey)
            implements Serializable {
        public String getName()       { return name; }
        public String getType()       { return type; }
        public int getSize()          { return size; }
        public boolean isNullable()   { return nullable; }
        public boolean isPrimaryKey() { return primaryKey; }
    }

    /** A foreign key column of this table pointing at another table. */
    public record ForeignKey(String column, String targetTable) implements Serializable {
    }

    private final String catalogName;
    private final String schemaName;
    private final String name;
    private final List<Column> columns = new ArrayList<>();
    private final List<ForeignKey> foreignKeys = new ArrayList<>();

    MetaTable(final String catalogName, final String schemaName, final String name) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.name = name;
    }

    void read(final DatabaseMetaData md) throws SQLException {
        final Set<String> pk = new HashSet<>();
        try (ResultSet rs = md.getPrimaryKeys(catalogName, schemaName, name)) {
            while (rs.next()) pk.add(rs.getString("COLUMN_NAME"));
        }
        try (ResultSet rs = md.getColumns(catalogName, schemaName, name, "%")) {
            while (rs.next()) {
                final String column = rs.getString("COLUMN_NAME");
                columns.add(new Column(column, rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"),
                        rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls, pk.contains(column)));
            }
        }
        try (ResultSet rs = md.getImportedKeys(catalogName, schemaName, name)) {
            while (rs.next()) {
                foreignKeys.add(new ForeignKey(rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME")));
            }
        }
    }

    /** Orders the columns: primary key columns first, then by name. */
    public void sort() {
        columns.sort(Comparator.comparing((Column c) -> !c.primaryKey()).thenComparing(Column::name));
    }

    public String getName()                   { return name; }
    public List<Column> getColumns()          { return columns; }
    public List<ForeignKey> getForeignKeys()  { return foreignKeys; }
}
