/*
 * Supplies the data for the configuration screens of a workflow post function that creates an
 * issue, and turns the submitted form back into stored descriptor arguments.
 * getVelocityParamsForInput fills the add screen with every project and its issue types (also as
 * JSON), link types, copyable fields, project roles and a default summary template.
 * getVelocityParamsForView reads a saved FunctionDescriptor's arguments, decoding the
 * template-encoded ones, and resolves stored ids into display names. getVelocityParamsForEdit runs
 * input first and then view, so saved values replace the defaults for any key both set.
 * getDescriptorParams goes the other way, encoding script and template values and filling defaults
 * for missing form values.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.adapter.jackson.ObjectMapper;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Post function factory for the configuration of a post function that creates a new issue.
 */
public class WorkflowCreateIssueFunction extends AbstractConditionalWorkflowFunction
        implements WorkflowPluginFunctionFactory {

    /**
     * These keys name both the stored descriptor arguments and the Velocity parameters:
     * getDescriptorParams writes under them and getVelocityParamsForView reads the same names
     * back, so a renamed key no longer finds values saved under the old name.
     */
    public static final String ISSUETYPE = "issuetype";
    static final String CREATE_MULTIPLE = "createMultiple";
    static final String ITERATION_SCRIPT = "iterationScript";
    static final String RUN_POST_CREATION_SCRIPT = "runPostCreationScript";
    static final String POST_CREATION_SCRIPT = "postCreationScript";
    public static final String CALCULATED_ISSUE_TYPE = "calculatedIssueType";
    private Logger log = LoggerFactory.getLogger(WorkflowCreateIssueFunction.class);
    private final WorkflowUtils workflowUtils;
    private final FieldCollectionsUtils fieldCollectionsUtils;
    private final ProjectManager projectManager;
    private final IssueTypeManager issueTypeManager;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final ProjectRoleManager projectRoleManager;

    private static final String LINK_TYPES_LIST = "linkTypeList";
    private static final String FIELD_LIST = "fieldList";
    private static final String FIELD_MAP = "fieldMap";

    public static final String PROJECT_KEY = "projectKey";
    public static final String FIELDS_TO_SET = "fieldsToSet";
    public static final String CALCULATED_PROJECT_KEY = "calculatedProjectKey";
    public static final String PARENT_ISSUE_TYPE = "parentIssueType";
    public static final String CALCULATED_PARENT_ISSUE = "calculatedParentIssue";
    public static final String SELECTED_LINK_TYPE = "selectedLinkType";
    public static final String COMMENT_ISSUE = "commentIssue";
    public static final String COMMENT_TYPE = "commentType";
    public static final String RAW_VALUE = "rawValue";
    public static final String COMMENT = "comment";
    public static final String SEND_NOTIF = "sendNotification";
    public static final String RESTRICT_TO_GROUP = "restrictToGroup";
    public static final String RESTRICT_TO_ROLE = "restrictToProjectRole";
    public static final String RESTRICT_TO_ROLE_NAME = "restrictToProjectRoleName";
    public static final String RESTRICT_TO_INTERNAL = "restrictToInternal";

    public static final String RUN_AS_USER = "runAsUser";

    /**
     * Project key written by getDescriptorParams when no project key can be extracted from the
     * form.
     */
    public static final String SAME_AS_CURRENT_ISSUE = "$sameAsCurrentIssue$";
    /**
     * Issue type value meaning the type comes from a script; the view then exposes the calculated
     * issue type and parent settings instead of looking up a real type.
     */
    public static final String CALCULATED = "$calculated$";
    /**
     * Direction prefix of a selected link type value such as "inward:10000"; any other prefix is
     * treated as outward.
     */
    static final String INWARD = "inward";

    /**
     * Velocity key for the display label of the chosen link direction, or an invalid-link marker.
     */
    private static final String LINK_TYPE_NAME = "linkTypeName";

    public WorkflowCreateIssueFunction(WorkflowUtils workflowUtils, FieldCollectionsUtils fieldCollectionsUtils, ThirdPartyPluginLicenseStorageManager licenseManager,
                                       ProjectManager projectManager, IssueTypeManager issueTypeManager,
                                       IssueLinkTypeManager issueLinkTypeManager, ProjectRoleManager projectRoleManager) {
        // The license storage manager is passed to the superclass; the remaining collaborators are
        // kept for building screen data.
        super(licenseManager);
        this.workflowUtils = workflowUtils;
        this.fieldCollectionsUtils = fieldCollectionsUtils;
        this.projectManager = projectManager;
        this.issueTypeManager = issueTypeManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.projectRoleManager = projectRoleManager;
    }

    /**
     * Input runs before view on purpose: view overwrites shared keys such as fieldsToSet,
     * commentType, fieldList, fieldMap and linkUtil with the saved values instead of the
     * add-screen defaults.
     */
    @Override
    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    /**
     * Project entry for the screen, serialized to JSON together with its issue types so the
     * template can offer the issue types of the chosen project.
     */
    @XmlRootElement
    public static class ProjectDef {
        @XmlElement
        public String key;
        @XmlElement
        public String name;

        @XmlElement
        public List<IssueTypeDef> issueTypes = new ArrayList<IssueTypeDef>();

        public ProjectDef(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public void addIssueType(IssueTypeDef issueTypeDef) {
            issueTypes.add(issueTypeDef);
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public List<IssueTypeDef> getIssueTypes() {
            return issueTypes;
        }
    }

    /**
     * Issue type entry for the screen; the subtask flag lets the template decide whether parent
     * settings apply.
     */
    @XmlRootElement
    public static class IssueTypeDef {
        @XmlElement
        public String id;

        @XmlElement
        public String name;

        @XmlElement
        public Boolean subtask;

        public IssueTypeDef(String id, String name, Boolean subtask) {
            this.id = id;
            this.name = name;
            this.subtask = subtask;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Boolean getSubtask() {
            return subtask;
        }
    }

    /**
     * Action and value pair applied to one field of the new issue, for example action "template"
     * with a template text. The no-argument constructor lets Jackson build instances when
     * getVelocityParamsForView reads saved JSON.
     */
    @XmlRootElement
    public static class FieldAction {
        @XmlElement
        public String action;
        @XmlElement
        public String value;

        public FieldAction() {
        }

        public FieldAction(String action, String value) {
            this.action = action;
            this.value = value;
        }

        public String getAction() {
            return action;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Concrete map type so Jackson can learn from the generic superclass that each value is a
     * FieldAction; the keys are field ids.
     */
    @XmlRootElement
    public static class FieldsToSet extends HashMap<String, FieldAction> {
    }

    protected void getVelocityParamsForInput(Map velocityParams) {
        ArrayList<ProjectDef> projects = new ArrayList<ProjectDef>();
        // Keyed by issue type id so a type shared by several projects appears only once in the
        // flat list; for example two projects both using the type with id "1" yield one entry.
        Map<String, IssueTypeDef> issueTypes = new HashMap<String, IssueTypeDef>();
        for (Project project : projectManager.getProjectObjects()) {

            ProjectDef projectDef = new ProjectDef(project.getKey(), project.getName());
            projects.add(projectDef);

            for (final IssueType issueType : project.getIssueTypes()) {
                IssueTypeDef issueTypeDef = new IssueTypeDef(issueType.getId(), issueType.getName(), issueType.isSubTask());
                projectDef.addIssueType(issueTypeDef);
                issueTypes.put(issueTypeDef.id, issueTypeDef);
            }
        }

        velocityParams.put("projects", projects);
        // The same project list is also serialized to JSON for use inside the template.
        velocityParams.put("projectsAsJSONHtml", new ObjectMapper().writeValueAsString(projects));

        // Values come from a HashMap, so the order of the flat issue type list is not defined.
        ArrayList<IssueTypeDef> issueTypeDefs = new ArrayList<IssueTypeDef>(issueTypes.values());
        velocityParams.put("issueTypes", issueTypeDefs);
        velocityParams.put("issueTypesAsJSONHtml", new ObjectMapper().writeValueAsString(issueTypeDefs));

        Collection<IssueLinkType> issueLinkTypes = issueLinkTypeManager.getIssueLinkTypes(true);
        velocityParams.put(LINK_TYPES_LIST, Collections.unmodifiableCollection(issueLinkTypes));
        velocityParams.put("linkUtil", new LinkUtil());

        // The id map lets the template look fields up by id; if two fields shared an id, the later
        // one would replace the earlier.
        List<Field> fields = fieldCollectionsUtils.getCopyToFields();
        Map<String,Field> fieldMap = new HashMap<String, Field>();
        for (Field f : fields) {
            fieldMap.put(f.getId(), f);
        }
        velocityParams.put(FIELD_LIST, Collections.unmodifiableList(fields));
        velocityParams.put(FIELD_MAP, fieldMap);

        // ListOrderedMap keeps insertion order, so the empty pair added first stays first as the
        // no-role option; role ids are stored as strings to match the string argument read back in
        // the view.
        ListOrderedMap projectRoleMap = new ListOrderedMap();
        projectRoleMap.put("", "");
        for (ProjectRole projectRole : projectRoleManager.getProjectRoles()) {
            projectRoleMap.put(projectRole.getId().toString(), projectRole.getName());
        }
        velocityParams.put("projectroles", projectRoleMap);

        // Default for new configurations: the summary is set from a template that prefixes "CLONE
        // - " to the current issue's summary, and comments default to the template type.
        Map<String,FieldAction> fieldsToSet = new HashMap();
        fieldsToSet.put("summary", new FieldAction("template", "CLONE - <%=issue.get(\"summary\")%>"));
        velocityParams.put(FIELDS_TO_SET, fieldsToSet);
        velocityParams.put(COMMENT_TYPE, "template");

    }

    @Override
    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
        FunctionDescriptor functionDescriptor = null;
        // Only a FunctionDescriptor carries the args map read below, so any other descriptor is
        // rejected.
        if (!(descriptor instanceof FunctionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }

        functionDescriptor = (FunctionDescriptor) descriptor;
        velocityParams.put(PROJECT_KEY, functionDescriptor.getArgs().get(PROJECT_KEY));
        // Template-valued arguments are stored encoded by getDescriptorParams and must be decoded
        // here before display.
        velocityParams.put(CALCULATED_PROJECT_KEY, Utils.decodeTemplate((String) functionDescriptor.getArgs().get(CALCULATED_PROJECT_KEY)));
        String issueTypeId = (String) functionDescriptor.getArgs().get(ISSUETYPE);
        velocityParams.put(ISSUETYPE, issueTypeId);
        // A calculated issue type has no real type to look up, so both the parent settings and the
        // issue type script are shown.
        if (CALCULATED.equals(issueTypeId)) {
            velocityParams.put("issueTypeName", "Calculated from Groovy Script");
            velocityParams.put(PARENT_ISSUE_TYPE, functionDescriptor.getArgs().get(PARENT_ISSUE_TYPE));
            velocityParams.put(CALCULATED_PARENT_ISSUE, Utils.decodeTemplate((String) functionDescriptor.getArgs().get(CALCULATED_PARENT_ISSUE)));
            velocityParams.put(CALCULATED_ISSUE_TYPE, Utils.decodeTemplate((String) functionDescriptor.getArgs().get(CALCULATED_ISSUE_TYPE)));
        } else {
            // Parent settings are shown only when the stored type is a sub-task; a type that no
            // longer exists is labelled as deleted.
            IssueType issueType = issueTypeManager.getIssueType(issueTypeId);
            if (issueType != null) {
                velocityParams.put("issueTypeName", issueType.getName());
                if (issueType.isSubTask()) {
                    velocityParams.put(PARENT_ISSUE_TYPE, functionDescriptor.getArgs().get(PARENT_ISSUE_TYPE));
                    velocityParams.put(CALCULATED_PARENT_ISSUE, Utils.decodeTemplate((String) functionDescriptor.getArgs().get(CALCULATED_PARENT_ISSUE)));
                }
            } else {
                velocityParams.put("issueTypeName", "Deleted issue type");
            }
        }
        velocityParams.put(RUN_AS_USER, functionDescriptor.getArgs().get(RUN_AS_USER));

        // Field actions are stored as encoded JSON; unreadable JSON is logged and replaced by an
        // empty map, so the view still renders.
        final String fieldsToSetJSON = Utils.decodeTemplate((String) functionDescriptor.getArgs().get(FIELDS_TO_SET));
        try {
            velocityParams.put(FIELDS_TO_SET, new org.codehaus.jackson.map.ObjectMapper().readValue(fieldsToSetJSON, FieldsToSet.class));
        } catch (IOException e) {
            log.error("Invalid fields to set option: "+fieldsToSetJSON, e);
            velocityParams.put(FIELDS_TO_SET, Collections.EMPTY_MAP);
        }
        // Recomputed here because the view screen calls this method without the input step.
        List<Field> fields = fieldCollectionsUtils.getCopyToFields();
        Map<String,Field> fieldMap = new HashMap<String, Field>();
        for (Field f : fields) {
            fieldMap.put(f.getId(), f);
        }
        velocityParams.put(FIELD_LIST, Collections.unmodifiableList(fields));
        velocityParams.put(FIELD_MAP, fieldMap);

        velocityParams.put(COMMENT_ISSUE, functionDescriptor.getArgs().get(COMMENT_ISSUE));

        String valueType = (String) functionDescriptor.getArgs().get(COMMENT_TYPE);
        velocityParams.put(COMMENT_TYPE, valueType);
        velocityParams.put(COMMENT, Utils.decodeTemplate((String) functionDescriptor.getArgs().get(COMMENT)));

        velocityParams.put(SEND_NOTIF, functionDescriptor.getArgs().get(SEND_NOTIF));

        velocityParams.put(RESTRICT_TO_GROUP, functionDescriptor.getArgs().get(RESTRICT_TO_GROUP));

        // A blank role id becomes an empty string; otherwise the id is kept even when the role no
        // longer exists, and the role name is added only when the role is found.
        String id = (String) functionDescriptor.getArgs().get(RESTRICT_TO_ROLE);
        if (StringUtils.isNotBlank(id)) {
            Long longId = new Long(id);
            ProjectRole projectRole = projectRoleManager.getProjectRole(longId);
            velocityParams.put(RESTRICT_TO_ROLE, id);
            if (projectRole != null) {
                velocityParams.put(RESTRICT_TO_ROLE_NAME, projectRole.getName());
            }
        } else {
            velocityParams.put(RESTRICT_TO_ROLE, "");
        }

        velocityParams.put(RESTRICT_TO_INTERNAL, functionDescriptor.getArgs().get(RESTRICT_TO_INTERNAL));

        velocityParams.put(CREATE_MULTIPLE, functionDescriptor.getArgs().get(CREATE_MULTIPLE));
        velocityParams.put(ITERATION_SCRIPT, Utils.decodeTemplate((String) functionDescriptor.getArgs().get(ITERATION_SCRIPT)));
        velocityParams.put(RUN_POST_CREATION_SCRIPT, functionDescriptor.getArgs().get(RUN_POST_CREATION_SCRIPT));
        velocityParams.put(POST_CREATION_SCRIPT, Utils.decodeTemplate((String) functionDescriptor.getArgs().get(POST_CREATION_SCRIPT)));

        // Stored as "direction:id"; for "inward:10000" the direction is inward and the link type
        // id is 10000. A non-numeric id part yields the invalid link type label.
        String selectedLinkType = (String) functionDescriptor.getArgs().get(SELECTED_LINK_TYPE);
        velocityParams.put(SELECTED_LINK_TYPE, selectedLinkType);
        if (!com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils.isBlank(selectedLinkType)) {
            boolean isInwardLink = selectedLinkType.split(":")[0].equalsIgnoreCase(INWARD);

            try {
                Long linkTypeId = new Long(Long.parseLong(selectedLinkType.split(":")[1]));
                IssueLinkType issueLinkType = com.fenvedex.groovy.LinkUtil.getIssueLinkType(issueLinkTypeManager, linkTypeId);
                if (issueLinkType == null) {
                    velocityParams.put(LINK_TYPE_NAME, "<i>invalid link type</i>");
                } else {
                    // The direction returned by fixDirection replaces the parsed one, and the
                    // selected value is rewritten from it and the type's id so the label and the
                    // form selection agree.
                    isInwardLink = com.fenvedex.groovy.LinkUtil.fixDirection(issueLinkType, isInwardLink);
                    velocityParams.put(LINK_TYPE_NAME, isInwardLink ?
                            issueLinkType.getInward() : issueLinkType.getOutward());
                    velocityParams.put(SELECTED_LINK_TYPE, (isInwardLink ? INWARD : "outward") + ":" + issueLinkType.getId());
                }
            } catch (NumberFormatException e) {
                velocityParams.put(LINK_TYPE_NAME, "<i>invalid link type</i>");
            }
        }
        velocityParams.put("linkUtil", new LinkUtil());

        // Called last, so any parameter the superclass sets takes precedence over the ones above.
        super.getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    public Map<String, String> getDescriptorParams(Map velocityParams) {
        Map<String, String> params = new HashMap<String, String>();

        // A project key that cannot be extracted falls back to the same-as-current-issue marker.
        try {
            params.put(PROJECT_KEY, extractSingleParam(velocityParams, PROJECT_KEY));
        } catch (Exception e) {
            params.put(PROJECT_KEY, SAME_AS_CURRENT_ISSUE);
        }
        // Empty catches leave the key out entirely, so the view later reads null for it.
        try {
            params.put(CALCULATED_PROJECT_KEY, Utils.encodeTemplate(extractSingleParam(velocityParams, CALCULATED_PROJECT_KEY)));
        } catch (Exception e) {
        }

        try {
            params.put(ISSUETYPE, extractSingleParam(velocityParams, ISSUETYPE));
        } catch (Exception e) {
        }
        try {
            params.put(CALCULATED_ISSUE_TYPE, Utils.encodeTemplate(extractSingleParam(velocityParams, CALCULATED_ISSUE_TYPE)));
        } catch (Exception e) {
        }
        try {
            params.put(PARENT_ISSUE_TYPE, extractSingleParam(velocityParams, PARENT_ISSUE_TYPE));
        } catch (Exception e) {
        }
        try {
            params.put(CALCULATED_PARENT_ISSUE, Utils.encodeTemplate(extractSingleParam(velocityParams, CALCULATED_PARENT_ISSUE)));
        } catch (Exception e) {
        }
        try {
            params.put(SELECTED_LINK_TYPE, extractSingleParam(velocityParams, SELECTED_LINK_TYPE));
        } catch (Exception e) {
        }
        // A missing field list defaults to an empty JSON object, which the view can parse without
        // error.
        try {
            params.put(FIELDS_TO_SET, Utils.encodeTemplate(extractSingleParam(velocityParams, FIELDS_TO_SET)));
        } catch (Exception e) {
            params.put(FIELDS_TO_SET, "{}");
        }
        // Yes/no options default to "no" when absent, here and for the post-creation script,
        // comment, notification and internal restriction options below.
        try {
            params.put(CREATE_MULTIPLE, extractSingleParam(velocityParams, CREATE_MULTIPLE));
        } catch (Exception e) {
            params.put(CREATE_MULTIPLE, "no");
        }
        // Only IllegalArgumentException is caught here; it is logged and the script is left out,
        // while any other exception propagates.
        try {
            params.put(ITERATION_SCRIPT, Utils.encodeTemplate(extractSingleParam(velocityParams, ITERATION_SCRIPT)));
        } catch (IllegalArgumentException e) {
            log.warn(e.getMessage(), e);
        }
        try {
            params.put(RUN_POST_CREATION_SCRIPT, extractSingleParam(velocityParams, RUN_POST_CREATION_SCRIPT));
        } catch (Exception e) {
            params.put(RUN_POST_CREATION_SCRIPT, "no");
        }
        try {
            params.put(POST_CREATION_SCRIPT, Utils.encodeTemplate(extractSingleParam(velocityParams, POST_CREATION_SCRIPT)));
        } catch (IllegalArgumentException e) {
            log.warn(e.getMessage(), e);
        }
        try {
            params.put(COMMENT_ISSUE, extractSingleParam(velocityParams, COMMENT_ISSUE));
        } catch (Exception e) {
            params.put(COMMENT_ISSUE, "no");
        }
        // When absent, the comment type defaults to the raw value type, unlike the template
        // default offered on the add screen.
        try {
            params.put(COMMENT_TYPE, extractSingleParam(velocityParams, COMMENT_TYPE));
        } catch (IllegalArgumentException e) {
            params.put(COMMENT_TYPE, RAW_VALUE);
        }
        try {
            params.put(COMMENT, Utils.encodeTemplate(extractSingleParam(velocityParams, COMMENT)));
        } catch (IllegalArgumentException e) {
            log.warn(e.getMessage(), e);
        }
        try {
            params.put(SEND_NOTIF, extractSingleParam(velocityParams, SEND_NOTIF));
        } catch (IllegalArgumentException e) {
            params.put(SEND_NOTIF, "no");
        }
        // An absent group or role restriction is left out of the stored arguments.
        try {
            params.put(RESTRICT_TO_GROUP, extractSingleParam(velocityParams, RESTRICT_TO_GROUP));
        } catch (IllegalArgumentException e) {
            params.remove(RESTRICT_TO_GROUP);
        }
        try {
            params.put(RESTRICT_TO_ROLE, extractSingleParam(velocityParams, RESTRICT_TO_ROLE));
        } catch (IllegalArgumentException e) {
            params.remove(RESTRICT_TO_ROLE);
        }
        try {
            params.put(RESTRICT_TO_INTERNAL, extractSingleParam(velocityParams, RESTRICT_TO_INTERNAL));
        } catch (IllegalArgumentException e) {
            params.put(RESTRICT_TO_INTERNAL, "no");
        }

        try {
            params.put(RUN_AS_USER, extractSingleParam(velocityParams, RUN_AS_USER));
        } catch (IllegalArgumentException e) {
        }
        // Superclass parameters are merged last, replacing any entry above with the same key.
        params.putAll((Map) super.getDescriptorParams(velocityParams));

        return params;
    }

    /**
     * The function is only allowed after the issue create step of a transition.
     */
    @Override
    protected EnumSet<Constraints> getPositionConstraints() {
        return EnumSet.of(Constraints.AFTER_CREATE);
    }
}
