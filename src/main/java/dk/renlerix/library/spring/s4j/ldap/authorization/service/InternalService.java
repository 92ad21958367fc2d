/*
 * Collects schema metadata for the application's DataSource. getMetaDatabase opens a connection,
 * reads its JDBC URL and builds a filter that excludes system schemas, optionally narrowed to one
 * schema. It then collects the metadata and returns it. The connection is closed on every exit,
 * and failures are logged and then rethrown unchanged.
 */
package dk.renlerix.library.spring.s4j.ldap.authorization.service;

import dk.renlerix.library.common.persistence.meta.MetaDatabase;
import dk.renlerix.library.common.persistence.meta.MetaDatabaseFilter;
import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresAdmin;

import java.sql.Connection;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class InternalService {

    private final DataSource dataSource;

    public InternalService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public @RequiresAdmin MetaDatabase getMetaDatabase(String schemaName) throws Exception {
        try (Connection conn = dataSource.getConnection()) {
            // The URL comes from the live connection, so it reflects the database actually
            // reached.
            String databaseUrl = conn.getMetaData().getURL();

            log.info("Database URL: {}", databaseUrl);
            log.info("SchemaName: {}", schemaName);

            MetaDatabaseFilter filter = MetaDatabaseFilter.withoutSystemSchemas();
            // With a null schemaName the filter is left as is, covering every non-system schema.
            if (schemaName != null) {
                filter.includeDatabase(schemaName);
            }

            MetaDatabase database = MetaDatabase.collect(conn, databaseUrl, filter);
            log.info("MetaDatabase schemas found: {}", database.getSchemas().size());
            return database;
        } catch (Exception e) {
            log.error("Failed to collect database metadata", e);
            // Rethrowing the caught exception keeps its original type and stack for the caller.
            throw e;
        }
    }
}
