// Stand-in for Jira's DefaultOfBizConnectionFactory (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.ofbiz;

import jira.standin.Database;

import org.ofbiz.core.entity.config.DatasourceInfo;
import org.ofbiz.core.entity.config.EntityConfigUtil;

/** Connections to Jira's own database. */
public class DefaultOfBizConnectionFactory implements OfBizConnectionFactory {
    @Override
    public DatasourceInfo getDatasourceInfo() {
        return EntityConfigUtil.getInstance().getDatasourceInfo(Database.HELPER_NAME);
    }
}
