// Stand-in for Jira's OfBizConnectionFactory (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.ofbiz;

import org.ofbiz.core.entity.config.DatasourceInfo;

public interface OfBizConnectionFactory {
    DatasourceInfo getDatasourceInfo();
}
