/*
 * Base for pages that edit draft post functions belonging to a shared, event-based or scheduled
 * action. The owning action is identified by one request value, prefixActionId, shaped as type_id
 * (for example "Event_42"). The getters here split that value to get the action id, the action
 * type and the editor URL to return to. Subclasses supply the parameter form HTML.
 */
package com.fenvedex.jmwe.webwork;

import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.fenvedex.jmwe.actions.models.ActionType;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractPostFunctionEditor extends JiraWebActionSupport {

    protected String prefixActionId;
    protected String draftPostFunctionId;

    public abstract String getDescriptorHtml();

    public String getPrefixActionId() {
        return prefixActionId;
    }

    public String getActionId() {
        // Takes the second underscore-separated part, so "Event_42" gives "42". A value with no
        // underscore has no index 1, so this throws.
        return prefixActionId.split("_")[1];
    }

    public ActionType getActionType() {
        // "Event_42" becomes "EVENT" and is looked up with Enum.valueOf, which throws
        // IllegalArgumentException when no ActionType constant has that name.
        return ActionType.valueOf(prefixActionId.split("_")[0].toUpperCase());
    }

    public void setPrefixActionId(String prefixActionId) {
        this.prefixActionId = prefixActionId;
    }

    public String getDraftPostFunctionId() {
        return draftPostFunctionId;
    }

    public void setDraftPostFunctionId(String draftPostFunctionId) {
        this.draftPostFunctionId = draftPostFunctionId;
    }

    public String getReturnUrl() {
        return getReturnActionUrl();
    }

    private String getReturnActionUrl() {
        if (StringUtils.isNotBlank(prefixActionId)) {
            String[] prefixIdArray = prefixActionId.split("_");
            // Compared case-sensitively, unlike getActionType, so only "Shared", "Event" and
            // "Scheduled" give a URL. Any other prefix, or a blank prefixActionId, falls through
            // to null.
            switch (prefixIdArray[0]) {
                case "Shared":
                    return "/secure/JMWESharedActionEditor!Default.jspa?actionId=" + prefixIdArray[1] + "&draft=true";
                case "Event":
                    return "/secure/JMWEEventBasedActionEditor!Default.jspa?actionId=" + prefixIdArray[1] + "&draft=true";
                case "Scheduled":
                    return "/secure/JMWEScheduledActionEditor!Default.jspa?actionId=" + prefixIdArray[1] + "&draft=true";
                default:
                    break;
            }
        }
        return null;
    }
}
