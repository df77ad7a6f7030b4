// Stand-in for Jira's OSWorkflow store (the plug-in's host): OSWorkflow's own JDBC store, with Jira's OS_* tables in
// the stand-in's in-memory database, so that workflow entries, current and history steps are real rows.
package jira.standin;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.spi.jdbc.JDBCWorkflowStore;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

public class WorkflowStore extends JDBCWorkflowStore {
    private static final String[] DDL = {
            "CREATE TABLE OS_WFENTRY (ID BIGINT PRIMARY KEY, NAME VARCHAR(255), INITIALIZED INTEGER, STATE INTEGER)",
            "CREATE TABLE OS_CURRENTSTEP (ID BIGINT PRIMARY KEY, ENTRY_ID BIGINT, STEP_ID INTEGER, ACTION_ID INTEGER,"
                    + " OWNER VARCHAR(255), START_DATE TIMESTAMP, DUE_DATE TIMESTAMP, FINISH_DATE TIMESTAMP,"
                    + " STATUS VARCHAR(60), CALLER VARCHAR(255))",
            "CREATE TABLE OS_HISTORYSTEP (ID BIGINT PRIMARY KEY, ENTRY_ID BIGINT, STEP_ID INTEGER, ACTION_ID INTEGER,"
                    + " OWNER VARCHAR(255), START_DATE TIMESTAMP, DUE_DATE TIMESTAMP, FINISH_DATE TIMESTAMP,"
                    + " STATUS VARCHAR(60), CALLER VARCHAR(255))",
            "CREATE TABLE OS_CURRENTSTEP_PREV (ID BIGINT, PREVIOUS_ID BIGINT)",
            "CREATE TABLE OS_HISTORYSTEP_PREV (ID BIGINT, PREVIOUS_ID BIGINT)",
            "CREATE SEQUENCE SEQ_OS_WFENTRY START WITH 10000",
            "CREATE SEQUENCE SEQ_OS_CURRENTSTEPS START WITH 10000",
    };

    private final Map<Long, PropertySet> propertySets = new ConcurrentHashMap<>();

    public WorkflowStore(DataSource dataSource) throws SQLException, StoreException {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            for (String ddl : DDL) {
                statement.execute(ddl);
            }
        }
        Map<String, String> props = new HashMap<>();
        props.put("entry.sequence", "CALL NEXT VALUE FOR SEQ_OS_WFENTRY");
        props.put("step.sequence", "CALL NEXT VALUE FOR SEQ_OS_CURRENTSTEPS");
        try {
            init(props);
        } catch (StoreException noJndi) {
            // the table and column names are set before the JNDI look-up of the data source, which is handed in here
        }
        ds = dataSource;
    }

    /** An entry's property set, kept in memory (Jira keeps it in its own tables). */
    @Override
    public PropertySet getPropertySet(long entryId) {
        return propertySets.computeIfAbsent(entryId, id -> {
            MemoryPropertySet propertySet = new MemoryPropertySet();
            propertySet.init(new HashMap<>(), new HashMap<>());
            return propertySet;
        });
    }
}
