package com.fenvedex.groovy.extensions;

import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyOptions;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.RestAwareField;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.servicedesk.api.portal.Portal;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.LinkUtil;
import com.fenvedex.jsd.adapter.JSDAdapter;
import com.fenvedex.workflow.utils.FieldNameMapper;
import com.fenvedex.workflow.utils.FieldValueHolder;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;

import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Useful methods to get field values
 */
public class IssueGroovyMethods {
    /**
     * Components are fetched again on every call rather than held in fields, which keeps every
     * method here static.
     */
    private static WorkflowUtils getWorkflowUtils() { return GroovyExpression.getWorkflowUtils(); }

    private static FieldValueService getFieldValueService() {
        return GroovyExpression.getFieldValueService();
    }

    private static MyIssueChangeHolder getIssueChangeHolder(MutableIssue issue) {
        return GroovyExpression.getIssueChangeHolder(issue);
    }

    private static IssueLinkManager getIssueLinkManager() {
        return (IssueLinkManager) ComponentAccessor.getComponent(IssueLinkManager.class);
    }

    private static IssueSecurityLevelManager getIssueSecurityLevelManager() {
        return ComponentAccessor.getIssueSecurityLevelManager();
    }

    private static IssueLinkTypeManager getIssueLinkTypeManager() {
        return (IssueLinkTypeManager) ComponentAccessor.getComponent(IssueLinkTypeManager.class);
    }

    /**
     *
     * @param issue as obtained from a groovy expression
     * @param fieldName field name or field key
     * @return the value of the field
     */
    public static Object get(Issue issue, String fieldName) {
        WorkflowUtils workflowUtils = getWorkflowUtils();
        FieldValueService fieldValueService = getFieldValueService();
        Field field = workflowUtils.getFieldFromKey(fieldName);
        // Same lookup as getRawValue, except that the last flag is true here.
        return fieldValueService.getFieldValueFromIssue(issue, field, true);
    }

    /**
     *
     * @param issue as obtained from a groovy expression
     * @param fieldName field name or field key
     * @param defaultVal returned value if field value is undefined
     * @return the value of the field, or defaultVal if it is null
     */
    public static Object get(Issue issue, String fieldName, Object defaultVal) {
        WorkflowUtils workflowUtils = getWorkflowUtils();
        FieldValueService fieldValueService = getFieldValueService();
        Field field = workflowUtils.getFieldFromKey(fieldName);
        Object value = fieldValueService.getFieldValueFromIssue(issue, field, true);
        // Only null is replaced by defaultVal. Any other value, including an empty string or an
        // empty collection, is returned as it is.
        if (value == null) {
            return defaultVal;
        }
        return value;
    }

    /**
     *
     * @param issue as obtained from a groovy expression
     * @param fieldName field name or field key
     * @return the string representation of the field value.
     * If multiple values are defined on a field, the values are separated with a ","
     * If the field is not defined for the issue, an empty string is returned
     */
    public static String getAsString(Issue issue, String fieldName) {
        return getAsString(issue, fieldName, "");
    }

    /**
     *
     * @param issue as obtained from a groovy expression
     * @param fieldName field name or field key
     * @param defaultVal value denoting that the field is undefined for the issue
     * @return the string representation of the field value.
     * If multiple values are defined on a field, the values are separated with a ","
     * If the field is not defined for the issue, defaultValue is returned
     */
    public static String getAsString(Issue issue, String fieldName, String defaultVal) {
        WorkflowUtils workflowUtils = getWorkflowUtils();
        FieldValueService fieldValueService = getFieldValueService();
        Field field = workflowUtils.getFieldFromKey(fieldName);
        FieldValueHolder value = fieldValueService.createFieldValueHolder(issue, field.getId());
        // A field with several values comes back as one string joined with ",", for example
        // "a,b,c".
        String stringValue = value.getSingleStringValue(",");
        // defaultVal is used only when the holder produces null, not when it produces an empty
        // string.
        if (stringValue == null) {
            return defaultVal;
        }
        return stringValue;
    }

    /**
     *
     * @param issue as obtained from a groovy expression
     * @param fieldName field name or field key
     * @return a json data structure with the data available over REST API concerning the value
     * of the given field.
     *
     * null is returned if the field does not support to json representation
     * null is returned if the fields support rest API but has no defined data
     */
    public static JsonData getAsJsonData(Issue issue, String fieldName) {
        Field field = getWorkflowUtils().getFieldFromKey(fieldName);
        // Fields that cannot produce a REST representation give null. So does a REST field with no
        // data, which means the caller cannot tell these two cases apart.
        if (field instanceof RestAwareField) {
            FieldJsonRepresentation json = ((RestAwareField) field).getJsonFromIssue(issue, false, null);
            if (json == null)
                    return null;
            else
                return json.getStandardData();
        } else {
            return null;
        }
    }

    /**
     *
     * @param issue as obtained from a groovy expression
     * @param fieldName field name or field key (only field renderable elements return something useful)
     * @return hmtl representation of the given field as a string
     */
    public static String getAsHtml(Issue issue, String fieldName) {
        WorkflowUtils workflowUtils = getWorkflowUtils();
        FieldValueService fieldValueService = getFieldValueService();
        Field field = workflowUtils.getFieldFromKey(fieldName);
        FieldValueHolder value = fieldValueService.createFieldValueHolder(issue, field.getId());
        // Multiple values are joined with "," before rendering, so the renderer sees one combined
        // string.
        String stringValue = value.getSingleStringValue(",");
        RendererManager rendererManager = ComponentAccessor.getRendererManager();
        FieldLayoutItem fieldLayoutItem = getWorkflowUtils().getFieldCollectionsUtils().getFieldLayoutItem(issue, field);
        // The renderer comes from the field layout item of this issue. The same text may therefore
        // render differently depending on the field configuration that applies to the issue.
        JiraRendererPlugin renderer = rendererManager.getRendererForField(fieldLayoutItem);
        return renderer.render(stringValue, new IssueRenderContext(issue));
    }

    /**
     * Returns a raw value of a field.
     * @param issue as obtained from a groovy expression
     * @param fieldName field name or field key
     */
    public static Object getRawValue(Issue issue, String fieldName) {
        WorkflowUtils workflowUtils = getWorkflowUtils();
        FieldValueService fieldValueService = getFieldValueService();
        Field field = workflowUtils.getFieldFromKey(fieldName);
        // Same lookup as get, except that the last flag is false here.
        return fieldValueService.getFieldValueFromIssue(issue, field,false);
    }

    public static Issue getIssueObject(Issue issue) {
        // Returns the issue passed in, unchanged.
        return issue;
    }

    public static List<IssueLink> getInwardIssueLinks(Issue issue) {
        IssueLinkManager issueLinkManager = getIssueLinkManager();
        return issueLinkManager.getInwardLinks(issue.getId());
    }

    public static List<IssueLink> getOutwardIssueLinks(Issue issue) {
        IssueLinkManager issueLinkManager = getIssueLinkManager();
        return issueLinkManager.getOutwardLinks(issue.getId());
    }

    public static List<Issue> getLinkedIssues(Issue issue, String linkType) {
        IssueLinkManager issueLinkManager = getIssueLinkManager();
        IssueLinkTypeManager issueLinkTypeManager = getIssueLinkTypeManager();
        IssueManager issueManager = ComponentAccessor.getIssueManager();
        return LinkUtil.getLinkedIssuesByDirectionName(issueLinkManager, issueLinkTypeManager, issueManager,
                issue, linkType, true, true);
    }

    public static List<Issue> getLinkedIssues(Issue issue) {
        // A null link type is passed on, which asks LinkUtil for the linked issues without
        // filtering by link name.
        return getLinkedIssues(issue,null);
    }


    public static Issue getEpic(Issue issue) {
        Collection<Issue> linkedIssues = getLinkedIssues(issue, "has Epic");
        // Only the first issue found through "has Epic" is returned. Any others are ignored, and
        // null means no epic link.
        if (linkedIssues.size() > 0) {
            return linkedIssues.iterator().next();
        } else {
            return null;
        }
    }

    public static List<Issue> getStories(Issue issue) {
        return getLinkedIssues(issue,"is Epic of");
    }

    public static List<Issue> getPortfolioChildIssues(Issue issue) {
        // Children are reached through the inward name of the parent link type, and the parent
        // through its outward name.
        return getLinkedIssues(issue,LinkUtil.PARENT_LINK_LINK_TYPE.getInward());
    }

    public static Issue getPortfolioParent(Issue issue) {
        Collection<Issue> linkedIssues = getLinkedIssues(issue,LinkUtil.PARENT_LINK_LINK_TYPE.getOutward());
        // Only the first linked parent is returned, and null means none.
        if (linkedIssues.size() > 0) {
            return linkedIssues.iterator().next();
        } else {
            return null;
        }
    }

    public static <T> Collection<T> getAvailableOptions(Issue issue, String fieldName) {
        return getWorkflowUtils().getAvailableOptions(issue, fieldName);
    }

    public static boolean addAvailableOption(Issue issue, String fieldName, String value) throws CreateException {
        return getWorkflowUtils().addAvailableOption(issue, fieldName, value);
    }

    /**
     * Updates a field of an issue during a groovy scriptlet. The calling context must provide
     * an issue change holder for the issue, otherwise the call is rejected.
     *
     * @param issue the issue to update
     * @param fieldName the name (or key) of the field to update
     * @param value the new value
     */
    public static void setFieldValue(MutableIssue issue, String fieldName, Object value) {
        FieldValueService fieldValueService = getFieldValueService();
        Field field = getWorkflowUtils().getFieldFromKey(fieldName);
        // The field is checked before the change holder, so an unknown field name is reported even
        // in a context that may not set values.
        if (field == null) {
            throw new IllegalArgumentException("setFieldValue: could not find field '" + fieldName + "'");
        }
        // This object must be forwarded automatically by the enviroment
        MyIssueChangeHolder issueChangeHolder = getIssueChangeHolder(issue);
        if (issueChangeHolder == null) {
            throw new IllegalStateException("Calling setFieldValue() from this context is not authorized.");
        }
        FieldValueHolder fvh = fieldValueService.createFieldValueHolderFomGroovyResult(value, field.getId());
        fieldValueService.setFieldValue(issue, field, fvh,null, issueChangeHolder,false,false);
        // The holder is marked changed after every call, even if the new value equals the old one.
        issueChangeHolder.setChanged(true) ;
    }

    /**
     * Just a convenience to allow to set a field value using an issue object instead of a MutableIssue
     * calls issueManager.getIssueObject() before setting the field value
     * @param issue the issue to update
     * @param fieldName the name (or key) of the field to update
     * @param value the new value
     */
    public static void setFieldValue(Issue issue, String fieldName, Object value) {
        // This works on an issue loaded again by id, not on the object passed in. Changes held
        // only on that object are not seen here.
        MutableIssue mutableIssue = ComponentAccessor.getIssueManager().getIssueObject(issue.getId());
        setFieldValue(mutableIssue, fieldName, value);
    }

    /**
     * Returns a list of the remote application links on this issue.
     * Applications (such as Confluence) might provide remote links.
     * @param issue as obtained from a groovy expression
     * @param application denoting the application we are interested in (jira or confluence)
     * @return list of RemoteIssueLink
     */
    public static List<RemoteIssueLink> getRemoteLinks(Issue issue, String application) {
        RemoteIssueLinkService remoteIssueLinkService = (RemoteIssueLinkService) ComponentAccessor.getComponent(RemoteIssueLinkService.class);
        RemoteIssueLinkService.RemoteIssueLinkListResult result = remoteIssueLinkService.getRemoteIssueLinksForIssue(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), issue);
        // An invalid lookup result is swallowed and reported as an empty list, not as an error.
        if (!result.isValid()) {
            return Collections.emptyList();
        }

        // "jira" and "confluence" are matched in any case and mapped to the library's application
        // type constants. Any other string is compared exactly with the stored application type.
        if (application != null && application.equalsIgnoreCase("jira")) {
            application = RemoteIssueLink.APPLICATION_TYPE_JIRA;
        } else if (application != null && application.equalsIgnoreCase("confluence")) {
            application = RemoteIssueLink.APPLICATION_TYPE_CONFLUENCE;
        }
        List<RemoteIssueLink> list = new ArrayList<RemoteIssueLink>();
        for (RemoteIssueLink remoteIssueLink : result.getRemoteIssueLinks()) {
            // A null application keeps every remote link.
            if (application != null && ! application.equals(remoteIssueLink.getApplicationType())) {
                continue;
            }
            list.add(remoteIssueLink);
        }
        return list;
    }

    /**
     * gets the list of changes on a field
     * @param issue as obtained from a groovy expression
     * @param fieldNameOrKey field name or key
     * @return the list of change items [from,fromString,to,toString]
     */
    public static List<ChangeItemBean> getFieldHistory(Issue issue, String fieldNameOrKey) {
        Field field = getWorkflowUtils().getFieldFromKey(fieldNameOrKey);
        if (field == null) {
            throw new IllegalArgumentException("getFieldHistory: could not find field '" + fieldNameOrKey + "'");
        }
        // Change items are looked up by a history id derived from the field id, not by the field
        // id itself.
        String histId = FieldNameMapper.getHistoryId(field.getId(),ComponentAccessor.getCustomFieldManager());
        return ComponentAccessor.getChangeHistoryManager().getChangeItemsForField(issue,histId);
    }

    // get the URL of the issue
    public static String getUrl(Issue issue) {
        ApplicationProperties props = (ApplicationProperties) ComponentAccessor.getOSGiComponentInstanceOfType(ApplicationProperties.class);
        String url = props.getBaseUrl(UrlMode.ABSOLUTE);
        // For example, with key ABC-12 the result is the absolute base URL followed by
        // "/browse/ABC-12".
        return url + "/browse/" + issue.getKey() ;
    }

    // get the customer portal URL of the issue, or null if it has no portal
    public static String getServiceDeskUrl(Issue issue) {
        ApplicationProperties props = (ApplicationProperties) ComponentAccessor.getOSGiComponentInstanceOfType(ApplicationProperties.class);
        String url = props.getBaseUrl(UrlMode.ABSOLUTE);
        JSDAdapter adapter = getFieldValueService().jsdAdapterService.getAdapter();
        // Without an adapter there is no portal lookup, and the method returns null rather than
        // failing.
        if (adapter == null) {
            return null;
        }
        Portal portal = adapter.getPortal(issue);
        if (portal == null) {
            return null;
        }
        // For example, portal id 3 and key ABC-12 give the base URL followed by
        // "/servicedesk/customer/portal/3/ABC-12".
        return url + "/servicedesk/customer/portal/" + portal.getId() + "/" + issue.getKey() ;
    }

    /**
     * Returns the value of an entity property of the issue, parsed from its Json string.
     *
     * @param issue as obtained from a groovy expression
     * @param propertyName the name of the property
     * @return the parsed Json object, or null if the property is not set
     */
    public static Object getEntityProperty(Issue issue, String propertyName) {
        IssuePropertyService issuePropertyService = (IssuePropertyService)ComponentAccessor.getComponent(IssuePropertyService.class);
        // Permission checks are skipped, so the property is read whatever the logged-in user may
        // see on the issue.
        final EntityPropertyService.PropertyResult propertyResult = issuePropertyService.getProperty(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), issue.getId(), propertyName, new EntityPropertyOptions.Builder().skipPermissionChecks().build());
        // An invalid result, a missing property and a property with a null value all give null.
        if (propertyResult.isValid()) {
            EntityProperty entityProperty = FieldValueService.getEntityPropertyOrNull(propertyResult);
            if (entityProperty != null) {
                String currentValue = entityProperty.getValue();
                if (currentValue == null) {
                    return null;
                }
                // The stored string is parsed as JSON, so callers get maps, lists, numbers,
                // strings or booleans rather than the raw text.
                return (new JsonSlurper()).parse(currentValue.getBytes());
            }
        }
        return null;
    }

    public static void deleteEntityProperty(Issue issue, String propertyName) {
        final IssuePropertyService issuePropertyService = (IssuePropertyService)ComponentAccessor.getComponent(IssuePropertyService.class);
        final ApplicationUser callerUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        final EntityPropertyService.DeletePropertyValidationResult result = issuePropertyService.validateDeleteProperty(callerUser, issue.getId(), propertyName, new EntityPropertyOptions.Builder().skipPermissionChecks().build());
        // A delete that fails validation is silently skipped, and no exception reaches the script.
        if (result.isValid()) {
            issuePropertyService.deleteProperty(callerUser, result);
        }
    }

    public static void setEntityProperty(Issue issue, String propertyName, Object value) {
        // A null value removes the property instead of storing a JSON null.
        if (value == null) {
            deleteEntityProperty(issue, propertyName);
        } else {
            final String json = JsonOutput.toJson(value);
            setEntityPropertyToJsonString(issue, propertyName, json);
        }
    }

    public static void setEntityPropertyToJsonString(Issue issue, String propertyName, String json) {
        // A null string also deletes the property, matching setEntityProperty.
        if (json == null) {
            deleteEntityProperty(issue, propertyName);
            return;
        }
        IssuePropertyService issuePropertyService = (IssuePropertyService)ComponentAccessor.getComponent(IssuePropertyService.class);
        ApplicationUser callerUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        EntityPropertyService.SetPropertyValidationResult result = issuePropertyService.validateSetProperty(callerUser, issue.getId(), new EntityPropertyService.PropertyInput(json, propertyName), new EntityPropertyOptions.Builder().skipPermissionChecks().build());
        // A set that fails validation is silently skipped, so the property may keep its previous
        // value without the caller knowing.
        if (result.isValid()) {
            issuePropertyService.setProperty(callerUser, result);
        }
    }

    /**
     * Links the current issue with the issue specified
     * @param inwardIssue the current issue
     * @param linkTypeName outward or inward name of the link type
     * @param outwardIssue the issue to link to
     */
    public static void linkIssue(Issue inwardIssue, String linkTypeName, Issue outwardIssue) throws CreateException {
        IssueLinkManager issueLinkManager = ComponentAccessor.getIssueLinkManager();
        IssueLinkTypeManager issueLinkTypeManager = ComponentAccessor.getComponentOfType(IssueLinkTypeManager.class);
        ApplicationUser callerUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

        // This is true when linkTypeName matched the inward description, and it means the link
        // direction must be reversed.
        boolean inward = false;
        // The outward descriptions are searched first, so a name that is both some type's outward
        // and another type's inward description resolves to the outward one.
        Collection<IssueLinkType> linkTypes = issueLinkTypeManager.getIssueLinkTypesByOutwardDescription(linkTypeName);
        // An ambiguous name throws rather than picking one of the matching types at random.
        if (linkTypes.size() > 1) {
            throw new IllegalArgumentException("linkIssue: more than one link type with outward name: '" + linkTypeName + "'");
        }
        if (linkTypes.isEmpty()) {
            linkTypes = issueLinkTypeManager.getIssueLinkTypesByInwardDescription(linkTypeName);
            if (linkTypes.size() > 1) {
                throw new IllegalArgumentException("linkIssue: more than one link type with inward name: '" + linkTypeName + "'");
            }
            inward = true;
        }
        if (linkTypes.isEmpty()) {
            throw new IllegalArgumentException("linkIssue: no link type with inward or outward name: '" + linkTypeName + "'");
        }
        IssueLinkType issueLinkType = linkTypes.iterator().next();

        // The self-link check comes after the type lookup, so an unknown or ambiguous link name is
        // reported first.
        if (Objects.equals(inwardIssue.getId(),outwardIssue.getId())) {
            throw new IllegalArgumentException("linkIssue: You cannot link an issue to itself");
        }

        // The goal is that the phrase reads from inwardIssue's side. With outward "blocks" and
        // inward "is blocked by", linkIssue(A, "blocks", B) creates A to B. linkIssue(A, "is
        // blocked by", B) creates B to A, so B blocks A.
        if (inward) {
            issueLinkManager.createIssueLink(outwardIssue.getId(), inwardIssue.getId(), issueLinkType.getId(), 0L, callerUser);
        } else {
            issueLinkManager.createIssueLink(inwardIssue.getId(), outwardIssue.getId(), issueLinkType.getId(), 0L, callerUser);
        }
    }

    public static void linkIssue(Issue inwardIssue, String linkTypeName, String outwardIssueKey) throws CreateException {
        MutableIssue outwardIssue = ComponentAccessor.getIssueManager().getIssueByCurrentKey(outwardIssueKey);
        // An unknown key throws before any link type is looked up.
        if (outwardIssue == null) {
            throw new IllegalArgumentException("linkIssue: no issue found for key " + outwardIssueKey);
        }
        linkIssue(inwardIssue,linkTypeName,outwardIssue);
    }

}
