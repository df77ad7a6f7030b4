/*
 * Serves a JSON REST API under /groovy/ for editing and testing Groovy scripts in Jira. It checks
 * the syntax of scripts and templates. It runs a script against real issues, adding linked-issue,
 * iterator and global variables. It can turn a JQL-template result into a search and, if asked,
 * save the script's issue changes. It also lists an issue's related issues, describes a class
 * reachable from the script class loader, and tells the caller which read and write data-type tag
 * each Jira field uses. All collaborators are injected once through the constructor. Requests and
 * responses travel as the nested annotated beans, so the resource itself holds no per-request
 * state.
 */
package com.fenvedex.groovy.rest;

import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.bc.user.UserPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.UpdateIssueRequest;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.LocaleParser;
import com.google.common.reflect.TypeToken;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.IssueRelationType;
import com.fenvedex.groovy.LinkUtil;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.groovy.SearchHelper;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.apache.commons.lang3.StringUtils;

/**
 * Root of every endpoint below. Request bodies are read as JSON into SourceCodeInput, and
 * responses are the nested beans or bare lists serialised back to JSON.
 */
@Path("/groovy/")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class GroovySupportRestApi {

    // Data-type tags copied as-is into FieldInfo's read and write types. Callers of field-info
    // receive these exact strings, so changing a value changes what they see.
    public static final String DT_PROJECT = "project";
    public static final String DT_VERSION = "version";
    public static final String DT_VERSIONS = "versions";
    public static final String DT_USER = "user";
    public static final String DT_USERS = "users";
    public static final String DT_COMPONENTS = "components";
    public static final String DT_COMMENTS = "comments";
    public static final String DT_TEXT = "text";
    public static final String DT_DATE = "date";
    public static final String DT_DATETIME = "datetime";
    public static final String DT_ISSUEKEY = "issuekey";
    // Used only as the read tag of the parent-link custom type; its write tag is issuekey.
    public static final String DT_SIMPLE_ISSUE_ATTRIBUTES = "simple-issue-attributes";
    public static final String DT_LONG = "long";
    public static final String DT_ISSUETYPE = "issuetype";
    public static final String DT_ISSUELINKS = "issuelinks";
    public static final String DT_ISSUE = "issue";
    public static final String DT_ISSUES = "issues";
    public static final String DT_ATTACHMENTS = "attachments";
    public static final String DT_PRIORITY = "priority";
    public static final String DT_SECURITYLEVEL = "securitylevel";
    public static final String DT_STATUS = "status";
    public static final String DT_RESOLUTION = "resolution";
    public static final String DT_LABELS = "labels";
    public static final String DT_WORKLOGS = "worklogs";
    public static final String DT_DURATION = "duration";
    public static final String DT_DOUBLE = "double";
    public static final String DT_OPTION = "option";
    public static final String DT_OPTIONS = "options";
    public static final String DT_CASCADING = "cascading";
    public static final String DT_URL = "url";
    public static final String DT_GROUP = "group";
    public static final String DT_GROUPS = "groups";
    public static final String DT_REQUEST_FEEDBACK = "request-feedback";
    public static final String DT_VP_ORIGIN = "vp-origin";
    // Written tag for customer organizations. Reads use DT_ORGANIZATIONS instead, so that field's
    // read and write tags differ.
    public static final String DT_ORGANIZATION_IDS = "organization-ids";
    public static final String DT_ORGANIZATIONS = "organizations";
    public static final String DT_SPRINTS = "sprints";
    // Fallback tag for custom types with no known mapping. It is also the write tag for every
    // unmatched custom type that is not a calculated type.
    public static final String DT_CUSTOM = "custom";
    // Read tag set only when reflection found a type with no standard tag; the field then also
    // carries a FieldTypeInfo describing that type.
    public static final String DT_CUSTOM_WITH_TYPE = "custom-with-type";
    public static final String DT_APPROVALS = "approvals";
    public static final String DT_TEMPO_ACCOUNT = "tempo-account";
    public static final String DT_TEMPO_ACCOUNT_ID = "tempo-account-id";
    public static final String DT_MLCS_OPTIONS = "multi-level-option";
    public static final String DT_INSIGHT_SINGLE = "insight-single-object";
    public static final String DT_INSIGHT_MULTIPLE = "insight-multiple-objects";

    // Matches text made only of Unicode word characters separated by optional whitespace. The
    // possessive quantifiers stop backtracking on long input. "Ready for review" matches; "a.b"
    // and "x+1" do not, because '.' and '+' are not word characters.
    static Pattern sentencePattern = Pattern.compile("(\\w++\\s*+)++", Pattern.UNICODE_CHARACTER_CLASS);
    // Matches an unsigned integer or decimal over the whole string. "42" and "3.50" match; "-1",
    // ".5" and "1e3" do not.
    static Pattern numberPattern = Pattern.compile("^\\d+(\\.\\d+)?$");
    // Trimmed template text shorter than this is accepted without parsing: "a+b" (3 chars) passes,
    // while "issue.key" (9 chars) goes on to the other checks. Quoted strings ignore this limit.
    static final int MIN_SCRIPT_LENGTH = 9;
    // Injected services are assigned once in the constructor and only read afterwards; no endpoint
    // stores request data in fields.
    private final WorkflowUtils workflowUtils;
    private final IssueManager issueManager;
    private final IssueLinkManager issueLinkManager;
    private final GlobalPermissionManager globalPermissionManager;
    private final FieldValueService fieldValueService;
    private final SearchHelper searchHelper;
    private final ScriptManager scriptManager;
    private final FieldCollectionsUtils fieldCollectionsUtils;
    private final I18nHelper.BeanFactory beanFactory;
    private final IssuePropertyService issuePropertyService;
    private final UserPropertyService userPropertyService;
    private final ProjectPropertyService projectPropertyService;
    private final SearchService searchService;
    private final IssueLinkTypeManager issueLinkTypeManager;

    // Stores each injected collaborator as given; none is checked for null here.
    public GroovySupportRestApi(WorkflowUtils workflowUtils,
                                IssueManager issueManager,
                                IssueLinkManager issueLinkManager,
                                GlobalPermissionManager globalPermissionManager,
                                FieldValueService fieldValueService,
                                SearchHelper searchHelper,
                                ScriptManager scriptManager,
                                FieldCollectionsUtils fieldCollectionsUtils,
                                I18nHelper.BeanFactory beanFactory,
                                IssuePropertyService issuePropertyService,
                                UserPropertyService userPropertyService,
                                ProjectPropertyService projectPropertyService,
                                SearchService searchService,
                                IssueLinkTypeManager issueLinkTypeManager) {
        this.workflowUtils = workflowUtils;
        this.issueManager = issueManager;
        this.issueLinkManager = issueLinkManager;
        this.globalPermissionManager = globalPermissionManager;
        this.fieldValueService = fieldValueService;
        this.searchHelper = searchHelper;
        this.scriptManager = scriptManager;
        this.fieldCollectionsUtils = fieldCollectionsUtils;
        this.beanFactory = beanFactory;
        this.issuePropertyService = issuePropertyService;
        this.userPropertyService = userPropertyService;
        this.projectPropertyService = projectPropertyService;
        this.searchService = searchService;
        this.issueLinkTypeManager = issueLinkTypeManager;
    }

    // Parses a Groovy script without running it and returns whatever GroovyExpression.checkSyntax
    // reports for it, passing the input's name along. Only users with the ADMINISTER or
    // SYSTEM_ADMIN global permission get that far.
    @POST
    @Path("syntax")
    public Response checkSyntax(SourceCodeInput input) {
        // A null user means an anonymous call, which is refused along with signed-in users who
        // lack both admin permissions.
        final ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if (currentUser == null ||
                (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, currentUser) &&
                        !globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, currentUser))) {
            // The 401 is returned before the body is looked at, so unauthorised callers learn
            // nothing about their script.
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // A missing sourceCode gets a bare 500 with no body, not a syntax report.
        if (input.getSourceCode() == null) {
            return Response.serverError().build();
        }
        // The empty class name is passed on unchanged; only checkSyntax receives the caller's
        // name.
        GroovyExpression groovyExpression = new GroovyExpression(
                input.getSourceCode(),
                "", // class Name
                scriptManager
        );
        return Response.ok(groovyExpression.checkSyntax(input.getName())).build();
    }

    /*
     Accept plain values and templates with interpolated expressions as they are; otherwise check the template syntax.
     */
    @POST
    @Path("/template/syntax")
    public Response checkTemplateSyntax(SourceCodeInput input) {
        // Same admin gate as checkSyntax: anonymous users and non-administrators get 401 before
        // any template handling.
        final ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if (currentUser == null ||
                (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, currentUser) &&
                        !globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, currentUser))) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // A missing sourceCode gets a bare 500, as in checkSyntax.
        if (input.getSourceCode() == null) {
            return Response.serverError().build();
        }
        if ( input.getSourceCode() == "") {
            return Response.ok().build();
        }
        // The shortcut tests below look at the trimmed text, but the later template check is still
        // given the untrimmed source.
        String script = input.getSourceCode().trim();
        // Surrounding quotes bypass every shortcut, so even a three-character "\"x\"" is parsed
        // although it is shorter than MIN_SCRIPT_LENGTH.
        if (script.startsWith("\"") && script.endsWith("\"")) { // a quoted string always goes to the syntax check
        } else if (script.length() < MIN_SCRIPT_LENGTH || // always accept very simple scripts
                numberPattern.matcher(script).matches() || // a number
                sentencePattern.matcher(script).matches() // a simple sentence
        ) {
            // Shortcut accepts such as "Done", "42.5" or "Ready for review" return 200 with no
            // body at all, unlike the parsed path, which returns a result object.
            return Response.ok().build();
        } else {
            // Only the first "${" and the first "}" are compared. "Hi ${name}" has "${" at 3 and
            // "}" at 9, so it is accepted; "} ${x" has "}" at 0, before "${" at 2, so it falls
            // through to parsing.
            int pos = script.indexOf("${");
            if (pos >= 0 && script.indexOf("}") > pos) {
                // we don't worry if they really used an interpolated expression
                return Response.ok().build();
            }
            // The same position test for scriptlet markers: in "<% x %>", "<%" is at 0 and "%>" at
            // 5, so the text is accepted without parsing.
            pos = script.indexOf("<%");
            if (pos >= 0 && script.indexOf("%>") > pos) {
                // we don't worry if they really used an interpolated expression
                return Response.ok().build();
            }
        }
        // Reached only by quoted strings and by longer text that is not a number or plain sentence
        // and holds no ordered interpolation markers. The template checker's result becomes the
        // response body.
        GroovyExpression groovyExpression = new GroovyExpression(
                input.getSourceCode(),
                "", // class Name
                scriptManager
        );
        return Response.ok(groovyExpression.checkTemplateSyntax()).build();
    }

    // Runs a script against live issues and returns a TestResult. Problems with the caller's input
    // come back as 200 with errorMessage set, not as HTTP errors. The steps run in a fixed order:
    // bind issue variables, derive linkTypeName, take `it` from the iterator script, evaluate
    // globals, run the main script, optionally run the JQL it produced, then optionally save
    // changed issues.
    @POST
    @Path("test")
    public Response testScript(SourceCodeInput input) {
        final ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getUser();
        // Same admin gate as the syntax endpoints. The user kept here also runs the JQL search and
        // is recorded as the author of any saved update.
        if (currentUser == null ||
                (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, currentUser) &&
                 !globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, currentUser))) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        if (input.getSourceCode() == null) {
            return Response.serverError().build();
        }
        // Unlike the other expressions built here, this one also receives the requested language,
        // which testScript then uses; the last argument is null.
        GroovyExpression groovyExpression = new GroovyExpression(
                input.getSourceCode(),
                "", // class Name
                input.getLanguage(),
                scriptManager,
                null
        );
        // An empty transientVars map is bound first, so the main script always has that variable
        // to read.
        groovyExpression.addVariable("transientVars", new HashMap<>());
        if (input.getIssueKeys() != null) {
            // Each entry maps a variable name to an issue key. A missing key stops the whole test,
            // naming the key, and nothing gets bound onto a later expression.
            for (Map.Entry<String, String> keyVal : input.getIssueKeys().entrySet()) {
                if (keyVal.getValue() != null && !keyVal.getValue().isEmpty()) {
                    // The lookup uses the issue's current key; a null result ends the test with an
                    // error message instead of binding null.
                    MutableIssue issue = issueManager.getIssueByCurrentKey(keyVal.getValue());
                    if (issue == null) {
                        GroovyExpression.TestResult answer = new GroovyExpression.TestResult();
                        answer.setErrorMessage("Issue " + keyVal.getValue() + " does not exist.");
                        return Response.ok(answer).build();
                    }
                    groovyExpression.addIssueVariable(keyVal.getKey(), issue);
                } else {
                    // Only the variable named issue must have a key. {"parentIssue": ""} binds
                    // parentIssue to null, but an empty value for issue stops the test.
                    if (keyVal.getKey().equals("issue")) {
                        GroovyExpression.TestResult answer = new GroovyExpression.TestResult();
                        answer.setErrorMessage("You did not provide a value for the issue variable.");
                        return Response.ok(answer).build();
                    }
                    groovyExpression.addIssueVariable(keyVal.getKey(), null);
                }
            }
        }
        // If linked issues are present, try to come up with the link name
        Issue issue = (Issue) groovyExpression.getVariable("issue");
        Issue linkedIssue = null;
        // Any exception while reading linkedIssue is treated as no linked issue; the catch is
        // deliberately empty.
        try {
            linkedIssue = (Issue) groovyExpression.getVariable("linkedIssue");
        } catch (Exception e) {
            // no linked issue
        }
        // The link name is looked up only when both issue and linkedIssue are bound. Outward links
        // of issue are searched before inward ones, so when links run both ways the outward
        // description wins.
        if (issue != null && linkedIssue != null) {
            String linkTypeName = null;
            // The first outward link whose destination is linkedIssue wins, and its outward
            // description is used; later matching links are ignored.
            for (IssueLink issueLink : issueLinkManager.getOutwardLinks(issue.getId())) {
                if (issueLink.getDestinationId().equals(linkedIssue.getId())) {
                    linkTypeName = issueLink.getIssueLinkType().getOutward();
                    break;
                }
            }
            if (linkTypeName == null) {
                // Reached only if no outward link matched. Here linkedIssue is the source of a
                // link into issue, so the link type's inward description is used.
                for (IssueLink issueLink : issueLinkManager.getInwardLinks(issue.getId())) {
                    if (issueLink.getSourceId().equals(linkedIssue.getId())) {
                        linkTypeName = issueLink.getIssueLinkType().getInward();
                        break;
                    }
                }
            }
            // When the two issues are not linked, linkTypeName is not bound at all rather than
            // bound to null.
            if (linkTypeName != null) {
                groovyExpression.addVariable("linkTypeName", linkTypeName);
            }
        }
        // If an iterator script is provided, run it first to get the iterator variable (it)
        if (input.getIteratorScript() != null) {
            GroovyExpression iteratorExpression = new GroovyExpression(
                    input.getIteratorScript(),
                    "", // class Name
                    scriptManager
            );
            iteratorExpression.addVariable("transientVars", new HashMap<>());
            iteratorExpression.addVariable("issue", issue);
            // originalIssue is bound to the same issue object as issue.
            iteratorExpression.addVariable("originalIssue", issue);
            try {
                Object iterator = iteratorExpression.eval();
                // Only a result that is an Iterable passes. A null result also fails this
                // instanceof test and gets the same message.
                if (!(iterator instanceof Iterable)) {
                    GroovyExpression.TestResult answer = new GroovyExpression.TestResult();
                    answer.setErrorMessage("Iterator script did not return an array or a Collection. Please fix your " +
                            "Iterator script and try again.");
                    return Response.ok(answer).build();
                }
                // An empty result is refused here because `it` needs a first element.
                if (!((Iterable) iterator).iterator().hasNext()) {
                    GroovyExpression.TestResult answer = new GroovyExpression.TestResult();
                    answer.setErrorMessage("Iterator script returned an empty array or Collection. Please fix your " +
                            "Iterator script and try again.");
                    return Response.ok(answer).build();
                }
                // Only the first element is used: an iterator result of [10, 20, 30] binds it to
                // 10. A fresh iterator is taken for this, separate from the one used for the
                // emptiness test.
                groovyExpression.addVariable("it", ((Iterable) iterator).iterator().next());
            } catch (Throwable e) {
                GroovyExpression.TestResult answer = new GroovyExpression.TestResult();
                answer.setErrorMessage("Iterator script threw an error. Please fix your Iterator script and try again.");
                return Response.ok(answer).build();
            }
        }
        // If globals are used, evaluate and add the corresponding variables
        if (input.getGlobals() != null) {
            for (Map.Entry<String, String> entry : input.getGlobals().entrySet()) {
                GroovyExpression globalExpression = new GroovyExpression(
                        entry.getValue(),
                        "", // class Name
                        scriptManager
                );
                // copyVariables is called with the main expression before eval, so the global runs
                // against what has been bound up to this point.
                globalExpression.copyVariables(groovyExpression);
                try {
                    // The global's value is bound into the main expression under its key. The
                    // first global that throws stops the test, and its message is included in the
                    // error text.
                    groovyExpression.addVariable(entry.getKey(), globalExpression.eval());
                } catch (Throwable e) {
                    GroovyExpression.TestResult answer = new GroovyExpression.TestResult();
                    answer.setErrorMessage("Could not get value for variable '" + entry.getKey() + "': "
                            + e.getMessage());
                    return Response.ok(answer).build();
                }
            }
        }
        // Change tracking is enabled by handing testScript a map only when allowChanges is set.
        // The save loop below runs under the same flag, so it never reads a null map.
        Map<MutableIssue, MyIssueChangeHolder> map = input.isAllowChanges() ? new HashMap<>() : null;
        GroovyExpression.TestResult testResult = groovyExpression.testScript(map);
        // If result is a JQL query, run it
        if ("jql-groovy-template".equals(input.getLanguage()) && StringUtils.isBlank(testResult.getErrorMessage())) {
            try {
                // maxResults falls back to 10 when the request leaves it out, so a request without
                // it passes 10 to the search.
                SearchResults searchResults = searchHelper.search(currentUser, testResult.getResultString(),
                        input.getMaxResults() != null ? input.getMaxResults() : 10);
                IssueList issues = new IssueList();
                List<Issue> result = SearchHelper.getIssues(searchResults);
                for (Issue i : result) {
                    // Each hit is reduced to its key and summary.
                    issues.addIssueEntry(i.getKey(), i.getSummary());
                }
                testResult.setIssues(issues);
                // The result type is cleared once the issue list is attached.
                testResult.setResultType(null);

            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from the search, such as one for a query that does
                // not parse, becomes the error message; other result fields stay as they were.
                testResult.setErrorMessage(e.getMessage());
            }
        }
        // Persist any changes made if the user requested it
        if (input.isAllowChanges()) {
            for (Map.Entry<MutableIssue, MyIssueChangeHolder> entry : map.entrySet()) {
                if (entry.getValue().isChanged()) {
                    issueManager.updateIssue(currentUser,
                            entry.getKey(),
                            UpdateIssueRequest.builder().
                                    eventDispatchOption(EventDispatchOption.ISSUE_UPDATED).sendMail(false).build());
                }
            }
        }
        return Response.ok(testResult).build();
    }

    // Returns the key and summary of issues related to issueKey through the given link direction
    // and link type id. It answers 404 for an unknown issue and 401 when the caller may not browse
    // that issue's project.
    @GET
    @Path("linkedIssues/{issueKey}")
    public Response getLinkedIssues(
            @PathParam("issueKey") String issueKey,
            @QueryParam("linkTypeId") String linkTypeId,
            @QueryParam("linkDirection") String linkDirection) {
        final ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getUser();
        // The key is matched case-insensitively, so "abc-1" finds ABC-1.
        Issue issue = issueManager.getIssueByKeyIgnoreCase(issueKey);
        if (issue == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Browse permission is checked on the source issue only, before any related issue is
        // looked up.
        if (!ComponentAccessor.getPermissionManager().hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // The relation is described by linkDirection and linkTypeId joined with ':'. A missing
        // query parameter becomes the literal text "null", as in "null:10000". The remaining
        // arguments, including this endpoint's path and the value 50, go to LinkUtil as shown.
        Stream<Issue> issueStream = LinkUtil.relatedIssuesStream(
                issueLinkManager,
                issueManager,
                issue,
                new IssueRelationType(linkDirection + ":" + linkTypeId, issueLinkTypeManager),
                false,
                true,
                Collections.EMPTY_MAP,
                "/rest/jmwe/1/groovy/linkedIssues/" + issueKey,
                issue,
                scriptManager,
                searchService,
                50,
                ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
        IssueList issueList = new IssueList();
        // forEachOrdered keeps the stream's encounter order in the returned list.
        issueStream.forEachOrdered(linkedIssue -> issueList.addIssueEntry(linkedIssue.getKey(), linkedIssue.getSummary()));
        return Response.ok(issueList).build();
    }

    // Describes a class by name using the script manager's Groovy class loader, so classes visible
    // to scripts can be found. An unknown name gives 404; other exceptions are not caught here.
    @GET
    @Path("classinfo/{className}")
    public Response getClassInfo(@PathParam("className") String className) {
        try {
            return Response.ok(ClassInfoBuilder.getClassInfo(className, scriptManager.getGroovyClassLoader())).build();
        } catch (ClassNotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    // Builds one FieldInfo per field from fieldCollectionsUtils, with its id, name, and read and
    // write data-type tags. Custom fields are matched by type key, unknown custom types by
    // reflection, and system fields by id. A tag that no case sets stays null, but the field is
    // still listed.
    @GET
    @Path("field-info")
    public Response getFieldInfo() {
        List<FieldInfo> list = new ArrayList<>();
        beanFactory.getInstance(LocaleParser.parseLocale("en_US"));
        for (Field field : fieldCollectionsUtils.getAllFields()) {
            FieldInfo fieldInfo = new FieldInfo();
            fieldInfo.setId(field.getId());
            if (field instanceof CustomField) {
                fieldInfo.setName(field.getName());
            } else {
                fieldInfo.setName(field.getName());
            }
            if (field instanceof CustomField) {
                CustomField customField = (CustomField) field;
                CustomFieldType customFieldType = customField.getCustomFieldType();
                // The custom type's display name is recorded for every custom field, whichever
                // branch sets its tags.
                fieldInfo.setCustomTypeName(customFieldType.getName());
                // Known custom type keys get fixed tags. Keys that set only a read tag, such as
                // readonlyfield or the calculated fields, leave writeDataType null.
                switch (customFieldType.getKey()) {
                    case "com.atlassian.jira.plugin.system.customfieldtypes:textfield":
                        fieldInfo.setWriteDataType(DT_TEXT);
                        fieldInfo.setReadDataType(DT_TEXT);
                        break;
                    case "com.atlassian.jira.plugin.system.customfieldtypes:textarea":
                        fieldInfo.setWriteDataType(DT_TEXT);
                        fieldInfo.setReadDataType(DT_TEXT);
                        break;
                    case "com.atlassian.jira.plugin.system.customfieldtypes:datepicker":
                        fieldInfo.setWriteDataType(DT_DATE);
                        fieldInfo.setReadDataType(DT_DATE);
                        break;
                    case "com.atlassian.jira.plugin.system.customfieldtypes:datetime":
                        fieldInfo.setWriteDataType(DT_DATETIME);
                        fieldInfo.setReadDataType(DT_DATETIME);
                        break;
                    case "com.atlassian.jira.plugin.system.customfieldtypes:float":
                        fieldInfo.setWriteDataType(DT_DOUBLE);
                        fieldInfo.setReadDataType(DT_DOUBLE);
                        break;
                    case "com.atlassian.jira.plugin.system.customfieldtypes:importid":
                        fieldInfo.setWriteDataType(DT_DOUBLE);
                        fieldInfo.setReadDataType(DT_DOUBLE);
                        break;
                    case "com.atlassian.jira.plugin.system.customfieldtypes:select":
                        fieldInfo.setWriteDataType(DT_OPTION);
                        fieldInfo.setReadDataType(DT_OPTION);
                        break;
                    case "com.atlassian.jira.plugin.system.customfieldtypes:radiobuttons":
                        fieldInfo.setWriteDataType(DT_OPTION);
                        fieldInfo.setReadDataType(DT_OPTION);
                        break;
                    case "com.atlassian.jira.plugin.system.customfieldtypes:project":
                        fieldInfo.setWriteDataType(DT_PROJECT);
                        fieldInfo.setReadDataType(DT_PROJECT);
                        break;
                    case "com.atlassian.jira.plugin.system.customfieldtypes:multiversion":
                        fieldInfo.setWriteDataType(DT_VERSIONS);
                        fieldInfo.setReadDataType(DT_VERSIONS);
                        break;
                    case "com.atlassian.jira.plugin.system.customfieldtypes:version":
                        fieldInfo.setWriteDataType(DT_VERSION);
                        fieldInfo.setReadDataType(DT_VERSION);
                        break;
                    case "com.atlassian.jira.plugin.system.customfieldtypes:userpicker":
                        fieldInfo.setWriteDataType(DT_USER);
                        fieldInfo.setReadDataType(DT_USER);
                        break;
                    case "com.atlassian.jira.plugin.system.customfieldtypes:url":
                        fieldInfo.setWriteDataType(DT_URL);
                        fieldInfo.setReadDataType(DT_URL);
                        break;
                    case "com.atlassian.jira.plugin.system.customfieldtypes:multiselect":
                    case "com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes":
                        fieldInfo.setWriteDataType(DT_OPTIONS);
                        fieldInfo.setReadDataType(DT_OPTIONS);
                        break;
                    case "com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker":
                        fieldInfo.setWriteDataType(DT_USERS);
                        fieldInfo.setReadDataType(DT_USERS);
                        break;
                    case "com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker":
                        fieldInfo.setWriteDataType(DT_GROUPS);
                        fieldInfo.setReadDataType(DT_GROUPS);
                        break;
                    case "com.atlassian.jira.plugin.system.customfieldtypes:grouppicker":
                        fieldInfo.setWriteDataType(DT_GROUP);
                        fieldInfo.setReadDataType(DT_GROUP);
                        break;
                    case "com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect":
                        fieldInfo.setWriteDataType(DT_CASCADING);
                        fieldInfo.setReadDataType(DT_CASCADING);
                        break;
                    case "com.atlassian.jira.plugin.system.customfieldtypes:readonlyfield":
                        fieldInfo.setReadDataType(DT_TEXT);
                        break;
                    case "com.atlassian.jira.plugin.system.customfieldtypes:labels":
                        fieldInfo.setWriteDataType(DT_LABELS);
                        fieldInfo.setReadDataType(DT_LABELS);
                        break;
                    case "com.atlassian.servicedesk.approvals-plugin:sd-approvals":
                        fieldInfo.setReadDataType(DT_APPROVALS);
                        break;
                    case "com.atlassian.servicedesk:sd-request-feedback": // Request Feedback
                        fieldInfo.setReadDataType(DT_REQUEST_FEEDBACK);
                        break;
                    case "com.atlassian.servicedesk:sd-request-feedback-date": // Feedback Due Date
                        fieldInfo.setReadDataType(DT_DATETIME);
                        break;
                    case "com.atlassian.servicedesk:vp-origin":
                        fieldInfo.setWriteDataType(DT_VP_ORIGIN);
                        fieldInfo.setReadDataType(DT_VP_ORIGIN);
                        break;
                    case "com.atlassian.servicedesk:sd-request-participants":
                        fieldInfo.setWriteDataType(DT_USERS);
                        fieldInfo.setReadDataType(DT_USERS);
                        break;
                    // Organizations are written as ids but read as organization objects, which is
                    // why the two tags differ here.
                    case "com.atlassian.servicedesk:sd-customer-organizations":
                        fieldInfo.setWriteDataType(DT_ORGANIZATION_IDS);
                        fieldInfo.setReadDataType(DT_ORGANIZATIONS);
                        break;
                    case "com.riadalabs.jira.plugins.insight:rlabs-customfield-object-readonly":
                        fieldInfo.setReadDataType(DT_INSIGHT_SINGLE);
                        break;
                    case "com.riadalabs.jira.plugins.insight:rlabs-customfield-object":
                        fieldInfo.setWriteDataType(DT_INSIGHT_SINGLE);
                        fieldInfo.setReadDataType(DT_INSIGHT_SINGLE);
                        break;
                    case "com.riadalabs.jira.plugins.insight:rlabs-customfield-object-multi":
                        fieldInfo.setWriteDataType(DT_INSIGHT_MULTIPLE);
                        fieldInfo.setReadDataType(DT_INSIGHT_MULTIPLE);
                        break;
                    case "com.riadalabs.jira.plugins.insight:rlabs-customfield-default-object":
                        fieldInfo.setWriteDataType(DT_INSIGHT_MULTIPLE);
                        fieldInfo.setReadDataType(DT_INSIGHT_MULTIPLE);
                        break;
                    case "com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference":
                        fieldInfo.setWriteDataType(DT_INSIGHT_SINGLE);
                        fieldInfo.setReadDataType(DT_INSIGHT_SINGLE);
                        break;
                    case "com.riadalabs.jira.plugins.insight:rlabs-customfield-object-reference-multi":
                        fieldInfo.setWriteDataType(DT_INSIGHT_MULTIPLE);
                        fieldInfo.setReadDataType(DT_INSIGHT_MULTIPLE);
                        break;
                    case "com.atlassian.servicedesk:sd-sla-field": // SLA Field
                        fieldInfo.setReadDataType(DT_CUSTOM);
                        break;
                    case "com.burningcode.jira.issue.customfields.impl.jira-watcher-field:watcherfieldtype":
                        fieldInfo.setWriteDataType(DT_USERS);
                        fieldInfo.setReadDataType(DT_USERS);
                        break;
                    case "com.fenvedex.jmcf.jira-misc-custom-fields:calculated-number-field":
                        fieldInfo.setReadDataType(DT_DOUBLE);
                        break;
                    case "com.fenvedex.jmcf.jira-misc-custom-fields:calculated-text-field":
                        fieldInfo.setReadDataType(DT_TEXT);
                        break;
                    case "com.fenvedex.jmcf.jira-misc-custom-fields:calculated-date-field":
                        fieldInfo.setReadDataType(DT_DATETIME);
                        break;
                    case "com.fenvedex.jmcf.jira-misc-custom-fields:parent-status-field":
                        fieldInfo.setReadDataType(DT_TEXT);
                        break;
                    case "com.fenvedex.jmcf.jira-misc-custom-fields:transitiondatetime":
                        fieldInfo.setReadDataType(DT_DATETIME);
                        break;
                    case "com.fenvedex.jmcf.jira-misc-custom-fields:transitioncaller":
                        fieldInfo.setReadDataType(DT_USER);
                        break;
                    case "com.fenvedex.jmcf.jira-misc-custom-fields:transition-count-field":
                        fieldInfo.setReadDataType(DT_LONG);
                        break;
                    case "com.fenvedex.jmcf.jira-misc-custom-fields:last-field-change-datetime-field":
                        fieldInfo.setReadDataType(DT_DATETIME);
                        break;
                    case "com.fenvedex.jmcf.jira-misc-custom-fields:last-field-change-author-field":
                        fieldInfo.setReadDataType(DT_USER);
                        break;
                    // Epic Link is written by issue key but read back as an issue.
                    case "com.pyxis.greenhopper.jira:gh-epic-link": // Epic Link
                        fieldInfo.setWriteDataType(DT_ISSUEKEY);
                        fieldInfo.setReadDataType(DT_ISSUE);
                        break;
                    case "com.pyxis.greenhopper.jira:gh-epic-label": // Epic Name
                        fieldInfo.setReadDataType(DT_TEXT);
                        fieldInfo.setWriteDataType(DT_TEXT);
                        break;
                    case "com.pyxis.greenhopper.jira:gh-epic-color": // Epic Color
                        fieldInfo.setWriteDataType(DT_TEXT);
                        fieldInfo.setReadDataType(DT_TEXT);
                        break;
                    case "com.pyxis.greenhopper.jira:gh-epic-status": // Epic Status
                        fieldInfo.setWriteDataType(DT_TEXT);
                        fieldInfo.setReadDataType(DT_TEXT);
                        break;
                    // These two keys leave both tags null, yet the field is still added to the
                    // list.
                    case "com.pyxis.greenhopper.jira:gh-global-rank":
                    case "com.pyxis.greenhopper.jira:greenhopper-releasedmultiversionhistory":
                        // skipped
                        break;
                    case "com.pyxis.greenhopper.jira:gh-sprint":
                        fieldInfo.setWriteDataType(DT_SPRINTS);
                        fieldInfo.setReadDataType(DT_SPRINTS);
                        break;
                    case "com.pyxis.greenhopper.jira:gh-lexo-rank":
                        fieldInfo.setReadDataType(DT_CUSTOM);
                        break;
                    // The parent-link type is written by issue key and read as a simplified set of
                    // issue attributes.
                    case "com.atlassian.jpo:jpo-custom-field-parent":
                        fieldInfo.setWriteDataType(DT_ISSUEKEY);
                        fieldInfo.setReadDataType(DT_SIMPLE_ISSUE_ATTRIBUTES);
                        break;
                    // This account field reads as an account object but is written by account id.
                    case "com.tempoplugin.tempo-accounts:accounts.customfield": // Tempo - Accounts
                        fieldInfo.setReadDataType(DT_TEMPO_ACCOUNT);
                        fieldInfo.setWriteDataType(DT_TEMPO_ACCOUNT_ID);
                        break;
                    case "com.sourcesense.jira.plugin.cascadingselect:multi-level-cascading-select":
                        fieldInfo.setReadDataType(DT_MLCS_OPTIONS);
                        fieldInfo.setWriteDataType(DT_MLCS_OPTIONS);
                        break;
                    // Unknown custom types are described by reflection.
                    // getSingularObjectFromString's return type gives the element class, and
                    // getValueFromIssue's resolved return type shows whether the value is a
                    // collection. For example, if getValueFromIssue returns Collection<Option> for
                    // this type, dataType is Collection, the element class is Option, and the
                    // field reads as DT_OPTIONS.
                    default:
                        Class<? extends CustomFieldType> typeClass = customFieldType.getClass();
                        try {
                            // getMethod finds public methods only, inherited ones included. If
                            // either method is absent, the catch below sets DT_CUSTOM.
                            Class<?> singularType = typeClass.getMethod("getSingularObjectFromString", String.class).getReturnType();
                            // The generic return type may be a type variable declared in a
                            // superclass. TypeToken resolves it against the concrete type class,
                            // and getRawType then drops the type arguments, turning
                            // Collection<Option> into Collection.
                            Class<?> dataType = TypeToken.of(typeClass).resolveType(
                                    typeClass.getMethod("getValueFromIssue", CustomField.class, Issue.class).getGenericReturnType()).getRawType();
                            // A known element class gives a standard tag directly; null means no
                            // standard tag fits that element class and multiplicity.
                            String readDataType = getReadDataTypeFrom(singularType, Collection.class.isAssignableFrom(dataType));
                            if (readDataType != null) {
                                fieldInfo.setReadDataType(readDataType);
                            } else {
                                // Without a standard tag, the value type is described for the
                                // caller: multi is "first" for collections and null otherwise, and
                                // singleValueType is filled only for collections.
                                String multi = null;
                                String valueType;
                                String singleValueType = null;
                                Testing testing = null;
                                List<Subfield> subfields = null;
                                if (Collection.class.isAssignableFrom(dataType)) {
                                    multi = "first";
                                    // For an element class com.x.Foo this yields "<a href='#'
                                    // interface='java.util.Collection'>Collection</a>&lt;"
                                    // followed by Foo's link and ">". Only the opening angle
                                    // bracket is escaped.
                                    valueType = "<a href='#' interface='java.util.Collection'>Collection</a>&lt;" + getTypeLink(singularType) + ">";
                                    singleValueType = getTypeLink(singularType);
                                } else {
                                    valueType = getTypeLink(singularType);
                                }
                                // Primitive element classes have no getters, so subfields and
                                // testing stay null for them.
                                if (!singularType.isPrimitive()) {
                                    subfields = getClassFields(singularType);
                                    // A "name" getter wins and ends the scan. An "id" getter sets
                                    // testing but the scan continues, so a later "name" replaces
                                    // it. If id comes first, its subfield keeps test values 1 and
                                    // 2 while testing points at name.
                                    for (Subfield subfield : subfields) {
                                        if (subfield.name.equals("name")) {
                                            // "multi-object" marks a collection-valued field and
                                            // "single-object" a single value.
                                            testing = new Testing(multi != null ? "multi-object" : "single-object",
                                                    "name");
                                            subfield.setTestValue("\"A name\"");
                                            subfield.setTestValue2("\"Another name\"");
                                            break;
                                        } else if (subfield.name.equals("id")) {
                                            testing = new Testing(multi != null ? "multi-object" : "single-object",
                                                    "id");
                                            subfield.setTestValue("1");
                                            subfield.setTestValue2("2");
                                        }
                                    }
                                }
                                fieldInfo.setFieldTypeInfo(new FieldTypeInfo(valueType, singleValueType, multi,
                                        testing, subfields));
                                // This tag tells the caller that fieldTypeInfo is filled in.
                                fieldInfo.setReadDataType(DT_CUSTOM_WITH_TYPE);
                            }
                        } catch (NoSuchMethodException e) {
                            fieldInfo.setReadDataType(DT_CUSTOM);
                        }
                        // Any unmatched type that is not a calculated type gets a DT_CUSTOM write
                        // tag. This happens after the try, so it applies even when reflection
                        // failed.
                        if (!(customFieldType instanceof CalculatedCFType)) {
                            fieldInfo.setWriteDataType(DT_CUSTOM);
                        }
                        break;
                }
            } else {
                // System fields are matched by id. Ids not listed here, like the four skipped
                // ones, keep both tags null.
                switch (field.getId()) {
                    case "project":
                        fieldInfo.setWriteDataType(DT_PROJECT);
                        fieldInfo.setReadDataType(DT_PROJECT);
                        break;
                    case "versions":
                        fieldInfo.setWriteDataType(DT_VERSIONS);
                        fieldInfo.setReadDataType(DT_VERSIONS);
                        break;
                    case "assignee":
                        fieldInfo.setWriteDataType(DT_USER);
                        fieldInfo.setReadDataType(DT_USER);
                        break;
                    case "reporter":
                        fieldInfo.setWriteDataType(DT_USER);
                        fieldInfo.setReadDataType(DT_USER);
                        break;
                    case "creator":
                        fieldInfo.setReadDataType(DT_USER);
                        break;
                    case "components":
                        fieldInfo.setWriteDataType(DT_COMPONENTS);
                        fieldInfo.setReadDataType(DT_COMPONENTS);
                        break;
                    // Comments are read and written as a whole comments collection.
                    case "comment":
                        fieldInfo.setReadDataType(DT_COMMENTS);
                        fieldInfo.setWriteDataType(DT_COMMENTS);
                        break;
                    case "description":
                        fieldInfo.setWriteDataType(DT_TEXT);
                        fieldInfo.setReadDataType(DT_TEXT);
                        break;
                    case "duedate":
                        fieldInfo.setWriteDataType(DT_DATE);
                        fieldInfo.setReadDataType(DT_DATE);
                        break;
                    case "environment":
                        fieldInfo.setWriteDataType(DT_TEXT);
                        fieldInfo.setReadDataType(DT_TEXT);
                        break;
                    case "fixVersions":
                        fieldInfo.setWriteDataType(DT_VERSIONS);
                        fieldInfo.setReadDataType(DT_VERSIONS);
                        break;
                    // The issue key can be read but not written through these tags.
                    case "issuekey":
                        fieldInfo.setReadDataType(DT_ISSUEKEY);
                        break;
                    case "number":
                        fieldInfo.setReadDataType(DT_LONG);
                        break;
                    case "issuetype":
                        fieldInfo.setWriteDataType(DT_ISSUETYPE);
                        fieldInfo.setReadDataType(DT_ISSUETYPE);
                        break;
                    case "issuelinks":
                        fieldInfo.setReadDataType(DT_ISSUELINKS);
                        fieldInfo.setWriteDataType(DT_ISSUELINKS);
                        break;
                    case "lastViewed":
                        fieldInfo.setReadDataType(DT_DATETIME);
                        break;
                    case "workratio":
                        fieldInfo.setReadDataType(DT_LONG);
                        break;
                    case "subtasks":
                        fieldInfo.setReadDataType(DT_ISSUES);
                        break;
                    case "attachment":
                        fieldInfo.setWriteDataType(DT_ATTACHMENTS);
                        fieldInfo.setReadDataType(DT_ATTACHMENTS);
                        break;
                    case "priority":
                        fieldInfo.setWriteDataType(DT_PRIORITY);
                        fieldInfo.setReadDataType(DT_PRIORITY);
                        break;
                    case "security":
                        fieldInfo.setWriteDataType(DT_SECURITYLEVEL);
                        fieldInfo.setReadDataType(DT_SECURITYLEVEL);
                        break;
                    case "summary":
                        fieldInfo.setWriteDataType(DT_TEXT);
                        fieldInfo.setReadDataType(DT_TEXT);
                        break;
                    case "created":
                        fieldInfo.setReadDataType(DT_DATETIME);
                        break;
                    case "updated":
                        fieldInfo.setReadDataType(DT_DATETIME);
                        break;
                    case "resolutiondate":
                        fieldInfo.setWriteDataType(DT_DATETIME);
                        fieldInfo.setReadDataType(DT_DATETIME);
                        break;
                    case "status":
                        fieldInfo.setWriteDataType(DT_STATUS);
                        fieldInfo.setReadDataType(DT_STATUS);
                        break;
                    case "resolution":
                        fieldInfo.setWriteDataType(DT_RESOLUTION);
                        fieldInfo.setReadDataType(DT_RESOLUTION);
                        break;
                    case "labels":
                        fieldInfo.setWriteDataType(DT_LABELS);
                        fieldInfo.setReadDataType(DT_LABELS);
                        break;
                    case "worklog":
                        fieldInfo.setReadDataType(DT_WORKLOGS);
                        break;
                    // Time-tracking estimates are written as durations but read back as long
                    // values.
                    case "timeoriginalestimate":
                        fieldInfo.setWriteDataType(DT_DURATION);
                        fieldInfo.setReadDataType(DT_LONG);
                        break;
                    case "timeestimate":
                        fieldInfo.setWriteDataType(DT_DURATION);
                        fieldInfo.setReadDataType(DT_LONG);
                        break;
                    case "timespent":
                        fieldInfo.setWriteDataType(DT_DURATION);
                        fieldInfo.setReadDataType(DT_LONG);
                        break;
                    case "aggregatetimespent":
                        fieldInfo.setReadDataType(DT_LONG);
                        break;
                    case "aggregatetimeestimate":
                        fieldInfo.setReadDataType(DT_LONG);
                        break;
                    case "aggregatetimeoriginalestimate":
                        fieldInfo.setReadDataType(DT_LONG);
                        break;
                    case "aggregateprogress":
                        fieldInfo.setReadDataType(DT_LONG);
                        break;
                    case "progress":
                        fieldInfo.setReadDataType(DT_LONG);
                        break;
                    // Votes and watches are both read and written as user lists.
                    case "votes":
                        fieldInfo.setWriteDataType(DT_USERS);
                        fieldInfo.setReadDataType(DT_USERS);
                        break;
                    case "watches":
                        fieldInfo.setWriteDataType(DT_USERS);
                        fieldInfo.setReadDataType(DT_USERS);
                        break;
                    case "thumbnail":
                    case "timetracking":
                    case "voter":
                    case "watcher":
                        // Skip
                        break;
                }
            }
            // Every field is added, even when no case gave it a tag.
            list.add(fieldInfo);
        }
        return Response.ok(list).build();
    }

    // Maps an element class name and its multiplicity to a standard tag, or to null when the pair
    // has no tag. Project with multi=true gives null, Option with multi=false gives null, and
    // String gives DT_TEXT either way. Primitives match by their plain names "long" and "double".
    private String getReadDataTypeFrom(Class<?> type, boolean multi) {
        switch (type.getName()) {
            case "com.atlassian.jira.project.Project":
                if (!multi) {
                    return DT_PROJECT;
                }
                break;
            case "com.atlassian.jira.project.version.Version":
                return multi ? DT_VERSIONS : DT_VERSION;
            case "com.atlassian.jira.user.ApplicationUser":
                return multi ? DT_USERS : DT_USER;
            case "com.atlassian.jira.bc.project.component.ProjectComponent":
                if (multi) {
                    return DT_COMPONENTS;
                }
                break;
            case "java.lang.String":
                return DT_TEXT;
            // With multi false a date type returns DT_DATETIME. With multi true, execution carries
            // on into the long case, whose check also fails, so a collection of dates yields null.
            case "java.util.Date":
            case "java.sql.Date":
            case "java.sql.Timestamp":
                if (!multi) {
                    return DT_DATETIME;
                }
            case "long":
            case "java.lang.Long":
                if (!multi) {
                    return DT_LONG;
                }
                break;
            case "com.atlassian.jira.issue.issuetype.IssueType":
                if (!multi) {
                    return DT_ISSUETYPE;
                }
                break;
            case "com.atlassian.jira.issue.link.IssueLink":
                if (multi) {
                    return DT_ISSUELINKS;
                }
                break;
            case "com.atlassian.jira.issue.Issue":
            case "com.atlassian.jira.issue.MutableIssue":
                // Issue and MutableIssue both map to issue tags in either multiplicity.
                return multi ? DT_ISSUES : DT_ISSUE;
            case "com.atlassian.jira.issue.attachment.Attachment":
                if (multi) {
                    return DT_ATTACHMENTS;
                }
                break;
            case "com.atlassian.jira.issue.priority.Priority":
                if (!multi) {
                    return DT_PRIORITY;
                }
                break;
            case "com.atlassian.jira.issue.security.IssueSecurityLevel":
                if (!multi) {
                    return DT_SECURITYLEVEL;
                }
                break;
            case "com.atlassian.jira.issue.status.Status":
                if (!multi) {
                    return DT_STATUS;
                }
                break;
            case "com.atlassian.jira.issue.resolution.Resolution":
                if (!multi) {
                    return DT_RESOLUTION;
                }
                break;
            case "com.atlassian.jira.issue.label.Label":
                if (multi) {
                    return DT_LABELS;
                }
                break;
            case "com.atlassian.jira.issue.worklog.Worklog":
                if (multi) {
                    return DT_WORKLOGS;
                }
                break;
            case "double":
            case "java.lang.Double":
                if (!multi) {
                    return DT_DOUBLE;
                }
                break;
            case "com.atlassian.jira.issue.customfields.option.Option":
                if (multi) {
                    return DT_OPTIONS;
                }
                break;
            case "com.atlassian.crowd.embedded.api.Group":
                // Groups and users map in both multiplicities, unlike most types here, which allow
                // only one.
                return multi ? DT_GROUPS : DT_GROUP;
            default: // Skip
        }
        return null;
    }

    // Lists one Subfield per public no-argument method whose name starts with "get" (except
    // getClass) or "is". The name drops the prefix and lower-cases the next letter: getSummary
    // gives summary, isActive gives active, getURL gives uRL. Inherited and static public methods
    // count too, and the order follows Class.getMethods.
    List<Subfield> getClassFields(Class clazz) {
        List<Subfield> subfields = new ArrayList<>();
        for (Method method : clazz.getMethods()) {
            if (method.getParameterTypes().length == 0) {
                String name;
                if (method.getName().startsWith("get") && !method.getName().equals("getClass")) {
                    name = method.getName().substring(3, 4).toLowerCase() + method.getName().substring(4);
                } else if (method.getName().startsWith("is")) {
                    name = method.getName().substring(2, 3).toLowerCase() + method.getName().substring(3);
                } else {
                    continue;
                }
                // Each subfield's value type is the link markup for the method's return class.
                subfields.add(new Subfield(name, getTypeLink(method.getReturnType())));
            }
        }
        return subfields;
    }

    // Primitive classes give their simple name, such as "int". Other classes give link markup with
    // the full name in the interface attribute, so String yields "<a href='#'
    // interface='java.lang.String'>String</a>".
    String getTypeLink(Class clazz) {
        if (clazz.isPrimitive()) {
            return clazz.getSimpleName();
        } else {
            return "<a href='#' interface='" + clazz.getName() + "'>" + clazz.getSimpleName() + "</a>";
        }
    }

    // Response element of field-info, one per field. Its values are serialised from the annotated
    // fields.
    @XmlRootElement
    static class FieldInfo {
        @XmlElement
        private String id;

        @XmlElement
        private String name;

        @XmlElement
        private String customTypeName;

        /**
         * Stays null when no branch of getFieldInfo sets a write tag for the field.
         */
        @XmlElement
        private String writeDataType; // text | cascading | date | option | issues | issuelinks

        @XmlElement
        private String readDataType; // text | cascading | date | option | issues | issuelinks

        /**
         * Set only on the reflection path, together with the DT_CUSTOM_WITH_TYPE read tag.
         */
        @XmlElement
        private FieldTypeInfo fieldTypeInfo = null;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getWriteDataType() {
            return writeDataType;
        }

        public void setWriteDataType(String dataType) {
            this.writeDataType = dataType;
        }

        public String getReadDataType() {
            return readDataType;
        }

        public void setReadDataType(String readDataType) {
            this.readDataType = readDataType;
        }

        public String getCustomTypeName() {
            return customTypeName;
        }

        public void setCustomTypeName(String customTypeName) {
            this.customTypeName = customTypeName;
        }

        public FieldTypeInfo getFieldTypeInfo() {
            return fieldTypeInfo;
        }

        public void setFieldTypeInfo(FieldTypeInfo fieldTypeInfo) {
            this.fieldTypeInfo = fieldTypeInfo;
        }
    }

    // Describes a custom type with no standard tag. valueType and singleValueType hold getTypeLink
    // markup, multi is "first" or null, and subfields is null for primitive element classes.
    @XmlRootElement
    static class FieldTypeInfo {
        @XmlElement
        private String valueType;

        @XmlElement
        private String singleValueType;

        @XmlElement
        private String multi;

        @XmlElement
        private Testing testing;

        @XmlElement
        private List<Subfield> subfields;

        public FieldTypeInfo(String valueType, String singleValueType, String multi, Testing testing, List<Subfield> subfields) {
            this.valueType = valueType;
            this.singleValueType = singleValueType;
            this.multi = multi;
            this.testing = testing;
            this.subfields = subfields;
        }

        public String getValueType() {
            return valueType;
        }

        public void setValueType(String valueType) {
            this.valueType = valueType;
        }

        public String getSingleValueType() {
            return singleValueType;
        }

        public void setSingleValueType(String singleValueType) {
            this.singleValueType = singleValueType;
        }

        public String getMulti() {
            return multi;
        }

        public void setMulti(String multi) {
            this.multi = multi;
        }

        public Testing getTesting() {
            return testing;
        }

        public void setTesting(Testing testing) {
            this.testing = testing;
        }

        /**
         * Appends to the list passed to the constructor.
         */
        public void addSubfield(Subfield subfield) {
            subfields.add(subfield);
        }

        public List<Subfield> getSubfields() {
            return subfields;
        }
    }

    // Records which subfield getFieldInfo chose for test values and whether the value is a single
    // object or a collection.
    @XmlRootElement
    public static class Testing {
        @XmlElement
        private String type; // "single-object" or "multi-object"

        @XmlElement
        private String subfield; // "name" or "id"

        public Testing(String type, String subfield) {
            this.type = type;
            this.subfield = subfield;
        }

        public String getType() {
            return type;
        }

        public String getSubfield() {
            return subfield;
        }
    }

    // One getter-derived property of a custom value type. testValue and testValue2 hold Groovy
    // literal source text, such as "\"A name\"" or "1", and are set only on the subfield chosen
    // for testing.
    @XmlRootElement
    public static class Subfield {
        @XmlElement
        private String name;

        @XmlElement
        private String valueType;

        @XmlElement
        private String testValue;

        @XmlElement
        private String testValue2;

        public Subfield(String name, String valueType) {
            this.name = name;
            this.valueType = valueType;
        }

        public String getName() {
            return name;
        }

        public String getValueType() {
            return valueType;
        }

        public String getTestValue() {
            return testValue;
        }

        public void setTestValue(String testValue) {
            this.testValue = testValue;
        }

        public String getTestValue2() {
            return testValue2;
        }

        public void setTestValue2(String testValue2) {
            this.testValue2 = testValue2;
        }
    }

    // Request body shared by the syntax, template-syntax and test endpoints. The private
    // no-argument constructor lets the JSON binder create instances from the annotated fields.
    @XmlRootElement
    static class SourceCodeInput {
        @XmlElement
        private String sourceCode;

        @XmlElement
        private String name;

        /**
         * Read only by testScript; the value "jql-groovy-template" makes the script's result run
         * as a search.
         */
        @XmlElement
        private String language;

        @XmlElement
        private Map<String, String> issueKeys; // variable name -> issue key

        /**
         * When absent, testScript passes 10 to the search.
         */
        @XmlElement
        private Integer maxResults; // the maximum number of results to return if JQL was used

        /**
         * Defaults to false, so a request that omits it runs the script without saving any issue.
         */
        @XmlElement
        private Boolean allowChanges = false;

        /**
         * Variable name mapped to Groovy source. Each is evaluated before the main script and
         * bound under its name.
         */
        @XmlElement
        private Map<String, String> globals;

        /**
         * Its first element becomes the main script's it variable.
         */
        @XmlElement
        private String iteratorScript;

        private SourceCodeInput() {
        }

        public String getLanguage() {
            return language;
        }

        public String getSourceCode() {
            return sourceCode;
        }

        public Integer getMaxResults() {
            return maxResults;
        }

        public Map<String, String> getIssueKeys() {
            return issueKeys;
        }

        public boolean isAllowChanges() {
            return allowChanges;
        }

        public String getIteratorScript() {
            return iteratorScript;
        }

        public String getName() {
            return name;
        }

        public Map<String, String> getGlobals() {
            return globals;
        }
    }

    // Bean filled only from its annotated fields, through the private constructor, and read only
    // through its getters.
    @XmlRootElement
    static class ValueDescriptor {
        @XmlElement
        private String field;

        @XmlElement
        private String sourceIssue;

        @XmlElement
        private String varName;

        private ValueDescriptor() {
        }

        public String getField() {
            return field;
        }

        public String getSourceIssue() {
            return sourceIssue;
        }

        public String getVarName() {
            return varName;
        }
    }

    // Carries just an issue key and summary, serialised from the annotated fields; the class has
    // no getters.
    @XmlRootElement
    public static class IssueEntry {
        @XmlElement
        private String key;
        @XmlElement
        private String summary;

        public IssueEntry(String key, String summary) {
            this.key = key;
            this.summary = summary;
        }
    }

    // The list itself is the payload, so endpoints return it directly; getLinkedIssues exposes the
    // same entries under the name linkedIssues.
    @XmlRootElement
    @XmlSeeAlso({ IssueEntry.class })
    public static class IssueList extends ArrayList<IssueEntry> {
        public IssueList() {
        }

        // Starts the list with a single entry for the given issue.
        public IssueList(Issue issue) {
            addIssueEntry(issue.getKey(), issue.getSummary());
        }

        void addIssueEntry(String key, String summary) {
            add(new IssueEntry(key, summary));
        }

        // Returns this list itself, not a copy, so entries added later also show up through it.
        @XmlElement(name="linkedIssues")
        public List<IssueEntry> getLinkedIssues() {
            return this;
        }
    }

}
