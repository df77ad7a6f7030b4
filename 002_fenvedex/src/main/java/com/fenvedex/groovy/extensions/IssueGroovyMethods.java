/*
 * Static helpers that each take an issue as their first parameter: they read field values in
 * several forms, write field values, query and create issue links and remote links, merge change
 * history, read and write JSON entity properties, build browse and portal URLs, and queue messages
 * for the current user. The class keeps no state; every call fetches its services again, either
 * from GroovyExpression (workflow utils, field value service, change holder, message manager) or
 * from ComponentAccessor. Field-based methods first resolve the given name or key to a Field
 * through WorkflowUtils.getFieldFromKey, then read through FieldValueService, the field's REST
 * form or its renderer. Writes through setFieldValue only work where GroovyExpression supplies a
 * change holder for the issue. Entity-property methods turn Groovy values into JSON and back, and
 * a null value means delete.
 */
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
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.RestAwareField;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.link.Direction;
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
import com.googlecode.jsu.util.ErrorCollectionUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GetValueAsStringProvider;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.IssueRelationType;
import com.fenvedex.groovy.LinkUtil;
import com.fenvedex.groovy.messaging.Message;
import com.fenvedex.groovy.messaging.MessageAction;
import com.fenvedex.groovy.messaging.MessageManager;
import com.fenvedex.jsd.adapter.JSDAdapter;
import com.fenvedex.workflow.utils.FieldNameMapper;
import com.fenvedex.workflow.utils.FieldValueHolder;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.IssueLinkWithDirection;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;

import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.groovy.json.internal.LazyMap;

/**
 * Has no fields and no instance methods; every member is static and looks up its collaborators on
 * each call.
 */
public class IssueGroovyMethods
{

    private static WorkflowUtils getWorkflowUtils()
    {
        return GroovyExpression.getWorkflowUtils();
    }

    private static FieldValueService getFieldValueService()
    {
        return GroovyExpression.getFieldValueService();
    }

    /**
     * Can return null; setFieldValue treats a null holder as a context where writing is not
     * allowed and throws.
     */
    private static MyIssueChangeHolder getIssueChangeHolder(MutableIssue issue)
    {
        return GroovyExpression.getIssueChangeHolder(issue);
    }

    private static IssueLinkManager getIssueLinkManager(){
        return ComponentAccessor.getComponent(IssueLinkManager.class);
    }

    private static IssueSecurityLevelManager getIssueSecurityLevelManager(){
        return ComponentAccessor.getIssueSecurityLevelManager();
    }

    private static IssueLinkTypeManager getIssueLinkTypeManager(){
        return ComponentAccessor.getComponent(IssueLinkTypeManager.class);
    }

    /**
     * Resolves the name to a Field and reads it through FieldValueService; it differs from
     * getRawValue only by passing true rather than false as the last argument.
     */
    public static Object get(Issue issue, String fieldName)
    {
        WorkflowUtils workflowUtils = getWorkflowUtils();
        FieldValueService fieldValueService = getFieldValueService();
        Field field = workflowUtils.getFieldFromKey(fieldName);
        return fieldValueService.getFieldValueFromIssue(issue, field, true);
    }


    /**
     * Falls back to defaultVal only when the value is null; an empty string or empty collection
     * comes back unchanged.
     */
    public static Object get(Issue issue, String fieldName, Object defaultVal)
    {
        WorkflowUtils workflowUtils = getWorkflowUtils();
        FieldValueService fieldValueService = getFieldValueService();
        Field field = workflowUtils.getFieldFromKey(fieldName);
        Object value = fieldValueService.getFieldValueFromIssue(issue, field, true);
        if (value == null)
        {
            return defaultVal;
        }
        else
        {
            return value;
        }
    }

    /**
     * Uses the empty string as the default, so a missing value comes back as "" and not as null.
     */
    public static String getAsString(Issue issue, String fieldName)
    {
        return getAsString(issue, fieldName, "");
    }

    /**
     * A custom field whose type implements GetValueAsStringProvider supplies its own string, and
     * in that case defaultVal is never applied; every other field goes through a FieldValueHolder.
     */
    public static String getAsString(Issue issue, String fieldName, String defaultVal)
    {
        WorkflowUtils workflowUtils = getWorkflowUtils();
        FieldValueService fieldValueService = getFieldValueService();
        Field field = workflowUtils.getFieldFromKey(fieldName);
        if (field instanceof CustomField) {
            CustomFieldType customFieldType = ((CustomField) field).getCustomFieldType();
            if (customFieldType instanceof GetValueAsStringProvider) {
                return ((GetValueAsStringProvider) customFieldType).getAsString(issue, (CustomField) field);
            }
        }
        FieldValueHolder value = fieldValueService.createFieldValueHolder(issue, field.getId(), false);
        // Only a null result selects defaultVal; an empty string from the holder is returned as
        // is.
        String stringValue = value.getSingleStringValue(",");
        if (stringValue == null)
        {
            return defaultVal;
        }
        else
        {
            return stringValue;
        }
    }

    /**
     * Gives standard JSON data only for fields that implement RestAwareField, asking for the
     * non-rendered form without a layout item; any other field, or a null representation, yields
     * null.
     */
    public static JsonData getAsJsonData(Issue issue, String fieldName) {
        Field field = getWorkflowUtils().getFieldFromKey(fieldName);
        if (field instanceof RestAwareField) {
            FieldJsonRepresentation jsonFromIssue = ((RestAwareField) field).getJsonFromIssue(issue, false, null);
            if (jsonFromIssue == null) return null;
            return jsonFromIssue.getStandardData();
        }
        return null;
    }

    /**
     * Builds the same comma-joined string as the holder path of getAsString, with no provider
     * check and no default, and passes it to the renderer chosen for this field's layout item on
     * this issue, so the field's renderer setting decides the HTML.
     */
    public static String getAsHtml(Issue issue, String fieldName)
    {
        WorkflowUtils workflowUtils = getWorkflowUtils();
        FieldValueService fieldValueService = getFieldValueService();
        Field field = workflowUtils.getFieldFromKey(fieldName);
        FieldValueHolder value = fieldValueService.createFieldValueHolder(issue, field.getId(), false);
        String stringValue = value.getSingleStringValue(",");

        RendererManager rendererManager = ComponentAccessor.getRendererManager();
        FieldLayoutItem fieldLayoutItem = getWorkflowUtils().getFieldCollectionsUtils().getFieldLayoutItem(issue, field);
        JiraRendererPlugin renderer = rendererManager.getRendererForField(fieldLayoutItem);
        return renderer.render(stringValue, new IssueRenderContext(issue));
    }

    /**
     * Same lookup as get, but passes false as the last flag to getFieldValueFromIssue.
     */
    public static Object getRawValue(Issue issue, String fieldName)
    {
        WorkflowUtils workflowUtils = getWorkflowUtils();
        FieldValueService fieldValueService = getFieldValueService();
        Field field = workflowUtils.getFieldFromKey(fieldName);
        return fieldValueService.getFieldValueFromIssue(issue, field, false);
    }

    /**
     * Returns the issue it was given, unchanged.
     */
    public static Issue getIssueObject(Issue issue)
    {
        return issue;
    }

    /**
     * Inward links are fetched by issue id, so the issue must already have an id.
     */
    public static List<IssueLink> getInwardIssueLinks(Issue issue){
        IssueLinkManager issueLinkManager = getIssueLinkManager();
        return issueLinkManager.getInwardLinks(issue.getId());
    }

    public static List<IssueLink> getOutwardIssueLinks(Issue issue){
        IssueLinkManager issueLinkManager = getIssueLinkManager();
        return issueLinkManager.getOutwardLinks(issue.getId());
    }

    /**
     * Matches the link by its direction name and passes true for both LinkUtil flags; the
     * one-argument overload below passes null as the name and leaves its handling to LinkUtil.
     */
    public static List<Issue> getLinkedIssues(Issue issue, String linkType){
        IssueLinkManager issueLinkManager = getIssueLinkManager();
        IssueLinkTypeManager issueLinkTypeManager = getIssueLinkTypeManager();
        IssueManager issueManager = ComponentAccessor.getIssueManager();
        return LinkUtil.getLinkedIssuesByDirectionName(issueLinkManager, issueLinkTypeManager, issueManager, issue, linkType, true, true);
    }

    /**
     * Packs direction and type id into the "direction:id" form IssueRelationType parses, e.g.
     * "outward" and 10000 give "outward:10000", then copies LinkUtil's collection into a list.
     */
    public static List<Issue> getLinkedIssues(Issue issue, Long linkTypeId, String direction){
        IssueLinkManager issueLinkManager = getIssueLinkManager();
        IssueLinkTypeManager issueLinkTypeManager = getIssueLinkTypeManager();
        IssueManager issueManager = ComponentAccessor.getIssueManager();
        return new ArrayList<>(LinkUtil.getLinkedIssues(issueLinkManager, issueManager, issue, new IssueRelationType(direction + ":" + linkTypeId, issueLinkTypeManager), true, true));
    }

    public static List<Issue> getLinkedIssues(Issue issue){
        return getLinkedIssues(issue, null);
    }

    /**
     * Outward links are matched against the type's outward name and inward links against its
     * inward name, so for a type named "blocks"/"is blocked by", passing "blocks" keeps only
     * outward links and "is blocked by" keeps only inward ones; null keeps every link. Because
     * results go through a HashSet, entries equal under IssueLinkWithDirection collapse and the
     * order of the returned list is not defined.
     */
    public static List<IssueLinkWithDirection> getIssueLinks(Issue issue, String linkType){
        IssueLinkManager issueLinkManager = getIssueLinkManager();
        List<IssueLink> inwardLinks = issueLinkManager.getInwardLinks(issue.getId());
        List<IssueLink> outwardLinks = issueLinkManager.getOutwardLinks(issue.getId());
        Set<IssueLinkWithDirection> set = new HashSet<>(inwardLinks.size() + outwardLinks.size());
        for (IssueLink outwardLink : outwardLinks) {
            if (linkType == null || outwardLink.getIssueLinkType().getOutward().equals(linkType)){
                set.add(new IssueLinkWithDirection(Direction.OUT, outwardLink));
            }
        }
        for (IssueLink inwardLink : inwardLinks) {
            if (linkType == null || inwardLink.getIssueLinkType().getInward().equals(linkType)) {
                set.add(new IssueLinkWithDirection(Direction.IN, inwardLink));
            }
        }
        return new ArrayList<>(set);
    }

    /**
     * Any direction other than exactly "outward", including null or "inward", reads the inward
     * links. Types are compared by id with equals, so a null linkTypeId matches no link.
     */
    public static List<IssueLinkWithDirection> getIssueLinks(Issue issue, Long linkTypeId, String direction){
        IssueLinkManager issueLinkManager = getIssueLinkManager();
        boolean isOutward = "outward".equals(direction);
        List<IssueLink> links = isOutward ? issueLinkManager.getOutwardLinks(issue.getId()) : issueLinkManager.getInwardLinks(issue.getId());
        Set<IssueLinkWithDirection> set = new HashSet<>(links.size());
        for (IssueLink link : links) {
            if (link.getIssueLinkType().getId().equals(linkTypeId)){
                set.add(new IssueLinkWithDirection(isOutward ? Direction.OUT: Direction.IN, link));
            }
        }
        return new ArrayList<>(set);
    }

    /**
     * Null name means no filtering, so both directions of every link type are returned.
     */
    public static List<IssueLinkWithDirection> getIssueLinks(Issue issue){
        return getIssueLinks(issue, null);
    }

    /**
     * Looks for links whose direction name is "has Epic" and returns the first match in list
     * order, or null when there is none.
     */
    public static Issue getEpic(Issue issue) {
        Collection<Issue> linkedIssues = getLinkedIssues(issue, "has Epic");
        if (linkedIssues.size() > 0) {
            return linkedIssues.iterator().next();
        }
        return null;
    }

    /**
     * Stories are the issues on the outward side of the epic-link type that LinkUtil reports.
     */
    public static List<Issue> getStories(Issue issue) {
        return getLinkedIssues(issue, LinkUtil.getEpicLinkIssueLinkType().getId(), "outward");
    }

    /**
     * Children are found on the outward side of the portfolio parent link type, while
     * getPortfolioParent reads the inward side of that same type.
     */
    public static List<Issue> getPortfolioChildIssues(Issue issue){
        return getLinkedIssues(issue, IssueRelationType.PORTFOLIO_PARENT_LINK_TYPE_ID, "outward");
    }

    /**
     * If several parents are linked, only the first in list order is returned; no link gives null.
     */
    public static Issue getPortfolioParent(Issue issue){
        Collection<Issue> linkedIssues = getLinkedIssues(issue, IssueRelationType.PORTFOLIO_PARENT_LINK_TYPE_ID, "inward");
        if (linkedIssues.size() > 0) {
            return linkedIssues.iterator().next();
        }
        return null;
    }

    /**
     * Both option methods delegate to WorkflowUtils, which looks the field up by name itself.
     */
    public static <T> Collection<T> getAvailableOptions(Issue issue, String fieldName)
    {
        return getWorkflowUtils().getAvailableOptions(issue, fieldName);
    }

    public static boolean addAvailableOption(Issue issue, String fieldName, String value) throws CreateException
    {
        return getWorkflowUtils().addAvailableOption(issue, fieldName, value);
    }

    /**
     * Order matters: the field must resolve (else IllegalArgumentException), a change holder must
     * exist for this issue (else IllegalStateException), and only then is the Groovy value turned
     * into a FieldValueHolder and applied as the logged-in user.
     */
    public static void setFieldValue(MutableIssue issue, String fieldName, Object value)
    {
        FieldValueService fieldValueService = getFieldValueService();
        Field field = getWorkflowUtils().getFieldFromKey(fieldName);
        if (field == null)
        {
            throw new IllegalArgumentException("setFieldValue: could not find field '" + fieldName + "'");
        }
        MyIssueChangeHolder issueChangeHolder = getIssueChangeHolder(issue);
        if (issueChangeHolder == null)
        {
            throw new IllegalStateException("Calling setFieldValue() from this context is not authorized.");
        }
        FieldValueHolder fvh = fieldValueService.createFieldValueHolderFomGroovyResult(value, field.getId());
        fieldValueService.setFieldValue(issue, field, fvh, null, issueChangeHolder, false, false, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), false);
        // The holder is flagged only after setFieldValue returns, so a call that throws leaves the
        // flag as it was.
        issueChangeHolder.setChanged(true);
    }

    /**
     * Gets a MutableIssue for the plain issue from GroovyExpression and then follows the same
     * checks as the MutableIssue overload.
     */
    public static void setFieldValue(Issue issue, String fieldName, Object value)
    {
        MutableIssue mutableIssue = GroovyExpression.getMutableIssue(issue);
        setFieldValue(mutableIssue, fieldName, value);
    }

    /**
     * Returns an empty list when the service result is invalid. "jira" and "confluence", matched
     * case-insensitively, are mapped to the standard application type constants; any other string
     * must equal a link's application type exactly, and null keeps every remote link.
     */
    public static List<RemoteIssueLink> getRemoteLinks(Issue issue, String application){
        RemoteIssueLinkService remoteIssueLinkService = ComponentAccessor.getComponent(RemoteIssueLinkService.class);
        RemoteIssueLinkService.RemoteIssueLinkListResult result = remoteIssueLinkService.getRemoteIssueLinksForIssue(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), issue);
        if (!result.isValid()) return Collections.emptyList();
        if (application != null && application.equalsIgnoreCase("jira")) {
            application = RemoteIssueLink.APPLICATION_TYPE_JIRA;
        } else if (application != null && application.equalsIgnoreCase("confluence")) {
            application = RemoteIssueLink.APPLICATION_TYPE_CONFLUENCE;
        }
        List<RemoteIssueLink> list = new ArrayList<>();
        for (RemoteIssueLink remoteIssueLink : result.getRemoteIssueLinks()) {
            if (null == application || application.equals(remoteIssueLink.getApplicationType())) {
                list.add(remoteIssueLink);
            }
        }
        return list;
    }

    /**
     * Throws IllegalArgumentException for an unknown field before any history lookup.
     */
    public static List<ChangeItemBean> getFieldHistory(Issue issue, String fieldNameOrKey) {
        Field field = getWorkflowUtils().getFieldFromKey(fieldNameOrKey);
        if (field == null)
        {
            throw new IllegalArgumentException("getFieldHistory: could not find field '" + fieldNameOrKey + "'");
        }

        // A field can be recorded in history under more than one name, so the change items for
        // every mapped name are merged into one list.
        List<String> fieldNames = FieldNameMapper.getHistoryNames(field.getId(), ComponentAccessor.getCustomFieldManager());
        List<ChangeItemBean> changeItems = new ArrayList<>();
        fieldNames.forEach(name -> changeItems.addAll(ComponentAccessor.getChangeHistoryManager().getChangeItemsForField(issue, name)));

        // Sorts ascending by creation time; the sort is stable, so items with equal timestamps
        // keep the order in which they were gathered.
        return changeItems.stream()
                .sorted(Comparator.comparing(ChangeItemBean::getCreated))
                .collect(Collectors.toList())
        ;
    }

    /**
     * Joins the absolute base URL with the issue key, e.g. base B and key ABC-1 give
     * B/browse/ABC-1.
     */
    public static String getUrl(Issue issue) {
        ApplicationProperties props = ComponentAccessor.getOSGiComponentInstanceOfType(ApplicationProperties.class);
        String url = props.getBaseUrl(UrlMode.ABSOLUTE);
        return url + "/browse/" + issue.getKey();
    }

    /**
     * Returns null when no service-desk adapter is available or the issue belongs to no portal.
     * With base B, portal id 3 and key ABC-1 the result is B/servicedesk/customer/portal/3/ABC-1.
     */
    public static String getServiceDeskUrl(Issue issue) {
        ApplicationProperties props = ComponentAccessor.getOSGiComponentInstanceOfType(ApplicationProperties.class);
        String url = props.getBaseUrl(UrlMode.ABSOLUTE);
        JSDAdapter adapter = getFieldValueService().jsdAdapterService.getAdapter();
        if (adapter == null) return null;
        Portal portal = adapter.getPortal(issue);
        if (portal == null) return null;
        return url + "/servicedesk/customer/portal/" + portal.getId() + "/" + issue.getKey();
    }

    /**
     * Reads the property with permission checks skipped, so the caller's permissions do not decide
     * the result. An invalid result, a missing property and a null value each give null.
     */
    public static Object getEntityProperty(Issue issue, String propertyName) {
        IssuePropertyService issuePropertyService = ComponentAccessor.getComponent(IssuePropertyService.class);
        EntityPropertyService.PropertyResult propertyResult = issuePropertyService.getProperty(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), issue.getId(), propertyName,
                new EntityPropertyOptions.Builder().skipPermissionChecks().build() );
        if (!propertyResult.isValid()) {
            return null;
        }
        EntityProperty entityProperty = FieldValueService.getEntityPropertyOrNull(propertyResult);
        if (entityProperty == null) {
            return null;
        }
        String currentValue = entityProperty.getValue();
        if (currentValue == null) {
            return null;
        }

        // JsonSlurper turns the stored JSON into Groovy maps, lists, strings and numbers;
        // getChannel depends on an object coming back as a LazyMap.
        return new JsonSlurper().parse(currentValue.getBytes());

    }

    /**
     * Deletes only when validation passes; an invalid request is ignored without any error.
     */
    public static void deleteEntityProperty(Issue issue, String propertyName) {
        IssuePropertyService issuePropertyService = ComponentAccessor.getComponent(IssuePropertyService.class);
        ApplicationUser callerUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        EntityPropertyService.DeletePropertyValidationResult result = issuePropertyService.validateDeleteProperty(callerUser, issue.getId(), propertyName,
                new EntityPropertyOptions.Builder().skipPermissionChecks().build());
        if (result.isValid()) {
            issuePropertyService.deleteProperty(callerUser, result);
        }
    }

    /**
     * A null value deletes the property. Anything else is serialized with JsonOutput, e.g. a map
     * [a:1] becomes {"a":1}, and then stored.
     */
    public static void setEntityProperty(Issue issue, String propertyName, Object value) {
        if (value == null) {
            deleteEntityProperty(issue, propertyName);
            return;
        }
        String json = JsonOutput.toJson(value);
        setEntityPropertyToJsonString(issue, propertyName, json);
    }


    /**
     * Same null-means-delete rule as setEntityProperty; the string is passed to validation as
     * JSON, and a failed validation silently leaves the property as it was.
     */
    public static void setEntityPropertyToJsonString(Issue issue, String propertyName, String json) {
        if (json == null) {
            deleteEntityProperty(issue, propertyName);
            return;
        }
        IssuePropertyService issuePropertyService = ComponentAccessor.getComponent(IssuePropertyService.class);
        ApplicationUser callerUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        EntityPropertyService.SetPropertyValidationResult result = issuePropertyService.validateSetProperty(callerUser, issue.getId(), new EntityPropertyService.PropertyInput(json, propertyName),
                new EntityPropertyOptions.Builder().skipPermissionChecks().build());
        if (result.isValid()) {
            issuePropertyService.setProperty(callerUser, result);
        }
    }

    /**
     * Looks up the name among outward descriptions first, and among inward ones only if nothing
     * matched, so a name used both ways is treated as outward. An outward match makes this issue
     * the link source; an inward match swaps source and destination, e.g. A.linkIssue("is blocked
     * by", B) stores the link with B as source, meaning B blocks A.
     */
    public static void linkIssue(Issue issue, String linkTypeDirection, Issue destIssue) throws CreateException {
        IssueLinkManager issueLinkManager = ComponentAccessor.getIssueLinkManager();
        IssueLinkTypeManager issueLinkTypeManager = ComponentAccessor.getComponentOfType(IssueLinkTypeManager.class);
        ApplicationUser callerUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        boolean inward = false;
        Collection<IssueLinkType> linkTypes = issueLinkTypeManager.getIssueLinkTypesByOutwardDescription(linkTypeDirection);
        // More than one type sharing the name would make the choice ambiguous, so this is rejected
        // rather than picking one.
        if (linkTypes.size() > 1) {
            throw new IllegalArgumentException("linkIssue: more than one link type with outward name: '" + linkTypeDirection + "'");
        }
        if (linkTypes.isEmpty()) {
            linkTypes = issueLinkTypeManager.getIssueLinkTypesByInwardDescription(linkTypeDirection);
            if (linkTypes.size() > 1) {
                throw new IllegalArgumentException("linkIssue: more than one link type with inward name: '" + linkTypeDirection + "'");
            }
            inward = true;
        }
        if (linkTypes.isEmpty()) {
            throw new IllegalArgumentException("linkIssue: no link type with inward or outward name: '" + linkTypeDirection + "'");
        }
        IssueLinkType issueLinkType = linkTypes.iterator().next();
        // Self-links are rejected before anything is created, in every linkIssue overload.
        if (Objects.equals(issue.getId(), destIssue.getId())) {
            throw new IllegalArgumentException("linkIssue: You cannot link an issue to itself");
        }
        if (inward) {
            issueLinkManager.createIssueLink(destIssue.getId(), issue.getId(), issueLinkType.getId(), 0L, callerUser);
        } else {
            issueLinkManager.createIssueLink(issue.getId(), destIssue.getId(), issueLinkType.getId(), 0L, callerUser);
        }
    }

    /**
     * Finds the target by its current key and throws IllegalArgumentException when no issue has
     * that key.
     */
    public static void linkIssue(Issue issue, String linkTypeDirection, String destIssueKey) throws CreateException {
        MutableIssue destIssue = ComponentAccessor.getIssueManager().getIssueByCurrentKey(destIssueKey);
        if (destIssue == null) {
            throw new IllegalArgumentException("linkIssue: no issue found for key " + destIssueKey);
        }
        linkIssue(issue, linkTypeDirection, destIssue);
    }

    /**
     * Only the exact string "inward" reverses the link; any other direction, null included, links
     * from this issue to destIssue.
     */
    public static void linkIssue(Issue issue, Long linkTypeId, String direction, Issue destIssue) throws CreateException {
        IssueLinkManager issueLinkManager = ComponentAccessor.getIssueLinkManager();
        IssueLinkTypeManager issueLinkTypeManager = ComponentAccessor.getComponentOfType(IssueLinkTypeManager.class);
        ApplicationUser callerUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        boolean inward = "inward".equals(direction);
        IssueLinkType issueLinkType = LinkUtil.getIssueLinkType(issueLinkTypeManager, linkTypeId);
        if (issueLinkType == null) {
            throw new IllegalArgumentException("linkIssue: no link type with ID: '" + linkTypeId + "'");
        }
        if (Objects.equals(issue.getId(), destIssue.getId())) {
            throw new IllegalArgumentException("linkIssue: You cannot link an issue to itself");
        }
        if (inward) {
            issueLinkManager.createIssueLink(destIssue.getId(), issue.getId(), issueLinkType.getId(), 0L, callerUser);
        } else {
            issueLinkManager.createIssueLink(issue.getId(), destIssue.getId(), issueLinkType.getId(), 0L, callerUser);
        }
    }

    /**
     * Resolves the key exactly as the name-based overload does, then delegates to the id-based
     * linkIssue.
     */
    public static void linkIssue(Issue issue, Long linkTypeId, String direction, String destIssueKey) throws CreateException {
        MutableIssue destIssue = ComponentAccessor.getIssueManager().getIssueByCurrentKey(destIssueKey);
        if (destIssue == null) {
            throw new IllegalArgumentException("linkIssue: no issue found for key " + destIssueKey);
        }
        linkIssue(issue, linkTypeId, direction, destIssue);
    }

    /**
     * Copies every attribute of the given link except its id, which is set to null, and its issue
     * id, which becomes this issue's id, so a link taken from another issue can be attached here
     * as a new record.
     */
    public static void addRemoteLink(Issue issue, RemoteIssueLink remoteIssueLink) {
        RemoteIssueLinkService remoteIssueLinkService = ComponentAccessor.getComponent(RemoteIssueLinkService.class);
        ApplicationUser callerUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        RemoteIssueLink newRemoteLink = new RemoteIssueLink(null, issue.getId(), remoteIssueLink.getGlobalId(), remoteIssueLink.getTitle(), remoteIssueLink.getSummary(),
                remoteIssueLink.getUrl(), remoteIssueLink.getIconUrl(), remoteIssueLink.getIconTitle(), remoteIssueLink.getRelationship(), remoteIssueLink.isResolved(),
                remoteIssueLink.getStatusIconUrl(), remoteIssueLink.getStatusIconTitle(), remoteIssueLink.getStatusIconLink(),
                remoteIssueLink.getApplicationType(), remoteIssueLink.getApplicationName()
        );
        // Both a validation failure and a failed create throw IllegalStateException, with a
        // message built from the relevant error collection and the issue key.
        RemoteIssueLinkService.CreateValidationResult validateCreate = remoteIssueLinkService.validateCreate(callerUser, newRemoteLink);
        if (validateCreate.isValid()) {
            RemoteIssueLinkService.RemoteIssueLinkResult result = remoteIssueLinkService.create(callerUser, validateCreate);
            if (!result.isValid()) throw new IllegalStateException(ErrorCollectionUtils.buildErrorMessage(result.getErrorCollection(), "Error creating remote issue link in issue " + issue.getKey()));
        } else {
            throw new IllegalStateException(ErrorCollectionUtils.buildErrorMessage(validateCreate.getErrorCollection(), "Invalid remote issue link for issue " + issue.getKey()));
        }
    }

    /**
     * The type is upper-cased and matched against Message.MessageType with valueOf, so a name not
     * in the enum throws IllegalArgumentException. The message is sent under the issue key for the
     * logged-in user.
     */
    public static void showMessageToUser(Issue issue, String type, Boolean autoClose, String title, String body) {
        ApplicationUser callerUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        MessageManager messageManager = GroovyExpression.getMessageManager();
        messageManager.sendMessage(issue.getKey(), callerUser, new Message(Message.MessageType.valueOf(type.toUpperCase()), title, body, autoClose));
    }

    /**
     * Builds one MessageAction whose type is matched like the message type, upper-cased through
     * valueOf, and always sends the message with auto-close turned off.
     */
    public static void showMessageToUser(Issue issue, String type, String title, String body, String actionName, String actionType, String actionParam, Boolean inNewWindow) {
        ApplicationUser callerUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        MessageManager messageManager = GroovyExpression.getMessageManager();
        MessageAction action = new MessageAction(actionName, MessageAction.ActionType.valueOf(actionType.toUpperCase()), actionParam, inNewWindow);
        messageManager.sendMessage(issue.getKey(), callerUser, new Message(Message.MessageType.valueOf(type.toUpperCase()), title, body, Collections.singletonList(action), false));
    }

    /**
     * Reads the "request.channel.type" property and returns its "value" entry only when the parsed
     * JSON is a map object; a missing property or any other JSON shape gives null.
     */
    public static String getChannel(Issue issue) {
        Object entityProperty = getEntityProperty(issue, "request.channel.type");
        if (entityProperty == null || !(entityProperty instanceof LazyMap)) return null;

        return (String) ((LazyMap) entityProperty).get("value");
    }

}
