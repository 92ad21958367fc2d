/*
 * Builds a view of the configured database schema's tables and a Mermaid diagram of their
 * relations, once per view. init needs the schema-name property. It asks the internal service for
 * the schema metadata, sorts and collects each schema's tables, then renders the graph. A missing
 * property or any exception is turned into errorMessage instead of being thrown, which the page
 * reads through isError.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.web.view;

import dk.renlerix.library.common.persistence.meta.MetaDatabase;
import dk.renlerix.library.common.persistence.meta.MetaSchema;
import dk.renlerix.library.common.persistence.meta.MetaTable;
import dk.renlerix.library.common.persistence.meta.SchemaGraphExtractor;
import dk.renlerix.library.spring.s4j.ldap.authorization.service.InternalService;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Named("databaseView")
@ViewScoped
public class DatabaseView {

    /**
     * The SpEL default makes an absent property null, not an empty string.
     */
    @Value("${renlerix.authorization.database.schema-name:#{null}}")
    private String schemaName;

    private List<MetaTable> tables   = new ArrayList<>();
    private String          mermaidGraph;
    private String          databaseUrl;
    private String          errorMessage;

    @Autowired
    private InternalService internalService;

    @PostConstruct
    public void init() {
        // Returning early leaves tables empty and mermaidGraph null, with only errorMessage set.
        if (schemaName == null || schemaName.isBlank()) {
            errorMessage = "renlerix.authorization.database.schema-name is not configured. " +
                    "Add it to your application.yml (e.g. renlerix.authorization.database.schema-name: PUBLIC).";
            return;
        }
        try {
            MetaDatabase database = internalService.getMetaDatabase(schemaName);

            // With no schemas, no error is recorded, so the page sees no tables, a null graph and
            // isError false.
            if (database.getSchemas().isEmpty()) {
                log.info("No schemas via getSchemas() (MySQL mode)");
            } else {
                for (MetaSchema schema : database.getSchemas()) {
                    log.info("Schema:[%s]. Catalog: [%s]".formatted(schema.getSchemaName(), schema.getCatalogName()));
                    List<MetaTable> schemaTables = schema.getTables();
                    for (MetaTable t : schemaTables) {
                        // Each table is sorted in place before it joins the shared list.
                        t.sort();
                    }
                    // Tables from every schema go into one flat list, in schema order.
                    tables.addAll(schemaTables);
                }
                SchemaGraphExtractor extractor = new SchemaGraphExtractor(database);
                // The graph is built from the whole database object, not from the collected list.
                mermaidGraph = SchemaGraphExtractor.toMermaidFormat(extractor.buildGraph());
            }
        } catch (Exception e) {
            log.error("Failed to collect database metadata", e);
            // Gives text such as "SQLException: <message>". isError turns true from here on.
            errorMessage = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    public List<MetaTable> getTables()    { return tables; }
    public String getMermaidGraph()       { return mermaidGraph; }
    public String getDatabaseUrl()        { return databaseUrl; }
    public String getErrorMessage()       { return errorMessage; }
    public boolean isError()             { return errorMessage != null; }
    public String getSchemaName()         { return schemaName; }
}
