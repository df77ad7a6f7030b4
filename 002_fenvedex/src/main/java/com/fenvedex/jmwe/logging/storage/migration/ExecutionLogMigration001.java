/*
 * Active Objects upgrade task for model version 1. It migrates the execution log schema, then
 * fills the indexed issue key, user key and extension name columns of every existing row from the
 * first element of that row's JSON execution location. A row whose JSON cannot be parsed is logged
 * and left unchanged, and the loop goes on to the next row.
 */
package com.fenvedex.jmwe.logging.storage.migration;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.fenvedex.jmwe.logging.storage.ExecutionLog;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionLogMigration001 implements ActiveObjectsUpgradeTask {
    private static Logger log = LoggerFactory.getLogger(ExecutionLogMigration001.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("1");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {
        ObjectMapper mapper = new ObjectMapper();
        // The schema migration must run before the loop, so the new columns exist when each row is
        // saved.
        activeObjects.migrate(ExecutionLog.class);
        
        for (ExecutionLog log : activeObjects.find(ExecutionLog.class)) {
            try {
                JsonNode mainExecutionLocation = mapper.readTree(log.getExecutionLocation()).get(0);
                // path() returns a missing node rather than null, so an absent key sets the column
                // to null instead of throwing.
                log.setIssueKey(mainExecutionLocation.path("issueKey").getTextValue());
                log.setUserKey(mainExecutionLocation.path("userKey").getTextValue());
                log.setExtensionName(mainExecutionLocation.path("workflowExtensionName").getTextValue());
                log.save();
            } catch (IOException e) {
                ExecutionLogMigration001.log.error("Cannot migrate log with correlation id:" + log.getCorrelationId() + " executed at " + log.getExecutedAt(), e);
            }
        }
    }
}
