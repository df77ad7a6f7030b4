// Stand-in for Insight's ObjectFacade (the plug-in's host), written for this project from its callers.
package com.riadalabs.jira.plugins.insight.channel.external.api.facade;

import com.riadalabs.jira.plugins.insight.common.exception.InsightException;
import com.riadalabs.jira.plugins.insight.services.model.MutableObjectAttributeBean;
import com.riadalabs.jira.plugins.insight.services.model.ObjectAttributeBean;
import com.riadalabs.jira.plugins.insight.services.model.ObjectBean;

public interface ObjectFacade {
    ObjectBean loadObjectBean(String objectKey) throws InsightException;

    ObjectAttributeBean loadObjectAttributeBean(int objectId, String attributeName) throws InsightException;

    ObjectAttributeBean storeObjectAttributeBean(MutableObjectAttributeBean objectAttributeBean) throws InsightException;
}
