/*
 * Jira cloud-migration listener that, when a migration starts, uploads one JSON document
 * describing this server instance. It supplies the cloud app key, the server key, the access
 * scopes it needs, and a table that maps server workflow rule classes to cloud rule names.
 * onStartAppMigration logs the migration details and hands off to transferData. transferData
 * builds an AppData bean from the system link types, the counts of stored actions, the base URL
 * and the license, then writes it with Jackson to the gateway.
 */
package com.fenvedex.jmwe.migration;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.jira.JiraAppCloudMigrationListenerV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.fenvedex.jmwe.actions.services.EventBasedActionStorageService;
import com.fenvedex.jmwe.actions.services.ScheduledActionStorageService;
import com.fenvedex.jmwe.sharedextensions.services.SharedActionStorageService;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMWEAppDataMigrationListener implements DiscoverableListener, JiraAppCloudMigrationListenerV1 {
    private static final Logger log = LoggerFactory.getLogger(JMWEAppDataMigrationListener.class);
    /**
     * Injected collaborators held for the listener's lifetime; the license manager supplies both
     * the server app key and the source license details.
     */
    private final PluginLicenseManager licenseManager;
    private final PluginAccessor pluginAccessor;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final SharedActionStorageService sharedActionStorageService;
    private final EventBasedActionStorageService eventBasedActionStorageService;
    private final ScheduledActionStorageService scheduledActionStorageService;
    private final JiraBaseUrls jiraBaseUrls;

    /**
     * The constructor only stores its collaborators, so no Jira state is read until the migration
     * framework calls a listener method.
     */
    @Inject
    public JMWEAppDataMigrationListener(PluginLicenseManager pluginLicenseManager, PluginAccessor pluginAccessor, IssueLinkTypeManager issueLinkTypeManager, SharedActionStorageService sharedActionStorageService, EventBasedActionStorageService eventBasedActionStorageService, ScheduledActionStorageService scheduledActionStorageService, JiraBaseUrls jiraBaseUrls) {
        this.licenseManager = pluginLicenseManager;
        this.pluginAccessor = pluginAccessor;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.sharedActionStorageService = sharedActionStorageService;
        this.eventBasedActionStorageService = eventBasedActionStorageService;
        this.scheduledActionStorageService = scheduledActionStorageService;
        this.jiraBaseUrls = jiraBaseUrls;
    }

    /**
     * Looks up this plugin by its own server key and chooses one of two cloud keys from its
     * version. A version such as 1.2.0-SNAPSHOT contains SNAPSHOT and selects the first key; a
     * version like 1.2.0 selects the second.
     */
    @Override
    public String getCloudAppKey() {
        log.info("JMWE Migration getCloudAppKey invoked");
        return pluginAccessor.getPlugin(getServerAppKey()).getPluginInformation().getVersion().contains("SNAPSHOT") ? "com.fenvedex.mwec" : "com.fenvedex.jmwe.jira-misc-workflow-extensions";
    }

    /**
     * getCloudAppKey uses this value to find the plugin, so both methods always refer to the same
     * plugin.
     */
    @Override
    public String getServerAppKey() {
        return licenseManager.getPluginKey();
    }

    /**
     * Each call builds a new mutable set holding the four scopes this migration declares.
     */
    @Override
    public Set<AccessScope> getDataAccessScopes() {
        return Stream.of(AccessScope.APP_DATA_OTHER, AccessScope.PRODUCT_DATA_OTHER, AccessScope.MIGRATION_TRACING_IDENTITY, AccessScope.MIGRATION_TRACING_PRODUCT).collect(Collectors.toCollection(HashSet::new));
    }


    /**
     * A new map is built on each call, keyed by the fully qualified server class name. Several
     * server classes collapse into one cloud name: the parent, linked-issue, whole-issue and
     * other-field copy functions all map to CopyMultipleFieldsFunction, and the parent and linked
     * transitions map to TransitionIssueFunction.
     */
    @Override
    public Map<String, String> getSupportedWorkflowRuleMappings() {
        log.info("JMWE Migration getSupportedWorkflowRuleMappings invoked");
        Map<String, String> map = new HashMap<>();
        map.put("com.fenvedex.jmwe.plugins.functions.IncreaseFieldValueFunction", "IncreaseFieldValueFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.SetFieldFromUserPropFunction", "SetFieldFromUserPropFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.AddFieldValueToParentFunction", "CopyMultipleFieldsFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.CopyFieldValueToParentFunction", "CopyMultipleFieldsFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.CopyFieldValueFromParentFunction", "CopyMultipleFieldsFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.CopyFieldValueFromLinkedIssueFunction", "CopyMultipleFieldsFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.CopyFieldValueToLinkedIssuesFunction", "CopyMultipleFieldsFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.CopyIssueFieldsFunction", "CopyMultipleFieldsFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.SetFieldValueOfLinkedIssuesFunction", "SetFieldValueFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.SetFieldValueFunction", "SetFieldValueFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.AssignToRoleMemberFunction", "AssignToRoleMemberFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.AssignToLastRoleMemberFunction", "AssignToLastRoleMemberFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.TransitionIssueFunction", "TransitionIssueFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.CreateIssueFunction", "CreateIssueFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.TransitionParentIssueFunction", "TransitionIssueFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.TransitionLinkedIssuesFunction", "TransitionIssueFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.CopyValueFromOtherFieldPostFunction", "CopyMultipleFieldsFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.CommentIssueFunction", "CommentIssueFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.CommentLinkedIssuesFunction", "CommentIssueFunction");
        // The Groovy-based function, condition and validator map to the Scripted rule names on the
        // cloud side.
        map.put("com.fenvedex.jmwe.plugins.functions.GroovyFunction", "ScriptedPostFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.EmailIssueFunction", "EmailIssueFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.LinkIssuesFunction", "LinkIssuesFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.UnlinkIssuesFunction", "UnlinkIssuesFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.SetEntityPropertyValueFunction", "SetEntityPropertyValueFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.ClearFieldValueFunction", "ClearFieldsFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.ClearFieldValueOfLinkedIssuesFunction", "ClearFieldsFunction");
        map.put("com.fenvedex.jmwe.plugins.functions.DisplayMessageToUserFunction", "DisplayMessageToUser");
        // Conditions and validators follow. The plural LinkedIssuesStatus server classes map to
        // the singular LinkedIssueStatus cloud names.
        map.put("com.fenvedex.jmwe.plugins.conditions.CurrentStatusCondition", "CurrentStatusCondition");
        map.put("com.fenvedex.jmwe.plugins.conditions.LinkedIssuesStatusCondition", "LinkedIssueStatusCondition");
        map.put("com.fenvedex.jmwe.plugins.conditions.GroovyCondition", "ScriptedCondition");
        map.put("com.fenvedex.jmwe.plugins.conditions.LinkedIssuesCondition", "LinkedIssuesCondition");
        map.put("com.fenvedex.jmwe.plugins.conditions.GenericUserCondition", "UserCondition");
        map.put("com.fenvedex.jmwe.plugins.validators.FieldRequiredValidator", "FieldRequiredValidator");
        map.put("com.fenvedex.jmwe.plugins.validators.LinkedIssuesStatusValidator", "LinkedIssueStatusValidator");
        map.put("com.fenvedex.jmwe.plugins.validators.CommentRequiredValidator", "CommentRequiredValidator");
        map.put("com.fenvedex.jmwe.plugins.validators.GroovyValidator", "ScriptedValidator");
        map.put("com.fenvedex.jmwe.plugins.validators.IssueLinkingValidator", "LinkedIssuesValidator");
        map.put("com.fenvedex.jmwe.plugins.validators.GenericUserValidator", "UserValidator");
        return map;
    }

    /**
     * The migration framework calls this entry point. The details are logged only for tracing, and
     * transferData does the transfer with the same gateway and transfer id.
     */
    @Override
    public void onStartAppMigration(AppCloudMigrationGateway gateway, String transferId, MigrationDetailsV1
                                            migrationDetails) {
        log.info("JMWE Migration listener invoked");
        log.info("transferId=" + transferId);
        log.info("migrationId=" + migrationDetails.getMigrationId() + "\n" +
                         "scopeId=" + migrationDetails.getMigrationScopeId() + "\n" +
                         "jiraClientKey=" + migrationDetails.getJiraClientKey() + "\n" +
                         "cloudUrl=" + migrationDetails.getCloudUrl() + "\n" +
                         "name=" + migrationDetails.getName() + "\n" +
                         "createdAt=" + migrationDetails.getCreatedAt()
        );
        this.transferData(gateway, transferId);
    }

    /**
     * Builds the AppData snapshot, then writes it as a single upload. Any IOException from
     * creating, writing or closing the stream is logged rather than thrown, so onStartAppMigration
     * returns normally after an upload error.
     */
    private void transferData(AppCloudMigrationGateway gateway, String transferId) {
        AppData appData = new AppData();
        // Keys are link type ids as strings; values are the fixed names for the three recognised
        // system link kinds.
        Map<String, String> map = new HashMap<>(3);
        Collection<IssueLinkType> issueLinkTypes = issueLinkTypeManager.getIssueLinkTypes(false);
        for(IssueLinkType issueLinkType : issueLinkTypes) {
            // The sub-task check runs first and continues, so a sub-task type is never also
            // matched by style. Types that match none of the three checks are left out of the map.
            // For example, a type with id 10001 and style jira_gh_epic_story becomes the entry
            // "10001" -> "Epic-Story Link".
            if(issueLinkType.isSubTaskLinkType()) {
                map.put(String.valueOf(issueLinkType.getId()), "jira_subtask_link");
                continue;
            }
            if("jira_gh_epic_story".equals(issueLinkType.getStyle())) {
                map.put(String.valueOf(issueLinkType.getId()), "Epic-Story Link");
                continue;
            }
            // This is the last check in the loop body, so it needs no continue.
            if("jira_jpos_parent_child".equals(issueLinkType.getStyle())) {
                map.put(String.valueOf(issueLinkType.getId()), "Portfolio Parent Link");
            }
        }
        appData.setSystemLinkTypeMapping(map);
        // Each count is the size of the full list returned by its storage service.
        appData.setSharedActionsCount(sharedActionStorageService.listAll().size());
        appData.setEventActionsCount(eventBasedActionStorageService.listAll().size());
        appData.setScheduledActionsCount(scheduledActionStorageService.listAll().size());
        appData.setJiraSourceInstance(jiraBaseUrls .baseUrl());
        // getLicense returns an option. With no license, jiraSourceSEN stays null; a license
        // without an entitlement number also gives null through getOrElse.
        if(licenseManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = licenseManager.getLicense().get();
            appData.setJiraSourceSEN(pluginLicense.getSupportEntitlementNumber().getOrElse((String) null));
        }
        try {
            // The upload is created under the label appData for this transfer id, and Jackson
            // serializes AppData through its getters straight into the gateway stream.
            OutputStream outputStream = gateway.createAppData(transferId, "appData");
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.writeValue(outputStream, appData);
            outputStream.close();
        } catch (IOException e) {
            log.error("Error uploading migration data to the cloud", e);
        }
    }

    /**
     * Serializable bean sent to the cloud. Jackson writes it through its public getters and writes
     * unset fields as null, for example jiraSourceSEN when there is no license. The XmlElement
     * annotations mark the same six fields for JAXB.
     */
    @XmlRootElement
    public static class AppData implements Serializable {
        @XmlElement
        private Map<String, String> systemLinkTypeMapping;
        @XmlElement
        private String jiraSourceInstance;
        @XmlElement
        private String jiraSourceSEN;
        @XmlElement
        private Integer sharedActionsCount;
        @XmlElement
        private Integer eventActionsCount;
        @XmlElement
        private Integer scheduledActionsCount;

        /**
         * All-arguments constructor; transferData uses the no-argument constructor and the setters
         * instead.
         */
        public AppData(Map<String, String> systemLinkTypeMapping, String jiraSourceInstance, String jiraSourceSEN, Integer sharedActionsCount, Integer eventActionsCount, Integer scheduledActionsCount) {
            this.systemLinkTypeMapping = systemLinkTypeMapping;
            this.jiraSourceInstance = jiraSourceInstance;
            this.jiraSourceSEN = jiraSourceSEN;
            this.sharedActionsCount = sharedActionsCount;
            this.eventActionsCount = eventActionsCount;
            this.scheduledActionsCount = scheduledActionsCount;
        }

        /**
         * Needed for the setter-based filling in transferData.
         */
        public AppData() {
        }

        /**
         * The setters keep the references they are given; the mapping is stored, not copied.
         */
        public void setSystemLinkTypeMapping(Map<String, String> systemLinkTypeMapping) {
            this.systemLinkTypeMapping = systemLinkTypeMapping;
        }

        public void setJiraSourceInstance(String jiraSourceInstance) {
            this.jiraSourceInstance = jiraSourceInstance;
        }

        public void setJiraSourceSEN(String jiraSourceSEN) {
            this.jiraSourceSEN = jiraSourceSEN;
        }

        public void setSharedActionsCount(Integer sharedActionsCount) {
            this.sharedActionsCount = sharedActionsCount;
        }

        public void setEventActionsCount(Integer eventActionsCount) {
            this.eventActionsCount = eventActionsCount;
        }

        public void setScheduledActionsCount(Integer scheduledActionsCount) {
            this.scheduledActionsCount = scheduledActionsCount;
        }

        /**
         * The getters fix the JSON property names in the upload, such as systemLinkTypeMapping and
         * jiraSourceSEN, so renaming one changes the document the cloud side receives.
         */
        public Map<String, String> getSystemLinkTypeMapping() {
            return systemLinkTypeMapping;
        }

        public String getJiraSourceInstance() {
            return jiraSourceInstance;
        }

        public String getJiraSourceSEN() {
            return jiraSourceSEN;
        }

        public Integer getSharedActionsCount() {
            return sharedActionsCount;
        }

        public Integer getEventActionsCount() {
            return eventActionsCount;
        }

        public Integer getScheduledActionsCount() {
            return scheduledActionsCount;
        }

    }
}
