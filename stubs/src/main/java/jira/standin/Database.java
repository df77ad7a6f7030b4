// Stand-in for Jira's database configuration (the plug-in's host): Jira's tables (the workflow store's OS_* tables)
// live in the same in-memory database as ActiveObjects, reached by OfBiz under the helper name "defaultDS".
package jira.standin;

import com.atlassian.jira.config.database.DatabaseConfig;
import com.atlassian.jira.config.database.DatabaseConfigurationManager;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class Database implements DatabaseConfigurationManager {
    public static final String HELPER_NAME = "defaultDS";
    /** The database of the host booted last (one host runs at a time, as ComponentAccessor's). */
    private static volatile Database current;

    private final DataSource dataSource;
    private final String schemaName;
    private final Database previous;

    public Database(DataSource dataSource) throws SQLException {
        this.dataSource = dataSource;
        try (Connection connection = dataSource.getConnection()) {
            schemaName = connection.getSchema();
        }
        previous = current;
        current = this;
    }

    /** The database of the host booted before this one is Jira's again (this host is closed). */
    public void close() {
        if (current == this) {
            current = previous;
        }
    }

    public static Database forHelper(String helperName) {
        if (!HELPER_NAME.equals(helperName) || current == null) {
            throw new IllegalArgumentException("No data source for helper " + helperName);
        }
        return current;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    @Override
    public DatabaseConfig getDatabaseConfiguration() {
        return new DatabaseConfig(HELPER_NAME);
    }
}
