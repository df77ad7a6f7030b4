// Stand-in for Jira's ComponentAccessor (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.component;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.user.UserKeyService;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;

public class ComponentAccessor {
    private static volatile Worker worker;

    public interface Worker {
        <T> T getComponent(Class<T> componentClass);

        <T> T getOSGiComponentInstanceOfType(Class<T> componentClass);
    }

    public static Worker initialiseWorker(Worker componentAccessorWorker) {
        Worker old = worker;
        worker = componentAccessorWorker;
        return old;
    }

    /**
     * Before initialiseWorker, this and every getter below throw NullPointerException here, unlike
     * Jira, which throws IllegalStateException.
     */
    public static <T> T getComponent(Class<T> componentClass) {
        return worker.getComponent(componentClass);
    }

    public static <T> T getComponentOfType(Class<T> componentClass) {
        return getComponent(componentClass);
    }

    public static <T> T getOSGiComponentInstanceOfType(Class<T> componentClass) {
        return worker.getOSGiComponentInstanceOfType(componentClass);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }

    public static GlobalPermissionManager getGlobalPermissionManager() {
        return getComponent(GlobalPermissionManager.class);
    }

    public static PermissionManager getPermissionManager() {
        return getComponent(PermissionManager.class);
    }

    public static com.atlassian.jira.workflow.WorkflowManager getWorkflowManager() {
        return getComponent(com.atlassian.jira.workflow.WorkflowManager.class);
    }

    public static UserManager getUserManager() {
        return getComponent(UserManager.class);
    }

    public static GroupManager getGroupManager() {
        return getComponent(GroupManager.class);
    }

    public static PluginAccessor getPluginAccessor() {
        return getComponent(PluginAccessor.class);
    }

    public static IssueManager getIssueManager() {
        return getComponent(IssueManager.class);
    }

    public static IssueLinkManager getIssueLinkManager() {
        return getComponent(IssueLinkManager.class);
    }

    public static ChangeHistoryManager getChangeHistoryManager() {
        return getComponent(ChangeHistoryManager.class);
    }

    public static CustomFieldManager getCustomFieldManager() {
        return getComponent(CustomFieldManager.class);
    }

    public static ConstantsManager getConstantsManager() {
        return getComponent(ConstantsManager.class);
    }

    public static WatcherManager getWatcherManager() {
        return getComponent(WatcherManager.class);
    }

    public static UserPropertyManager getUserPropertyManager() {
        return getComponent(UserPropertyManager.class);
    }

    public static UserKeyService getUserKeyService() {
        return getComponent(UserKeyService.class);
    }

    public static I18nHelper.BeanFactory getI18nHelperFactory() {
        return getComponent(I18nHelper.BeanFactory.class);
    }

    public static AvatarService getAvatarService() {
        return getComponent(AvatarService.class);
    }

    public static com.atlassian.jira.issue.RendererManager getRendererManager() {
        return getComponent(com.atlassian.jira.issue.RendererManager.class);
    }

    public static com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager getFieldLayoutManager() {
        return getComponent(com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager.class);
    }

    public static com.atlassian.jira.issue.AttachmentManager getAttachmentManager() {
        return getComponent(com.atlassian.jira.issue.AttachmentManager.class);
    }

    public static com.atlassian.jira.issue.security.IssueSecurityLevelManager getIssueSecurityLevelManager() {
        return getComponent(com.atlassian.jira.issue.security.IssueSecurityLevelManager.class);
    }
}
