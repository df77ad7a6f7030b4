/*
 * Declares which arguments of the plugin's workflow conditions, validators and post-functions
 * refer to Jira statuses, fields, users, groups, roles, projects, issue types and security levels,
 * and handles the other free-form arguments itself during configuration export and import. On
 * export, each handler scans a value for references, records them with the export context's
 * reference collector and returns the value unchanged, except that a status name becomes its ID.
 * On import, the matching handler asks the import context's reference lookup for the target
 * instance's objects and rewrites IDs, usernames and embedded customfield_ references, leaving
 * anything unresolved as it was. Both directions dispatch on the argument name through matching
 * switch lists, and free-text values such as scripts, JQL and email bodies share one regex-based
 * scanner.
 */
package com.fenvedex.jmwe.spi;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;
import com.botronsoft.cmj.spitools.dsl.ArgumentType;
import com.botronsoft.cmj.spitools.dsl.MultiValueArgumentDescriptor;
import com.botronsoft.cmj.spitools.dsl.SingleValueArgumentDescriptor;
import com.botronsoft.cmj.spitools.workflow.AbstractWorkflowParticipantHandler;
import com.fenvedex.groovy.IssueRelationType;
import com.fenvedex.jmwe.plugins.functions.WorkflowCreateIssueFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Receives its five Jira managers through the constructor and keeps no other instance state, so
 * every method's result depends only on its arguments, the managers and the given context.
 */
public class JMWEWorkflowParticipantHandler extends AbstractWorkflowParticipantHandler {

    private static final Logger log = Logger.getLogger(JMWEWorkflowParticipantHandler.class);

    /**
     * These managers are used only by the export handlers to find local objects; import resolves
     * everything through the ImportContext reference lookup instead.
     */
    private final ConstantsManager constantsManager;
    private final FieldManager fieldManager;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final UserManager userManager;
    private final ProjectComponentManager componentManager;

    /**
     * Matches a custom field ID of exactly five digits standing as a whole word:
     * "cf['customfield_10001']" matches, while "customfield_1234" and "customfield_100010" do not,
     * so IDs of other lengths are neither collected nor rewritten.
     */
    private static final Pattern REGEX = Pattern.compile("\\bcustomfield_\\d{5}\\b");

    public JMWEWorkflowParticipantHandler(ConstantsManager constantsManager, FieldManager fieldManager, IssueLinkTypeManager issueLinkTypeManager, UserManager userManager, ProjectComponentManager componentManager) {
        this.constantsManager = constantsManager;
        this.fieldManager = fieldManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.userManager = userManager;
        this.componentManager = componentManager;
    }

    @Override
    protected void describeArguments() {
        condition("com.fenvedex.jmwe.plugins.conditions.LinkedIssuesStatusCondition")
                .hasSingleValueArgument("selectedIssueType").ofType(ArgumentType.ISSUE_TYPE).byId().and()
                .hasMultiValueArgument("statuses").ofType(ArgumentType.STATUS).byId().withSeparator(",");

        // The empty string is declared as a literal value for fromStatus, so it is kept as it
        // stands rather than treated as a status name.
        condition("com.fenvedex.jmwe.plugins.conditions.SeparationOfDutiesCondition")
                .hasSingleValueArgument("fromStatus").ofType(ArgumentType.STATUS).byName().withLiteralValues("").and()
                .hasSingleValueArgument("toStatus").ofType(ArgumentType.STATUS).byName();

        condition("com.fenvedex.jmwe.plugins.conditions.GenericUserCondition")
                .hasSingleValueArgument("userField").ofType(ArgumentType.FIELD).byId().and()
                .hasMultiValueArgument("usersToCheck").ofType(ArgumentType.USER).byName().withSeparator(",").and()
                .hasMultiValueArgument("userFieldsToCheck").ofType(ArgumentType.FIELD).byId().withSeparator(",").and()
                .hasMultiValueArgument("groupsToCheck").ofType(ArgumentType.GROUP).byName().withSeparator(",").and()
                .hasMultiValueArgument("rolesToCheck").ofType(ArgumentType.PROJECT_ROLE).byId().withSeparator(",");

        // These groups are joined with "@@" rather than a comma, so the separator must match what
        // this validator stores or the list is split wrongly.
        validator("com.fenvedex.jmwe.plugins.validators.CommentRequiredValidator")
                .hasMultiValueArgument("hidGroupsList").ofType(ArgumentType.GROUP).withSeparator("@@").byName();

        validator("com.fenvedex.jmwe.plugins.validators.FieldChangedValidator")
                .hasSingleValueArgument("fieldKey").ofType(ArgumentType.FIELD).byId();

        validator("com.fenvedex.jmwe.plugins.validators.FieldHasSingleValueValidator")
                .hasSingleValueArgument("fieldKey").ofType(ArgumentType.FIELD).byId();

        validator("com.fenvedex.jmwe.plugins.validators.FieldRequiredValidator")
                .hasMultiValueArgument("fieldKey").ofType(ArgumentType.FIELD).byId().withSeparator(",").and()
                .hasMultiValueArgument("hidFieldsList").ofType(ArgumentType.FIELD).byId().withSeparator(",");

        validator("com.fenvedex.jmwe.plugins.validators.GroovyValidator")
                .hasSingleValueArgument("field").ofType(ArgumentType.FIELD).byId();

        validator("com.fenvedex.jmwe.plugins.validators.LinkedIssuesStatusValidator")
                .hasSingleValueArgument("selectedIssueType").ofType(ArgumentType.ISSUE_TYPE).byId().and()
                .hasMultiValueArgument("statuses").ofType(ArgumentType.STATUS).byId().withSeparator(",");

        validator("com.fenvedex.jmwe.plugins.validators.ParentStatusValidator")
                .hasMultiValueArgument("jira.parentstatuses").ofType(ArgumentType.STATUS).byName().withSeparator("@@");

        validator("com.fenvedex.jmwe.plugins.validators.PreviousStatusValidator")
                .hasSingleValueArgument("jira.previousstatus").ofType(ArgumentType.STATUS).byName();

        validator("com.fenvedex.jmwe.plugins.validators.GenericUserValidator")
                .hasSingleValueArgument("userField").ofType(ArgumentType.FIELD).byId().and()
                .hasMultiValueArgument("usersToCheck").ofType(ArgumentType.USER).byName().withSeparator(",").and()
                .hasMultiValueArgument("userFieldsToCheck").ofType(ArgumentType.FIELD).byId().withSeparator(",").and()
                .hasMultiValueArgument("groupsToCheck").ofType(ArgumentType.GROUP).byName().withSeparator(",").and()
                .hasMultiValueArgument("rolesToCheck").ofType(ArgumentType.PROJECT_ROLE).byId().withSeparator(",");

        postFunction("com.fenvedex.jmwe.plugins.functions.AddFieldValueToParentFunction")
                .hasSingleValueArgument("field").ofType(ArgumentType.FIELD).byId();

        postFunction("com.fenvedex.jmwe.plugins.functions.AssignIssueFunction")
                .hasSingleValueArgument("role").ofType(ArgumentType.PROJECT_ROLE).byId().and()
                .hasSingleValueArgument("user").ofType(ArgumentType.USER).byId().and()
                .hasSingleValueArgument("field").ofType(ArgumentType.FIELD).byId();

        postFunction("com.fenvedex.jmwe.plugins.functions.AssignToLastRoleMemberFunction")
                .hasSingleValueArgument("jira.projectrole.id").ofType(ArgumentType.PROJECT_ROLE).byId();

        postFunction("com.fenvedex.jmwe.plugins.functions.AssignToRoleMemberFunction")
                .hasSingleValueArgument("jira.projectrole.id").ofType(ArgumentType.PROJECT_ROLE).byId();

        postFunction("com.fenvedex.jmwe.plugins.functions.ClearFieldValueFunction")
                .hasMultiValueArgument("fields").ofType(ArgumentType.FIELD).byId().withSeparator(",");

        postFunction("com.fenvedex.jmwe.plugins.functions.ClearFieldValueOfLinkedIssuesFunction")
                .hasMultiValueArgument("fields").ofType(ArgumentType.FIELD).byId().withSeparator(",");

        postFunction("com.fenvedex.jmwe.plugins.functions.CommentIssueFunction")
                .hasSingleValueArgument("restrictToGroup").ofType(ArgumentType.GROUP).byName().and()
                .hasSingleValueArgument("restrictToProjectRole").ofType(ArgumentType.PROJECT_ROLE).byId();

        postFunction("com.fenvedex.jmwe.plugins.functions.CommentLinkedIssuesFunction")
                .hasSingleValueArgument("restrictToGroup").ofType(ArgumentType.GROUP).byName().and()
                .hasSingleValueArgument("restrictToProjectRole").ofType(ArgumentType.PROJECT_ROLE).byId();

        postFunction("com.fenvedex.jmwe.plugins.functions.CopyFieldValueFromLinkedIssueFunction")
                .hasSingleValueArgument("field").ofType(ArgumentType.FIELD).byId().and()
                .hasSingleValueArgument("destField").ofType(ArgumentType.FIELD).byId();

        postFunction("com.fenvedex.jmwe.plugins.functions.CopyFieldValueFromParentFunction")
                .hasSingleValueArgument("field").ofType(ArgumentType.FIELD).byId().and()
                .hasSingleValueArgument("destField").ofType(ArgumentType.FIELD).byId();

        postFunction("com.fenvedex.jmwe.plugins.functions.CopyFieldValueToLinkedIssuesFunction")
                .hasSingleValueArgument("field").ofType(ArgumentType.FIELD).byId().and()
                .hasSingleValueArgument("destField").ofType(ArgumentType.FIELD).byId();

        postFunction("com.fenvedex.jmwe.plugins.functions.CopyFieldValueToParentFunction")
                .hasSingleValueArgument("field").ofType(ArgumentType.FIELD).byId().and()
                .hasSingleValueArgument("destField").ofType(ArgumentType.FIELD).byId();

        postFunction("com.fenvedex.jmwe.plugins.functions.CopyValueFromOtherFieldPostFunction")
                .hasSingleValueArgument("sourceField").ofType(ArgumentType.FIELD).byId().and()
                .hasSingleValueArgument("destinationField").ofType(ArgumentType.FIELD).byId();

        postFunction("com.fenvedex.jmwe.plugins.functions.CreateIssueFunction")
                .hasSingleValueArgument("projectKey").ofType(ArgumentType.PROJECT).byKey().and()
                .hasSingleValueArgument("issuetype").ofType(ArgumentType.ISSUE_TYPE).byId().and()
                .hasSingleValueArgument("restrictToGroup").ofType(ArgumentType.GROUP).byName().and()
                .hasSingleValueArgument("restrictToProjectRole").ofType(ArgumentType.PROJECT_ROLE).byId();

        postFunction("com.fenvedex.jmwe.plugins.functions.EmailIssueFunction")
                .hasMultiValueArgument("toGroups").ofType(ArgumentType.GROUP).byName().withSeparator(",").and()
                .hasMultiValueArgument("toUsers").ofType(ArgumentType.USER).byName().withSeparator(",").and()
                .hasMultiValueArgument("toUserFields").ofType(ArgumentType.FIELD).byId().withSeparator(",").and()
                .hasMultiValueArgument("toRoleMembers").ofType(ArgumentType.PROJECT_ROLE).byId().withSeparator(",");

        postFunction("com.fenvedex.jmwe.plugins.functions.IncreaseFieldValueFunction")
                .hasSingleValueArgument("field").ofType(ArgumentType.FIELD).byId();

        postFunction("com.fenvedex.jmwe.plugins.functions.SetFieldFromUserPropFunction")
                .hasSingleValueArgument("userField").ofType(ArgumentType.USER).byName().and()
                .hasSingleValueArgument("field").ofType(ArgumentType.FIELD).byId();

        postFunction("com.fenvedex.jmwe.plugins.functions.SetFieldValueFunction")
                .hasSingleValueArgument("field").ofType(ArgumentType.FIELD).byId();

        postFunction("com.fenvedex.jmwe.plugins.functions.SetFieldValueOfLinkedIssuesFunction")
                .hasSingleValueArgument("field").ofType(ArgumentType.FIELD).byId();

        // The literal "none" is declared for security.id, so that value is passed through instead
        // of being resolved as a security level ID.
        postFunction("com.fenvedex.jmwe.plugins.functions.SetIssueSecurityFromRoleFunction")
                .hasSingleValueArgument("projectrole.id").ofType(ArgumentType.PROJECT_ROLE).byId().and()
                .hasSingleValueArgument("userField").ofType(ArgumentType.FIELD).byId().and()
                .hasSingleValueArgument("security.id").ofType(ArgumentType.SECURITY_LEVEL)
                .byId().withLiteralValues("none");

        postFunction("com.fenvedex.jmwe.plugins.functions.TransitionIssueFunction")
                .hasSingleValueArgument("restrictToGroup").ofType(ArgumentType.GROUP).byName().and()
                .hasSingleValueArgument("restrictToProjectRole").ofType(ArgumentType.PROJECT_ROLE).byId();

        postFunction("com.fenvedex.jmwe.plugins.functions.TransitionLinkedIssuesFunction")
                .hasSingleValueArgument("restrictToGroup").ofType(ArgumentType.GROUP).byName().and()
                .hasSingleValueArgument("restrictToProjectRole").ofType(ArgumentType.PROJECT_ROLE).byId();

        postFunction("com.fenvedex.jmwe.plugins.functions.TransitionParentIssueFunction")
                .hasSingleValueArgument("restrictToGroup").ofType(ArgumentType.GROUP).byName().and()
                .hasSingleValueArgument("restrictToProjectRole").ofType(ArgumentType.PROJECT_ROLE).byId();
    }

    @Override
    protected String transformUnhandledArgumentForExport(String className, String argName, String argValue, ExportContext exportContext) {
        // Null and blank values return here, so none of the handlers below receives them from this
        // path, and the switch never sees a null.
        if (StringUtils.isBlank(argValue)) {
            return argValue;
        }

        switch (argName) {
            case "jira.previousstatus":
                return transformStatusListForExport(argValue, exportContext);
            // All these arguments are free text that may embed customfield_ IDs, so each is only
            // scanned for field references; the list must stay in step with the import switch, or
            // a field collected on export would not be rewritten on import.
            case "groovyExpression":
            case "conditionalValidationScript":
            case "value":
            case "calculatedProjectKey":
            case "calculatedIssueType":
            case "calculatedParentIssue":
            case "postCreationScript":
            case "comment":
            case "iterationScript":
            case "subject":
            case "textBody":
            case "htmlBody":
            case "toUsersScript":
            case "toEmailAddresses":
            case "jql":
            case "transition":
            case "filterExpression":
            case "messageTitle":
            case "messageBody":
            case "actionUrl":
            case "actionIssueKey":
            case "attachmentsScript":
            case "usersConditionScript":
            case "fromName":
            case "fromEmailAddress":
            case "script":
            case "multipleUsersScript":
                return transformGroovyScriptForExport(argValue, exportContext);
            // The three link-type arguments share one format, "*:*", a "groovy:" or "jql:"
            // prefixed expression, or a string whose second colon-separated part is a numeric link
            // type ID.
            case "selectedLinkType":
                return transformLinkTypeForExport(argValue, exportContext);
            case "selectedLinkTypeSource":
                return transformLinkTypeForExport(argValue, exportContext);
            case "selectedLinkTypeDestination":
                return transformLinkTypeForExport(argValue, exportContext);
            case "fieldsToSet":
                return transformFieldsToSetForExport(argValue, exportContext);
            case "runAsUser":
                return transformRunAsUserToSetForExport(argValue, exportContext);
            case "component":
                return transformComponentForExport(argValue, exportContext);
            default:
                return argValue;
        }
    }

    @Override
    protected String transformUnhandledArgumentForImport(String className, String argName, String argValue, ImportContext importContext) {
        if (StringUtils.isBlank(argValue)) {
            return argValue;
        }

        switch (argName) {
            case "jira.previousstatus":
                return transformStatusListForImport(argValue, importContext);
            case "groovyExpression":
            case "conditionalValidationScript":
            case "value":
            case "calculatedProjectKey":
            case "calculatedIssueType":
            case "calculatedParentIssue":
            case "postCreationScript":
            case "comment":
            case "iterationScript":
            case "subject":
            case "textBody":
            case "htmlBody":
            case "toUsersScript":
            case "toEmailAddresses":
            case "jql":
            case "transition":
            case "filterExpression":
            case "messageTitle":
            case "messageBody":
            case "actionUrl":
            case "actionIssueKey":
            case "attachmentsScript":
            case "usersConditionScript":
            case "fromName":
            case "fromEmailAddress":
            case "script":
            case "multipleUsersScript":
                return transformGroovyScriptForImport(argValue, importContext);
            case "selectedLinkType":
                return transformLinkTypeForImport(argValue, importContext);
            case "selectedLinkTypeSource":
                return transformLinkTypeForImport(argValue, importContext);
            case "selectedLinkTypeDestination":
                return transformLinkTypeForImport(argValue, importContext);
            case "fieldsToSet":
                return transformFieldsToSetForImport(argValue, importContext);
            case "runAsUser":
                return transformRunAsUserToSetForImport(argValue, importContext);
            case "component":
                return transformComponentForImport(argValue, importContext);
            default:
                return argValue;
        }
    }

    /**
     * Records every field named as a key of the fields-to-set JSON and, for template or script
     * actions, any custom fields referenced in the action's value; the JSON itself is returned as
     * it came in.
     */
    public String transformFieldsToSetForExport(String fieldsToSetJSON, ExportContext exportContext) {
        WorkflowCreateIssueFunction.FieldsToSet fieldsToSet = null;
        try {
            // Unparseable JSON is logged and returned unprocessed, so a malformed value makes no
            // references collected rather than failing the export.
            fieldsToSet = new ObjectMapper().readValue(fieldsToSetJSON, WorkflowCreateIssueFunction.FieldsToSet.class);
        } catch (IOException e) {
            log.error("Invalid fields to set option: " + fieldsToSetJSON, e);
            return fieldsToSetJSON;//Return unprocessed
        }

        for (Map.Entry<String, WorkflowCreateIssueFunction.FieldAction> fieldActionEntry : fieldsToSet.entrySet()) {
            final Field field = fieldManager.getField(fieldActionEntry.getKey());
            // The field is collected even when the manager returns none for the key, so the
            // collector receives the key with a null field.
            exportContext.getReferenceCollector().collectField(fieldActionEntry.getKey(), field);

            // The action strings are compared exactly, so only "template" and "script" values are
            // scanned; any other action's value is left out of reference collection.
            if (fieldActionEntry.getValue().getAction().equals("template") || fieldActionEntry.getValue().getAction().equals("script")) {
                transformGroovyScriptForExport(fieldActionEntry.getValue().getValue(), exportContext);
            }
        }
        return fieldsToSetJSON;
    }

    /**
     * Rebuilds the fields-to-set map with each key replaced by the matching target field's ID and
     * each template or script value rewritten, then serializes it back to JSON.
     */
    public String transformFieldsToSetForImport(String fieldsToSetJSON, ImportContext importContext) {
        WorkflowCreateIssueFunction.FieldsToSet fieldsToSet = null;
        try {
            // As on export, JSON that cannot be read is logged and returned as it came in.
            fieldsToSet = new ObjectMapper().readValue(fieldsToSetJSON, WorkflowCreateIssueFunction.FieldsToSet.class);
        } catch (IOException e) {
            log.error("Invalid fields to set option: " + fieldsToSetJSON, e);
            return fieldsToSetJSON;//Return unprocessed
        }

        WorkflowCreateIssueFunction.FieldsToSet fieldsToSetUpdated = new WorkflowCreateIssueFunction.FieldsToSet();

        for (Map.Entry<String, WorkflowCreateIssueFunction.FieldAction> fieldActionEntry : fieldsToSet.entrySet()) {
            // Each action is copied before its value is changed, so the parsed input map is not
            // modified while it is being iterated.
            WorkflowCreateIssueFunction.FieldAction fieldAction = new WorkflowCreateIssueFunction.FieldAction(fieldActionEntry.getValue());

            if (fieldAction.getAction().equals("template") || fieldAction.getAction().equals("script")) {
                fieldAction.value = transformGroovyScriptForImport(fieldAction.getValue(), importContext);
            }
            // A key with no match in the target keeps its original ID, so the entry is carried
            // over rather than dropped.
            Optional<Field> field = importContext.getReferenceLookup().lookupField(fieldActionEntry.getKey());
            if (field.isPresent()) {
                fieldsToSetUpdated.put(field.get().getId(), fieldAction);
            }else{
                fieldsToSetUpdated.put(fieldActionEntry.getKey(), fieldAction);
            }
        }

        try {
            // The result is freshly serialized, so its formatting can differ from the input even
            // when no ID changed; if serialization fails, the original JSON is returned instead.
            return new ObjectMapper().writeValueAsString(fieldsToSetUpdated);
        } catch (IOException e) {
            log.error("Could not serialize fields to set option", e);
            return fieldsToSetJSON;//Return unprocessed
        }
    }

    /**
     * Rewrites a link type reference for the target instance: expression forms have the text after
     * the prefix passed through the script rewriter, and ID forms have their second
     * colon-separated part replaced with the target link type's ID.
     */
    public String transformLinkTypeForImport(String rawLinkType, ImportContext importContext) {
        // Null and the "*:*" wildcard have no reference to translate and fall through to the final
        // return unchanged.
        if (rawLinkType != null && !"*:*".equals(rawLinkType)) {
            if (rawLinkType.startsWith("groovy:")) {
                // Seven characters is the length of "groovy:", and four below is the length of
                // "jql:"; the prefix is put back in front of the rewritten text.
                return "groovy:" + transformGroovyScriptForImport(rawLinkType.substring(7), importContext);
            } else if (rawLinkType.startsWith("jql:")) {
                return "jql:" + transformGroovyScriptForImport(rawLinkType.substring(4), importContext);
            } else {
                try {
                    // For "a:42" the split gives ["a", "42"] and the ID is 42; text that is not a
                    // number there raises NumberFormatException, handled below.
                    long linkTypeId = Long.parseLong(rawLinkType.split(":")[1]);
                    // Special link type IDs are kept unchanged
                    if (linkTypeId == IssueRelationType.PORTFOLIO_PARENT_LINK_TYPE_ID || linkTypeId == IssueRelationType.SUBTASK_LINK_TYPE_ID) {
                        return rawLinkType;
                    }
                    // The lookup is keyed by the ID as a string, the same form the export side
                    // collects it under.
                    final Optional<IssueLinkType> issueLinkType = importContext.getReferenceLookup().lookupIssueLinkType(String.valueOf(linkTypeId));

                    // On a match the result is the first part, a colon and the target ID, for
                    // example "a:42" becoming "a:57" if the target's link type ID is 57; with no
                    // match the raw value is returned.
                    return issueLinkType.map(linkType -> {
                        final String[] split = rawLinkType.split(":");
                        return split[0] + ":" + linkType.getId().toString();
                    }).orElse(rawLinkType);
                } catch (NumberFormatException e) {
                    // A non-numeric ID is logged and the raw value kept, so one bad argument does
                    // not stop the import.
                    StringBuilder sb = new StringBuilder();
                    log.error(sb
                            .append("LinkedIssuesCondition not configured with a valid link type ID: ")
                            .append(rawLinkType)
                            .append(" cannot be parsed.")
                            .toString());
                    return rawLinkType;
                }
            }
        }
        return rawLinkType;
    }

    /**
     * Collects the issue link type named by an ID-form value and returns every form unchanged; the
     * wildcard and the two special IDs add no reference, and expression forms are scanned for
     * custom field IDs.
     */
    public String transformLinkTypeForExport(String rawLinkType, ExportContext exportContext) {
        if ("*:*".equals(rawLinkType)) {
            return rawLinkType;
        } else if (rawLinkType.startsWith("groovy:")) {
            return "groovy:" + transformGroovyScriptForExport(rawLinkType.substring(7), exportContext);
        } else if (rawLinkType.startsWith("jql:")) {
            return "jql:" + transformGroovyScriptForExport(rawLinkType.substring(4), exportContext);
        } else {
            try {
                final Long linkTypeId = Long.parseLong(rawLinkType.split(":")[1]);

                // Special link type IDs are kept unchanged
                if (linkTypeId == IssueRelationType.PORTFOLIO_PARENT_LINK_TYPE_ID || linkTypeId == IssueRelationType.SUBTASK_LINK_TYPE_ID) {
                    return rawLinkType;
                }

                // The link type is fetched from this instance by its numeric ID and collected
                // under the ID's string form, which the import lookup uses as its key.
                IssueLinkType issueLinkType = issueLinkTypeManager.getIssueLinkType(linkTypeId);
                exportContext.getReferenceCollector().collectIssueLinkType(linkTypeId.toString(), issueLinkType);

                return rawLinkType;
            } catch (NumberFormatException e) {
                StringBuilder sb = new StringBuilder();
                log.error(sb
                        .append("LinkedIssuesCondition not configured with a valid link type ID: ")
                        .append(rawLinkType)
                        .append(" cannot be parsed.")
                        .toString());
                return rawLinkType;
            }
        }
    }

    /**
     * Collects each distinct custom field ID found in the text that exists on this instance; the
     * script is returned unchanged, so callers use this only for its side effect on the collector.
     */
    public String transformGroovyScriptForExport(String script, ExportContext exportContext) {
        if (StringUtils.isBlank(script)) {
            return script;
        }

        final Matcher matcher = REGEX.matcher(script);

        // A set keeps each field to one lookup and one collection, however often the script
        // repeats the same ID.
        final Set<String> customFieldIDs = new HashSet<>();
        while (matcher.find()) {
            customFieldIDs.add(matcher.group());
        }

        for (String customFieldId : customFieldIDs) {
            final Field field = fieldManager.getField(customFieldId);
            // IDs with no field on this instance are skipped rather than collected with a null.
            if (field != null) {
                exportContext.getReferenceCollector().collectField(customFieldId, field);
            }
        }
        return script;
    }

    /**
     * Replaces each customfield_ ID in the text with the target instance's ID for that field,
     * leaving unmatched IDs and all other text as they were.
     */
    public String transformGroovyScriptForImport(String script, ImportContext importContext) {
        if (StringUtils.isBlank(script)) {
            return script;
        }

        final Matcher matcher = REGEX.matcher(script);

        final Set<String> customFieldIDs = new HashSet<>();
        while (matcher.find()) {
            customFieldIDs.add(matcher.group());
        }

        // First pass: resolve each distinct ID once, building an old-to-new map that holds only
        // the IDs the lookup could match.
        final Map<String, String> newFieldIds = new HashMap<>();
        for (String customFieldId : customFieldIDs) {
            final Optional<Field> field = importContext.getReferenceLookup().lookupField(customFieldId);
            if (field.isPresent()) {
                newFieldIds.put(customFieldId, field.get().getId());
            }
        }
        final StringBuffer sb = new StringBuffer();
        // The matcher was consumed by the first pass and must be reset, or the replacement loop
        // would find nothing and return only the tail.
        matcher.reset();
        while (matcher.find()) {
            // quoteReplacement keeps any "$" or backslash in the replacement from being read as a
            // group reference; an ID absent from the map is replaced by itself, for example
            // "customfield_10001" stays as it is unless the lookup matched it.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(newFieldIds.getOrDefault(matcher.group(), matcher.group())));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Translates a status argument into target status IDs: a value made only of digits and commas
     * is treated as an ID list, anything else as a single status name, and the result is always a
     * comma-joined string.
     */
    public String transformStatusListForImport(String statuses, ImportContext importContext) {
        List<String> newIds = new ArrayList<>();
        // The pattern needs the whole value to match, so "3,10001" is an ID list while "In
        // Progress" or "3, 4" (with a space) is looked up as one name.
        if (statuses.matches("[0-9,]+")) {
            // Status IDs
            StringTokenizer st = new StringTokenizer(statuses, ",");
            // StringTokenizer skips empty tokens, so "3,,4" yields two IDs and the output drops
            // the empty entry; a value of only commas yields an empty string.
            while (st.hasMoreTokens()) {
                final String id = st.nextToken();
                final Optional<Status> resolvedReference = importContext.getReferenceLookup().lookupStatus(id);

                if (!resolvedReference.isPresent()) {
                    log.debug(String.format("Unable to resolve Status from ID '%s'", id));
                    // An ID the target cannot resolve is kept as it stands, so the list keeps its
                    // length and order.
                    newIds.add(id);
                } else {
                    newIds.add(resolvedReference.get().getId());
                }
            }
        } else {
            // Status name
            final Optional<Status> resolvedReference = importContext.getReferenceLookup().lookupStatus(statuses);
            // The whole value is looked up as a name; a match is replaced by the target status ID,
            // so a name on input becomes an ID on output.
            if (!resolvedReference.isPresent()) {
                log.debug(String.format("Unable to resolve Status from name '%s'", statuses));
                newIds.add(statuses);
            } else {
                newIds.add(resolvedReference.get().getId());
            }
        }

        // Joining rebuilds the list with single commas, so leading, trailing or doubled commas
        // from the input are gone from the result.
        return String.join(",", newIds);
    }

    /**
     * Collects the statuses an argument refers to; an ID list is returned as given, while a single
     * name that resolves is returned as its status ID, so import usually receives IDs.
     */
    public String transformStatusListForExport(String statuses, ExportContext exportContext) {
        if (statuses.matches("[0-9,]+")) {
            // Status IDs
            StringTokenizer st = new StringTokenizer(statuses, ",");
            while (st.hasMoreTokens()) {
                String id = st.nextToken();
                final Status status = constantsManager.getStatus(id);
                // Each ID is collected even when getStatus finds no status for it, so the
                // collector may receive a null status.
                exportContext.getReferenceCollector().collectStatus(id, status);
            }
        } else {
            // Status name
            final Status status = constantsManager.getStatusByName(statuses);
            if (status != null) {
                exportContext.getReferenceCollector().collectStatus(status.getId(), status);
                // Returning the ID here means the exported value no longer holds the name; an
                // unknown name falls through and is exported unchanged.
                return status.getId();//Replace name with ID
            }
        }

        return statuses;
    }

    /**
     * Handles the three run-as forms: "userField:" followed by a field ID, "userFromScript:"
     * followed by a script, or a plain username; each is returned unchanged after its references
     * are collected.
     */
    public String transformRunAsUserToSetForExport(String runAsUser, ExportContext exportContext) {
        if (runAsUser.startsWith("userField:")) {
            // Only the part after the first colon is used; anything after a second colon is
            // ignored.
            String fieldId = runAsUser.split(":")[1];
            exportContext.getReferenceCollector().collectField(fieldId, fieldManager.getField(fieldId));
        } else if (runAsUser.startsWith("userFromScript:")) {
            // Fifteen characters is the length of "userFromScript:", so only the script text is
            // scanned.
            return "userFromScript:" + transformGroovyScriptForExport(runAsUser.substring(15), exportContext);
        } else if (StringUtils.isNotBlank(runAsUser)) {
            // A plain value is treated as a username and collected with the user this instance
            // finds for it.
            exportContext.getReferenceCollector().collectUser(runAsUser, userManager.getUserByName(runAsUser));
        }
        return runAsUser;
    }

    /**
     * Import counterpart of the run-as export: a field ID is swapped for the target field's ID, a
     * script is rewritten, and a username is replaced by the username of the user the lookup
     * finds; any unresolved value comes back unchanged.
     */
    public String transformRunAsUserToSetForImport(String runAsUser, ImportContext importContext) {
        if (runAsUser.startsWith("userField:")) {
            // The "userField:" prefix is rebuilt around the target field's ID; with no match the
            // whole original string is returned.
            return importContext.getReferenceLookup().lookupField(runAsUser.split(":")[1]).map(f -> "userField:" + f.getId()).orElse(runAsUser);
        } else if (runAsUser.startsWith("userFromScript:")) {
            return "userFromScript:" + transformGroovyScriptForImport(runAsUser.substring(15), importContext);
        } else if (StringUtils.isNotBlank(runAsUser)) {
            return importContext.getReferenceLookup().lookupUser(runAsUser).map(ApplicationUser::getUsername).orElse(runAsUser);
        }

        return runAsUser;
    }


    /**
     * Treats the value as a numeric component ID, fetches the component and collects it under the
     * value as given; a non-numeric value is logged and the input returned unchanged.
     */
    public String transformComponentForExport(String componentKey, ExportContext exportContext) {
        if (componentKey != null) {
            try {
                final ProjectComponent projectComponent = componentManager.getProjectComponent(Long.parseLong(componentKey));
                exportContext.getReferenceCollector().collectProjectComponent(componentKey, projectComponent);
            } catch (NumberFormatException nfe) {
                log.error("Cannot convert value " + componentKey + " to a valid id", nfe);
            }
        }
        return componentKey;
    }


    /**
     * Null maps to null; otherwise the target component's ID replaces the value when the lookup
     * finds one, and the original value is kept when it does not.
     */
    public String transformComponentForImport(String componentKey, ImportContext importContext) {
        return Optional.ofNullable(componentKey)
                .flatMap(x -> importContext.getReferenceLookup().lookupProjectComponent(x))
                .map(ProjectComponent::getId)
                .map(Objects::toString)
                .orElse(componentKey);
    }


}
