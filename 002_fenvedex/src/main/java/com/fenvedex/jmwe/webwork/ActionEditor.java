/*
 * Base for the pages that edit a shared, event-based or scheduled action, parameterised by the
 * storage service for that kind of action. It lists the workflow post-function modules a user may
 * add, minus an exclusion list built from a constant plus the jmwe.actions.excluded.functions
 * system property. It exposes that list and the names of the excluded apps to the view, both as
 * objects and as JSON. doCancel deletes the stored action and sends the user to the subclass's
 * list page. actionId, draft and extensionJson are filled from the request through their setters.
 */
package com.fenvedex.jmwe.webwork;

import com.atlassian.jira.plugin.workflow.WorkflowFunctionModuleDescriptor;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.Constants;
import com.fenvedex.jmwe.sharedextensions.models.ExtensionDescriptorModel;
import com.fenvedex.jmwe.sharedextensions.services.WorkflowExtensionStorageService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;

public abstract class ActionEditor<T extends WorkflowExtensionStorageService> extends JiraWebActionSupport {

    protected String actionId;
    protected boolean draft;
    private String extensionJson;

    private final PluginLicenseManager licenseManager;
    private final PluginAccessor pluginAccessor;
    private final T actionStorageService;

    public ActionEditor(PluginLicenseManager licenseManager, PluginAccessor pluginAccessor, T actionStorageService) {
        this.licenseManager = licenseManager;
        this.pluginAccessor = pluginAccessor;
        this.actionStorageService = actionStorageService;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    /**
     * Returns the support entitlement number of the app licence, or null when no licence is
     * present or the licence carries no number.
     */
    public String getSEN() {
        if (licenseManager.getLicense().isDefined()) {
            return licenseManager.getLicense().get().getSupportEntitlementNumber().getOrElse((String) null);
        }
        return null;
    }

    public List<WorkflowFunctionModuleDescriptor> getWorkflowModuleDescriptors() throws PluginParseException {
        List<WorkflowFunctionModuleDescriptor> moduleDescriptors = new ArrayList<>(
                pluginAccessor.getActiveModuleDescriptorsByClass(WorkflowFunctionModuleDescriptor.class));
        // Keeps only enabled, non-unique modules whose complete key does not start with an
        // excluded key, then sorts them by the descriptors' natural order.
        moduleDescriptors = moduleDescriptors.stream()
                .filter(moduleDescriptor -> !isExcludedModule(moduleDescriptor.getCompleteKey())
                        && moduleDescriptor.isEnabled()
                        && !moduleDescriptor.isUnique())
                .collect(java.util.stream.Collectors.toList());
        Collections.sort(moduleDescriptors);
        return moduleDescriptors;
    }

    private boolean isExcludedModule(String completeModuleKey) {
        List<String> excludedKeys = getExcludedKeys();
        // Prefix match: an entry holding just a plugin key excludes every module of that plugin,
        // while a plugin:module entry excludes only the modules whose keys begin with it.
        return excludedKeys.stream().anyMatch(excludedKey -> completeModuleKey.startsWith(excludedKey));
    }

    public List<String> getFilteredOutApps() throws PluginParseException {
        List<String> keys = getExcludedKeys();
        List<String> apps = new ArrayList<>();
        for (String key : keys) {
            // Only entries without a colon are treated as plugin keys. Keys of plugins that aren't
            // installed are skipped, so the result can be shorter than the exclusion list.
            if (!key.contains(":")) {
                if (pluginAccessor.getPlugin(key) != null) {
                    apps.add(pluginAccessor.getPlugin(key).getName());
                }
            }
        }
        return apps;
    }

    public String doCancel() throws Exception {
        // Deletes the stored action with this id before redirecting. The string passed to
        // getRedirect is only a fallback for when no return URL is set.
        actionStorageService.deleteById(actionId);
        setReturnUrl(getReturnActionListUrl());
        return getRedirect("not used");
    }

    public abstract String getReturnActionListUrl();

    public abstract String getActionType();

    private List<String> getExcludedKeys() {
        String excludedKeys = Constants.EXCLUDED_POST_FUNCTIONS_KEYS;
        // With the property set to "x,y:z", the list becomes the constant's entries plus "x" and
        // "y:z". Entries are not trimmed, so "x, y" yields " y", which only matches keys that
        // begin with a space.
        if (StringUtils.isNoneBlank(System.getProperty("jmwe.actions.excluded.functions"))) {
            excludedKeys = excludedKeys.concat(",").concat(System.getProperty("jmwe.actions.excluded.functions"));
        }
        return Arrays.asList(excludedKeys.split(","));
    }

    public String getWorkflowModuleDescriptorsJson() throws IOException {
        List<ExtensionDescriptorModel> models = getWorkflowModuleDescriptors().stream()
                .map(ExtensionDescriptorModel::from)
                .collect(Collectors.toList());
        // Maps each descriptor to an ExtensionDescriptorModel and writes the list with Jackson as
        // indented JSON.
        return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(models);
    }

    public String getFilteredOutAppsJson() throws PluginParseException, IOException {
        List<String> keys = getExcludedKeys();
        List<String> apps = new ArrayList<>();
        for (String key : keys) {
            if (!key.contains(":")) {
                if (pluginAccessor.getPlugin(key) != null) {
                    apps.add(pluginAccessor.getPlugin(key).getName());
                }
            }
        }
        // The same app names as getFilteredOutApps, written as an indented JSON array.
        return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(apps);
    }

    public boolean isDraft() {
        return draft;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public String getExtensionJson() {
        return extensionJson;
    }

    public void setExtensionJson(String extensionJson) {
        this.extensionJson = extensionJson;
    }
}
