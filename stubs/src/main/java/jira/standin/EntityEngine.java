// Stand-in for Jira's OfBiz entity engine (the plug-in's host), written for this project from its callers: the rows of
// the OSWorkflow entries ("OSWorkflowEntry", table OS_WFENTRY) in the stand-in's database.
package jira.standin;

import org.ofbiz.core.entity.DelegatorInterface;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.entity.model.ModelEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class EntityEngine implements DelegatorInterface {
    private static final String WORKFLOW_ENTRY = "OSWorkflowEntry";
    private final DataSource dataSource;

    public EntityEngine(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public GenericValue findByPrimaryKey(String entityName, Map<String, ?> primaryKey) throws GenericEntityException {
        checkEntity(entityName);
        try (Connection connection = dataSource.getConnection();
             PreparedStatement select = connection.prepareStatement("SELECT ID, NAME, STATE, INITIALIZED FROM OS_WFENTRY WHERE ID = ?")) {
            select.setLong(1, ((Number) primaryKey.get("id")).longValue());
            try (ResultSet row = select.executeQuery()) {
                if (!row.next()) {
                    return null;
                }
                Map<String, Object> fields = new HashMap<>();
                fields.put("id", row.getLong("ID"));
                fields.put("name", row.getString("NAME"));
                fields.put("state", row.getInt("STATE"));
                fields.put("initialized", row.getInt("INITIALIZED"));
                return new GenericValue(new ModelEntity(entityName), fields, this);
            }
        } catch (SQLException e) {
            throw new GenericEntityException("Could not read " + entityName + " " + primaryKey, e);
        }
    }

    @Override
    public void store(GenericValue value) throws GenericEntityException {
        checkEntity(value.getEntityName());
        try (Connection connection = dataSource.getConnection();
             PreparedStatement update = connection.prepareStatement("UPDATE OS_WFENTRY SET NAME = ?, STATE = ?, INITIALIZED = ? WHERE ID = ?")) {
            update.setString(1, value.getString("name"));
            update.setInt(2, ((Number) value.get("state")).intValue());
            update.setInt(3, ((Number) value.get("initialized")).intValue());
            update.setLong(4, value.getLong("id"));
            update.executeUpdate();
        } catch (SQLException e) {
            throw new GenericEntityException("Could not store " + value, e);
        }
    }

    private static void checkEntity(String entityName) {
        // Jira's delegator serves every entity in its model, but this stub serves only
        // OSWorkflowEntry and throws for any other.
        if (!WORKFLOW_ENTRY.equals(entityName)) {
            throw new UnsupportedOperationException("The stand-in keeps no " + entityName + " entities");
        }
    }
}
