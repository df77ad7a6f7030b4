// Stand-in for OfBiz's ReadOnlySQLProcessor (the plug-in's host), written for this project from its callers: runs a
// query on the data source of a helper name, over one connection kept until close().
package org.ofbiz.core.entity.jdbc;

import jira.standin.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.ofbiz.core.entity.GenericEntityException;

public class ReadOnlySQLProcessor {
    private final String helperName;
    private Connection connection;
    private PreparedStatement statement;
    private ResultSet resultSet;

    public ReadOnlySQLProcessor(String helperName) {
        this.helperName = helperName;
    }

    public PreparedStatement prepareStatement(String sql) throws GenericEntityException {
        try {
            if (connection == null) {
                connection = Database.forHelper(helperName).getConnection();
                connection.setReadOnly(true);
            }
            statement = connection.prepareStatement(sql);
            return statement;
        } catch (SQLException e) {
            throw new GenericEntityException("SQL Exception while preparing " + sql, e);
        }
    }

    public ResultSet executeQuery() throws GenericEntityException {
        try {
            resultSet = statement.executeQuery();
            return resultSet;
        } catch (SQLException e) {
            throw new GenericEntityException("SQL Exception while executing the query", e);
        }
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    /**
     * Only the connection is closed here; OfBiz's SQLProcessor also closes its result set and
     * statement first.
     */
    public void close() throws GenericEntityException {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            throw new GenericEntityException("SQL Exception while closing", e);
        } finally {
            connection = null;
        }
    }
}
