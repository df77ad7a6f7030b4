// Stand-in for Insight's ObjectTypeAttributeFacade (the plug-in's host), written for this project from its callers.
package com.riadalabs.jira.plugins.insight.channel.external.api.facade;

import com.riadalabs.jira.plugins.insight.common.exception.InsightException;
import com.riadalabs.jira.plugins.insight.services.model.ObjectTypeAttributeBean;

import java.util.List;

public interface ObjectTypeAttributeFacade {
    List<ObjectTypeAttributeBean> findObjectTypeAttributeBeans(int objectTypeId) throws InsightException;

    ObjectTypeAttributeBean loadObjectTypeAttributeBean(int id) throws InsightException;
}
