// Stand-in for the maker's common library, which is not served: only the members this project calls.
package dk.renlerix.library.common.persistence.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the table graph of a {@link MetaDatabase} from its foreign keys and renders it as Mermaid
 * {@code erDiagram} text.
 */
public class SchemaGraphExtractor {

    /** An edge from the table holding a foreign key to the table it references. */
    public record Edge(String fromTable, String toTable, String label) {
    }

    /** The tables and their foreign key edges. */
    public record Graph(List<MetaTable> tables, List<Edge> edges) {
    }

    private final MetaDatabase database;

    public SchemaGraphExtractor(final MetaDatabase database) {
        this.database = database;
    }

    public Graph buildGraph() {
        final List<MetaTable> tables = new ArrayList<>();
        final List<Edge> edges = new ArrayList<>();
        for (final MetaSchema schema : database.getSchemas()) {
            for (final MetaTable table : schema.getTables()) {
                tables.add(table);
                for (final MetaTable.ForeignKey fk : table.getForeignKeys()) {
                    edges.add(new Edge(table.getName(), fk.targetTable(), fk.column()));
                }
            }
        }
        return new Graph(tables, edges);
    }

    public static String toMermaidFormat(final Graph graph) {
        final StringBuilder sb = new StringBuilder("erDiagram\n");
        for (final MetaTable table : graph.tables()) {
            sb.append("    ").append(table.getName()).append(" {\n");
            for (final MetaTable.Column c : table.getColumns()) {
                sb.append("        ").append(c.type().replace(' ', '_')).append(' ').append(c.name())
                        .append(c.primaryKey() ? " PK" : "").append('\n');
            }
            sb.append("    }\n");
        }
        for (final Edge e : graph.edges()) {
            sb.append("    ").append(e.toTable()).append(" ||--o{ ").append(e.fromTable())
                    .append(" : \"").append(e.label()).append("\"\n");
        }
        return sb.toString();
    }
}
