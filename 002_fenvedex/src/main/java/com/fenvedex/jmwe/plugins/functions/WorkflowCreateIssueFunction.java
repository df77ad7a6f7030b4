/*
 * Prepares the configuration screens of a workflow function whose settings choose a target
 * project, issue type, parent, link type, fields to set or copy, and an optional comment, and
 * turns the submitted form back into stored function arguments. getVelocityParamsForInput fills
 * the template map with pick lists and defaults. getVelocityParamsForView reads the saved
 * FunctionDescriptor args and resolves ids into display names. getVelocityParamsForEdit runs input
 * and then view, so the saved values replace the defaults. getDescriptorParams goes the other way:
 * it encodes template values and fills in defaults before merging in the superclass's params.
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
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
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

public class WorkflowCreateIssueFunction
    extends AbstractConditionalWorkflowFunction
    implements WorkflowPluginFunctionFactory
{
    /**
     * Each key names the same value in two places: the descriptor args and the velocity params
     * map.
     */
    public static final String ISSUETYPE = "issuetype";
    static final String CREATE_MULTIPLE = "createMultiple";
    static final String ITERATION_SCRIPT = "iterationScript";
    static final String RUN_POST_CREATION_SCRIPT = "runPostCreationScript";
    static final String POST_CREATION_SCRIPT = "postCreationScript";
    public static final String CALCULATED_ISSUE_TYPE = "calculatedIssueType";
    public static final String FIELDS_TO_COPY = "fieldsToCopy";
    
    /**
     * Used only to report a stored fields-to-set value that cannot be parsed as JSON, and warnings
     * raised while converting form values.
     */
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
    public static final String COPY_SUBTASKS = "copySubtasks";
    /**
     * Default stored for PROJECT_KEY by getDescriptorParams when the form sends no project.
     */
    public static final String SAME_AS_CURRENT_ISSUE = "$sameAsCurrentIssue$";
    /**
     * Marker value of the ISSUETYPE arg; when present, the view shows the calculated issue type
     * and parent scripts instead of looking up a real issue type.
     */
    public static final String CALCULATED = "$calculated$";
    /**
     * Prefix of a stored selected link type, for example "inward:10000"; any other prefix is
     * treated as outward.
     */
    static final String INWARD = "inward";
    private static final String LINK_TYPE_NAME = "linkTypeName";
    public static final String CREATE_MISSING_VALUES = "createMissingValues";
        
    /**
     * Keeps the Jira managers used to build the pick lists; the license manager and execution log
     * service are handed to the superclass only.
     */
    public WorkflowCreateIssueFunction(
        final WorkflowUtils workflowUtils,
        final FieldCollectionsUtils fieldCollectionsUtils,
        final PluginLicenseManager licenseManager,
        final ProjectManager projectManager,
        final IssueTypeManager issueTypeManager,
        final IssueLinkTypeManager issueLinkTypeManager,
        final ProjectRoleManager projectRoleManager,
        final ExecutionLogsService executionLogsService)
    {
        super(licenseManager, executionLogsService);
        this.workflowUtils = workflowUtils;
        this.fieldCollectionsUtils = fieldCollectionsUtils;
        this.projectManager = projectManager;
        this.issueTypeManager = issueTypeManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.projectRoleManager = projectRoleManager;
    }

    /**
     * Allow sub-classes or implementers of WorkflowCreateIssueFunction to add
     * parameters to the map used by the velocity template. This method only adds
     * parameters needed by input.vm and edit.vm.
     *
     * @param velocityParams the map that will be used to render the velocity
     *        template.
     */
    @Override
    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor)
    {
        // Order matters: the view step runs second, so FIELDS_TO_SET, FIELD_LIST, FIELD_MAP and
        // linkUtil from the saved configuration overwrite the defaults the input step just placed.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    /**
     * Allow sub-classes or implementers of WorkflowCreateIssueFunction to add
     * parameters to the map used by the velocity template. This method only adds
     * parameters needed by input.vm.
     *
     * @param velocityParams the map that will be used to render the velocity
     *        template.
     */
    @Override
    protected void getVelocityParamsForInput(Map velocityParams)
    {
        // Adds list of projects to velocity params
        ArrayList<ProjectDef> projects = new ArrayList<>();
        // Keyed by issue type id, so an issue type shared by several projects appears once in the
        // flat list, while each ProjectDef still lists it.
        Map<String, IssueTypeDef> issueTypes = new HashMap<>();
        for (Project project: projectManager.getProjectObjects())
        {
            ProjectDef projectDef = new ProjectDef(project.getKey(), project.getName()); 
            projects.add(projectDef);
            for (IssueType issueType: project.getIssueTypes())
            {
                IssueTypeDef issueTypeDef = new IssueTypeDef(issueType.getId(), issueType.getName(), issueType.isSubTask());
                projectDef.addIssueType(issueTypeDef);
                issueTypes.put(issueTypeDef.id, issueTypeDef);
            }
        }
        velocityParams.put("projects", projects);
        velocityParams.put("projectsAsJSONHtml", new ObjectMapper().writeValueAsString(projects)
        		.replaceAll("(?i)(script)", "$1\u058d"));
        // Built from HashMap values, so the order of the issue type list is unspecified.
        ArrayList<IssueTypeDef> issueTypeDefs = new ArrayList<>(issueTypes.values());
        velocityParams.put("issueTypes", issueTypeDefs);
        velocityParams.put("issueTypesAsJSONHtml", new ObjectMapper().writeValueAsString(issueTypeDefs)
        		.replaceAll("(?i)(script)", "$1\u058d"));
        
        // Adds list of link types to velocity params
        final Collection<IssueLinkType> issueLinkTypes = issueLinkTypeManager.getIssueLinkTypes(true);
        // Only these parameters are wrapped as read-only. The issue type map and fieldMap stay
        // mutable.
        velocityParams.put(LINK_TYPES_LIST,
            Collections.unmodifiableCollection(issueLinkTypes));
        
        // Adds LinkUtil to context
        velocityParams.put("linkUtil", new LinkUtil());
        
        // Adds fields to context
        List<Field> fields = fieldCollectionsUtils.getCopyToFields();
        // Index of the copyable fields by field id, so the template can resolve a stored field id
        // to its Field in one lookup.
        Map<String, Field> fieldMap = new HashMap<>();
        for (Field f : fields)
        {
            fieldMap.put(f.getId(), f);
        }
        velocityParams.put(FIELD_LIST, Collections.unmodifiableList(fields));
        velocityParams.put(FIELD_MAP, fieldMap);        

        // ListOrderedMap keeps insertion order. The leading "" to "" entry therefore stays first,
        // giving the role list an empty choice, followed by the roles keyed by their id as a
        // string.
        ListOrderedMap projectRoleMap = new ListOrderedMap();
        projectRoleMap.put("","");
        for (ProjectRole projectRole : projectRoleManager.getProjectRoles())
        {
            projectRoleMap.put(projectRole.getId().toString(), projectRole.getName());
        }
        velocityParams.put("projectroles", projectRoleMap);

        // Adds a default summary template as the fields to set
        Map<String, FieldAction> fieldsToSet = new HashMap<>();
        // Default shown for a new configuration: set the summary through a template that prefixes
        // "CLONE - " to the current issue's summary.
        fieldsToSet.put("summary", new FieldAction("template", "CLONE - <%=issue.get(\"summary\")%>"));
        velocityParams.put(FIELDS_TO_SET, fieldsToSet);
        
        // Defaults for a new configuration: the comment is treated as a template and sub-tasks are
        // not copied.
        velocityParams.put(COMMENT_TYPE, "template");
        velocityParams.put(COPY_SUBTASKS, "no");
        velocityParams.put("userFields", Collections.unmodifiableList(fieldCollectionsUtils.getAllSingleUserFields()));
    }

    /**
     * Allow sub-classes or implementers of WorkflowCreateIssueFunction to add
     * parameters to the map used by the velocity template. This method only adds
     * parameters needed by view.vm.
     *
     * @param velocityParams the map that will be used to render the velocity
     *        template.
     */
    @Override
    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor)
    {
        // Throws IllegalArgumentException for any descriptor other than a FunctionDescriptor,
        // before any parameter is written.
        FunctionDescriptor functionDescriptor = null;
        if (!(descriptor instanceof FunctionDescriptor))
        {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }

        functionDescriptor = (FunctionDescriptor) descriptor;
        Map<String, String> descriptorParameters = functionDescriptor.getArgs();
        
        // Values are read from the descriptor args by key and written into velocityParams. Keys
        // given Utils::decodeTemplate hold script or template text and are decoded before display.
        Utils.ParameterConverter parameterConverter = new Utils.ParameterConverter(velocityParams, descriptorParameters::get);
        parameterConverter.parseParameter(PROJECT_KEY);
        parameterConverter.parseParameter(CALCULATED_PROJECT_KEY, Utils::decodeTemplate);
        parameterConverter.parseParameter(ISSUETYPE);
        parameterConverter.parseParameter(FIELDS_TO_COPY);
        parameterConverter.parseParameter(COPY_SUBTASKS);
        parameterConverter.parseParameter(COMMENT_ISSUE);
        parameterConverter.parseParameter(COMMENT_TYPE);
        parameterConverter.parseParameter(COMMENT, Utils::decodeTemplate);
        parameterConverter.parseParameter(SEND_NOTIF);
        parameterConverter.parseParameter(RESTRICT_TO_GROUP);
        parameterConverter.parseParameter(RESTRICT_TO_INTERNAL);
        parameterConverter.parseParameter(CREATE_MULTIPLE);
        parameterConverter.parseParameter(ITERATION_SCRIPT, Utils::decodeTemplate);
        parameterConverter.parseParameter(RUN_POST_CREATION_SCRIPT);
        parameterConverter.parseParameter(POST_CREATION_SCRIPT, Utils::decodeTemplate);
        parameterConverter.parseParameter(CREATE_MISSING_VALUES);

        // Three outcomes: the calculated marker shows the scripts; an existing issue type shows
        // its name, plus the parent settings only for a sub-task type; an unknown id shows
        // "Deleted issue type".
        String issueTypeId = (String) functionDescriptor.getArgs().get(ISSUETYPE);
        if (CALCULATED.equals(issueTypeId))
        {
            velocityParams.put("issueTypeName", "Calculated from Groovy Script");
            parameterConverter.parseParameter(PARENT_ISSUE_TYPE);
            parameterConverter.parseParameter(CALCULATED_PARENT_ISSUE, Utils::decodeTemplate);
            parameterConverter.parseParameter(CALCULATED_ISSUE_TYPE, Utils::decodeTemplate);
        }
        else
        {
            IssueType issueType = issueTypeManager.getIssueType(issueTypeId);
            if (issueType != null)
            {
                velocityParams.put("issueTypeName", issueType.getName());
                if(issueType.isSubTask())
                {
                    parameterConverter.parseParameter(PARENT_ISSUE_TYPE);
                    parameterConverter.parseParameter(CALCULATED_PARENT_ISSUE, Utils::decodeTemplate);
                }
            }
            else
                velocityParams.put("issueTypeName", "Deleted issue type");
        }

        // Forces creation of map against failure - JSON may be invalid.
        String fieldsToSetJSON = Utils.decodeTemplate((String) functionDescriptor.getArgs().get(FIELDS_TO_SET));
        try
        {
            // Parsed into FieldsToSet, so each entry's value is read as a FieldAction rather than
            // a generic map.
            velocityParams.put(FIELDS_TO_SET, 
            		new org.codehaus.jackson.map.ObjectMapper().readValue(fieldsToSetJSON, FieldsToSet.class));
        }
        catch (IOException e)
        {
            log.error("Invalid fields to set option: " + fieldsToSetJSON, e);
            // On a parse failure the template still receives a map, but an empty one, so a broken
            // stored value shows no fields to set instead of stopping the screen.
            velocityParams.put(FIELDS_TO_SET, Collections.EMPTY_MAP);
        }

        // Adds fields to context
        List<Field> fields = fieldCollectionsUtils.getCopyToFields();
        Map<String, Field> fieldMap = new HashMap<>();
        for (Field f : fields)
        {
            fieldMap.put(f.getId(), f);
        }
        velocityParams.put(FIELD_LIST, Collections.unmodifiableList(fields));
        velocityParams.put(FIELD_MAP, fieldMap);

        // The role id stays a string in the params. The role name is added only when the role
        // still exists, so for a deleted role RESTRICT_TO_ROLE_NAME is simply absent; a blank id
        // is shown as "".
        String id = (String) functionDescriptor.getArgs().get(RESTRICT_TO_ROLE);
        if (StringUtils.isNotBlank(id))
        {
            Long longId = new Long(id);
            ProjectRole projectRole = projectRoleManager.getProjectRole(longId);
            velocityParams.put(RESTRICT_TO_ROLE, id);
            if (projectRole != null)
            {
                velocityParams.put(RESTRICT_TO_ROLE_NAME, projectRole.getName());
            }

        } else
            velocityParams.put(RESTRICT_TO_ROLE, "");

        // Getting Inward or Outward name from stored parameter
        String selectedLinkType = (String) functionDescriptor.getArgs().get(SELECTED_LINK_TYPE);
        // The raw stored value is put first, so it remains if the link type cannot be resolved,
        // and is replaced by a normalized form if it can.
        velocityParams.put(SELECTED_LINK_TYPE, selectedLinkType);
        if (!StringUtils.isBlank(selectedLinkType))
        {
            // The stored form is "direction:id". For example, "INWARD:10000" matches INWARD
            // ignoring case, so the inward description of link type 10000 is shown.
            boolean isInwardLink = selectedLinkType.split(":")[0].equalsIgnoreCase(INWARD);
            try
            {
                // A non-numeric id part throws NumberFormatException, which is caught below and
                // shown as an invalid link type.
                Long linkTypeId = new Long(Long.parseLong(selectedLinkType.split(":")[1]));
                IssueLinkType issueLinkType =
                    com.fenvedex.groovy.LinkUtil.getIssueLinkType(issueLinkTypeManager, linkTypeId);
                if (issueLinkType == null)
                {
                    velocityParams.put(LINK_TYPE_NAME,"<i>invalid link type</i>");
                }
                else
                {
                    velocityParams.put(LINK_TYPE_NAME, isInwardLink ? issueLinkType.getInward() : issueLinkType.getOutward());
                    // Rewrites the selection in lowercase canonical form; for example,
                    // "INWARD:10000" becomes "inward:10000", with the id taken from the resolved
                    // link type.
                    velocityParams.put(SELECTED_LINK_TYPE, (isInwardLink? INWARD : "outward") + ":" + issueLinkType.getId());
                }
            }
            catch (NumberFormatException e)
            {
                velocityParams.put(LINK_TYPE_NAME, "<i>invalid link type</i>");
            }
        }
        
        // Adds LinkUtil to context
        velocityParams.put("linkUtil", new LinkUtil());
        // Runs last, so any key the superclass writes replaces the value set above.
        super.getVelocityParamsForView(velocityParams, descriptor);
    }

    /**
     * Creates a Map of initialization params for velocity templates.
     *
     * @param velocityParams the map that will be used to render the velocity
     *        template.
     */
    @Override
    public Map<String, String> getDescriptorParams(Map velocityParams)
    {
        // Form values are pulled with extractSingleParam. Conversion problems are logged as
        // warnings rather than thrown, and the second argument, where given, is the default stored
        // for that key.
        Map<String, String> params = new HashMap<>();
        Utils.ParameterConverter parameterConverter = new Utils.ParameterConverter(params, key -> extractSingleParam(velocityParams, key), e -> log.warn(e.getMessage(), e));
        parameterConverter.parseParameter(PROJECT_KEY, SAME_AS_CURRENT_ISSUE);
        parameterConverter.maybeParseParameter(CALCULATED_PROJECT_KEY, Utils::encodeTemplate);
        parameterConverter.maybeParseParameter(ISSUETYPE);
        parameterConverter.maybeParseParameter(CALCULATED_ISSUE_TYPE, Utils::encodeTemplate);
        parameterConverter.maybeParseParameter(PARENT_ISSUE_TYPE);
        parameterConverter.maybeParseParameter(CALCULATED_PARENT_ISSUE, Utils::encodeTemplate);
        parameterConverter.maybeParseParameter(SELECTED_LINK_TYPE);
        // An absent fields-to-set value is stored as "{}", which the view parses as an empty
        // FieldsToSet. Values holding templates or scripts are passed through
        // Utils.encodeTemplate, mirroring the decoding in getVelocityParamsForView.
        parameterConverter.parseParameter(FIELDS_TO_SET, "{}", Utils::encodeTemplate);
        parameterConverter.parseParameter(FIELDS_TO_COPY, "selected-fields-only");
        parameterConverter.parseParameter(COPY_SUBTASKS, "no");
        parameterConverter.parseParameter(CREATE_MULTIPLE, "no");
        parameterConverter.parseParameter(ITERATION_SCRIPT, Utils::encodeTemplate);
        parameterConverter.parseParameter(RUN_POST_CREATION_SCRIPT, "no");
        parameterConverter.parseParameter(POST_CREATION_SCRIPT, Utils::encodeTemplate);
        parameterConverter.parseParameter(COMMENT_ISSUE, "no");
        // The comment type falls back to RAW_VALUE here, while a new form is pre-filled with
        // "template"; the form value wins when it is sent.
        parameterConverter.parseParameter(COMMENT_TYPE, RAW_VALUE);
        parameterConverter.parseParameter(COMMENT, Utils::encodeTemplate);
        parameterConverter.parseParameter(SEND_NOTIF, "no");
        parameterConverter.parseParameter(RESTRICT_TO_INTERNAL, "no");
        parameterConverter.parseParameter(CREATE_MISSING_VALUES, "no");
        try
        {
            // extractSingleParam signals an absent or unusable value with
            // IllegalArgumentException. The catch then leaves the group out of the stored args
            // rather than storing an empty value.
            params.put(RESTRICT_TO_GROUP, extractSingleParam(velocityParams, RESTRICT_TO_GROUP));
        }
        catch (IllegalArgumentException e)
        {
            params.remove(RESTRICT_TO_GROUP);
        }

        try
        {
            // Same handling as the group: without a usable role id, the key is left out of the
            // stored args, and the view then shows an empty role.
            params.put(RESTRICT_TO_ROLE, extractSingleParam(velocityParams, RESTRICT_TO_ROLE));
        }
        catch (IllegalArgumentException e)
        {
            params.remove(RESTRICT_TO_ROLE);
        }
        // putAll runs last, so a key also produced by the superclass takes the superclass's value.
        params.putAll((Map<? extends String, ? extends String>) super.getDescriptorParams(velocityParams));
        return params;
    }

    /**
     * Project entry serialized to the page's JSON. Its issueTypes list starts empty and is filled
     * through addIssueType while the projects are walked.
     */
    @XmlRootElement
    public static class ProjectDef
    {
        @XmlElement
        public String key;
        @XmlElement
        public String name;
        @XmlElement
        public List<IssueTypeDef> issueTypes = new ArrayList<>();
        
        public ProjectDef(String key, String name)
        {
            this.key = key;
            this.name = name;
        }
        
        public void addIssueType(IssueTypeDef issueTypeDef)
        {
            issueTypes.add(issueTypeDef);
        }

        public String getKey()
        {
            return key;
        }

        public String getName()
        {
            return name;
        }
        
        public List<IssueTypeDef> getIssueTypes()
        {
            return issueTypes;
        }
    }

    /**
     * Issue type entry shared between each project's list and the flat list. The subtask flag lets
     * the page tell sub-task types apart.
     */
    @XmlRootElement
    public static class IssueTypeDef
    {
        @XmlElement
        public String id;
        @XmlElement
        public String name;
        @XmlElement
        public Boolean subtask;

        public IssueTypeDef(String id, String name, Boolean subtask)
        {
            this.id = id;
            this.name = name;
            this.subtask = subtask;
        }
        
        public String getId()
        {
            return id;
        }
        
        public String getName()
        {
            return name;
        }
        
        public Boolean getSubtask()
        {
            return subtask;
        }
    }
    
    /**
     * One entry of the fields to set: an action name and its value, such as action "template" with
     * a template string.
     */
    @XmlRootElement
    public static class FieldAction
    {
        @XmlElement
        public String action;
        
        @XmlElement
        public String value;

        /**
         * Needed when FieldsToSet is read from JSON: Jackson builds each FieldAction with this
         * no-arg constructor and then fills the public fields.
         */
        public FieldAction()
        {            
        }
        public FieldAction(String action, String value)
        {
            this.action = action;
            this.value = value;
        }

        /**
         * Copies both fields; the strings themselves are shared, not duplicated.
         */
        public FieldAction(FieldAction fieldAction)
        {
            this.action = fieldAction.action;
            this.value = fieldAction.value;
        }
        
        public String getAction()
        {
            return action;
        }
        
        public String getValue()
        {
            return value;
        }
    }

    /**
     * A concrete subclass keeps the FieldAction value type visible at run time, so readValue with
     * FieldsToSet.class produces FieldAction values instead of plain maps.
     */
    @XmlRootElement
    public static class FieldsToSet extends HashMap<String, FieldAction>
    {
        
    }
    
    /**
     * Allows only the AFTER_CREATE position, whatever the descriptor passed in.
     */
    @Override
    protected EnumSet<AbstractWorkflowFunction.Constraints> getPositionConstraints(FunctionDescriptor functionDescriptor)
    {
        return EnumSet.of(AbstractWorkflowFunction.Constraints.AFTER_CREATE);
    }
}
