/*
 * Workflow post-function that emails an issue to a configured set of recipients. executeFunction
 * first checks an optional Groovy condition. It then renders the subject, text body, HTML body and
 * extra address list as Groovy templates against the issue, and gathers usernames from reporter,
 * assignee, watchers, voters, groups, listed users, user fields, a script and project roles into
 * one ad hoc notification. Validation errors and bad role IDs abort the run with an
 * IllegalArgumentException; otherwise sendNotification filters each recipient and queues one mail
 * item for each. The nested accessor reads private fields of the validation result by reflection,
 * so that sendNotification can reach the recipients, sender, builder and issue.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.issue.vote.VoteManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.mail.MailServiceQueueItemBuilder;
import com.atlassian.jira.notification.AdhocNotificationService;
import com.atlassian.jira.notification.JiraNotificationReason;
import com.atlassian.jira.notification.NotificationBuilder;
import com.atlassian.jira.notification.NotificationFilterContext;
import com.atlassian.jira.notification.NotificationFilterManager;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.google.common.collect.ImmutableMap;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.workflow.utils.FieldValueHolder;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class EmailIssueFunction extends AbstractPreserveChangesPostFunction {

    /**
     * Turns an issue field, or a Groovy result, into comma-split string values that are used as
     * usernames.
     */
    private final FieldValueService fieldValueService;
    private final AdhocNotificationService adhocNotificationService;
    private final UserManager userManager;
    private final ProjectRoleManager projectRoleManager;
    private final ScriptManager scriptManager;
    private final WatcherManager watcherManager;
    private final VoteManager voteManager;
    private final GroupManager groupManager;
    private final RendererManager rendererManager;
    /**
     * Decides, per recipient, whether the ad hoc notification is suppressed before a mail item is
     * queued.
     */
    private final NotificationFilterManager notificationFilterManager;
    /**
     * Receives one item per recipient that passes the filter in sendNotification.
     */
    private final MailQueue mailQueue;

    public EmailIssueFunction(WorkflowUtils workflowUtils, ThirdPartyPluginLicenseStorageManager licenseManager,
                              IssueUpdater issueUpdater, IssueManager issueManager,
                              BuildUtilsInfo buildUtilsInfo, IssueIndexManager indexManager,
                              PreferencesService preferencesService,
                              FieldValueService fieldValueService,
                              AdhocNotificationService adhocNotificationService,
                              UserManager userManager,
                              ProjectRoleManager projectRoleManager,
                              ScriptManager scriptManager,
                              WatcherManager watcherManager,
                              VoteManager voteManager,
                              GroupManager groupManager,
                              RendererManager rendererManager,
                              NotificationFilterManager notificationFilterManager,
                              MailQueue mailQueue) {
        super(licenseManager, issueUpdater, issueManager, buildUtilsInfo, indexManager, workflowUtils,
                preferencesService, scriptManager);

        this.fieldValueService = fieldValueService;
        this.adhocNotificationService = adhocNotificationService;
        this.userManager = userManager;
        this.projectRoleManager = projectRoleManager;
        this.scriptManager = scriptManager;
        this.watcherManager = watcherManager;
        this.voteManager = voteManager;
        this.groupManager = groupManager;
        this.rendererManager = rendererManager;
        this.notificationFilterManager = notificationFilterManager;
        this.mailQueue = mailQueue;
    }

    /**
     * May add a commentHtml entry to transientVars as a side effect. Any collected error stops the
     * run before any mail is queued.
     */
    @Override
    public void executeFunction(Map transientVars, Map args, PropertySet ps, MyIssueChangeHolder holder) throws WorkflowException, NoSuchFieldException, IllegalAccessException {

        // A configured condition that evaluates to false ends the function before any template is
        // rendered; a null expression means no condition, so the run goes on.
        GroovyExpression groovyExpression = groovyCondition(transientVars, args, ps);
        if (groovyExpression != null && !groovyExpression.evalAsBoolean()) {
            return;
        }

        MutableIssue issue = getIssue(transientVars);
        ApplicationUser runAsUser = getCallerUser(transientVars, args);
        // A non-blank runAsUser argument replaces the caller as the sender passed to validation;
        // the name is resolved with getUserByNameEvenWhenUnknown.
        if(StringUtils.isNotBlank((String)args.get("runAsUser"))){
            runAsUser = userManager.getUserByNameEvenWhenUnknown((String)args.get("runAsUser"));
        }
        // Each template argument is decoded first, and only a non-blank result is evaluated, with
        // transientVars, issue and originalIssue bound; a blank subject is not evaluated and later
        // becomes an empty string through defaultString.
        String subject = Utils.decodeTemplate((String) args.get("subject"));

        if (StringUtils.isNotBlank(subject)) {
            GroovyExpression expression = new GroovyExpression(subject, new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
            expression.addVariable("transientVars", transientVars);
            expression.addIssueVariable("issue", issue);
            expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
            subject = expression.evalTemplate();
        }

        String textBody = Utils.decodeTemplate((String) args.get("textBody"));
        if (StringUtils.isNotBlank(textBody)) {
            GroovyExpression expression = new GroovyExpression(textBody, new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
            expression.addVariable("transientVars", transientVars);
            expression.addIssueVariable("issue", issue);
            expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
            textBody = expression.evalTemplate();
        }

        String htmlBody = Utils.decodeTemplate((String) args.get("htmlBody"));
        if (StringUtils.isNotBlank(htmlBody)) {
            GroovyExpression expression = new GroovyExpression(htmlBody, new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
            expression.addVariable("transientVars", transientVars);
            expression.addIssueVariable("issue", issue);
            expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
            // Before the HTML template runs, a wiki-rendered copy of the transition comment is
            // stored as commentHtml, unless one is already present, so the template can use it;
            // the entry stays in transientVars after this call.
            if (transientVars.containsKey("comment") && !transientVars.containsKey("commentHtml")) {
                JiraRendererPlugin renderer = rendererManager.getRendererForType("atlassian-wiki-renderer");
                transientVars.put("commentHtml", renderer.render((String) transientVars.get("comment"), new IssueRenderContext(issue)));
            }
            htmlBody = expression.evalTemplate();
        } else {
            // With no HTML template, the HTML body is the evaluated text body passed through the
            // wiki renderer, so both formats carry the same content.
            JiraRendererPlugin renderer = rendererManager.getRendererForType("atlassian-wiki-renderer");
            htmlBody = renderer.render(textBody, new IssueRenderContext(issue));
        }

        // The set removes duplicates, so a user who is both reporter and watcher is added once.
        // Reporter and assignee are held as user keys and are converted to usernames; the
        // conversion yields null when no user has the key.
        Set<String> recipientUsernames = new HashSet<String>();
        if ("yes".equals(args.get("toReporter")) && issue.getReporterId() != null)
            recipientUsernames.add(userkeyToUsername(issue.getReporterId()));
        if ("yes".equals(args.get("toAssignee")) && issue.getAssigneeId() != null)
            recipientUsernames.add(userkeyToUsername(issue.getAssigneeId()));
        if ("yes".equals(args.get("toWatchers")))
            recipientUsernames.addAll(watcherManager.getCurrentWatcherUsernames(issue));
        if ("yes".equals(args.get("toVoters")))
            recipientUsernames.addAll(voteManager.getVoterUsernames(issue));

        // A blank template name falls back to issuenotify.vm; sendNotification builds both the
        // subject path and the body path from this name.
        String templateName = (String) args.get("template");
        if (org.apache.commons.lang.StringUtils.isBlank(templateName))
            templateName = "issuenotify.vm";

        NotificationBuilder notificationBuilder = adhocNotificationService.makeBuilder();
        notificationBuilder.setTemplate(templateName);
        // Null strings become empty strings here because ImmutableMap rejects null values; these
        // three keys are the only template parameters set.
        notificationBuilder.setTemplateParams(
                ImmutableMap.of("subject", org.apache.commons.lang.StringUtils.defaultString(subject),
                        "textBody", org.apache.commons.lang.StringUtils.defaultString(textBody),
                        "htmlBody", org.apache.commons.lang.StringUtils.defaultString(htmlBody))
        );

        // to groups
        String toGroups = (String) args.get("toGroups");
        if (StringUtils.isNotBlank(toGroups)) {
            // Group names are split on commas exactly as written, with no trimming, and each
            // group's member usernames are added.
            for (String groupName : toGroups.split(",")) {
                recipientUsernames.addAll(groupManager.getUserNamesInGroup(groupName));
            }
        }

        String toUsers = (String) args.get("toUsers");
        if (StringUtils.isNotBlank(toUsers)) {
            // Usernames are added exactly as listed; nothing here checks that they exist.
            recipientUsernames.addAll(Arrays.asList(toUsers.split(",")));
        }

        String toUserFields = (String) args.get("toUserFields");
        if (StringUtils.isNotBlank(toUserFields)) {
            String[] fieldKeys = toUserFields.split(",");
            for (String fieldKey : fieldKeys) {
                // Each field's value is split on commas, so a multi-user field adds every user it
                // holds.
                FieldValueHolder val = fieldValueService.createFieldValueHolder(issue, fieldKey);
                recipientUsernames.addAll(val.getMultiStringValues(","));
            }
        }

        String toUsersScript = Utils.decodeTemplate((String) args.get("toUsersScript"));
        if (StringUtils.isNotBlank(toUsersScript)) {
            GroovyExpression expression = new GroovyExpression(toUsersScript, new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
            expression.addVariable("transientVars", transientVars);
            expression.addIssueVariable("issue", issue);
            expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
            // The script's raw result is converted as if it were an assignee value, then split on
            // commas in the same way as the user fields.
            FieldValueHolder result = fieldValueService.createFieldValueHolderFomGroovyResult(expression.eval(), "assignee");
            recipientUsernames.addAll(result.getMultiStringValues(","));
        }

        // to role members
        ErrorCollection errorCollection = new SimpleErrorCollection();
        String toRoleMembers = (String) args.get("toRoleMembers");
        if (StringUtils.isNotBlank(toRoleMembers)) {
            for (String roleId : toRoleMembers.split(",")) {
                try {
                    // For example "abc" fails to parse and records "Invalid project role ID: abc",
                    // while a numeric ID with no role records "No project role with ID"; neither
                    // stops the loop.
                    Long roleIdNum = Long.parseLong(roleId);
                    ProjectRole projectRole = projectRoleManager.getProjectRole(roleIdNum);
                    if (projectRole != null) {
                        ProjectRoleActors roleActors = projectRoleManager.getProjectRoleActors(projectRole, issue.getProjectObject());
                        for (ApplicationUser applicationUser : roleActors.getApplicationUsers()) {
                            // Only active role members with a non-blank email address are added;
                            // other members are skipped without an error.
                            if (applicationUser.isActive() && !StringUtils.isBlank(applicationUser.getEmailAddress())) {
                                recipientUsernames.add(applicationUser.getUsername());
                            }
                        }
                    } else {
                        errorCollection.addErrorMessage("No project role with ID: " + roleId);
                    }
                } catch (NumberFormatException e) {
                    errorCollection.addErrorMessage("Invalid project role ID: " + roleId);
                }
            }
        }

        // Every username source has been read by this point, so the builder gets the complete
        // username list in one call; raw addresses are added separately below.
        notificationBuilder.addToUsers(new ArrayList<String>(recipientUsernames));

        // to addresses
        String toEmailAddresses = Utils.decodeTemplate((String) args.get("toEmailAddresses"));
        if (StringUtils.isNotBlank(toEmailAddresses)) {
            GroovyExpression expression = new GroovyExpression(toEmailAddresses, new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
            expression.addVariable("transientVars", transientVars);
            expression.addIssueVariable("issue", issue);
            expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
            String addressString = expression.evalTemplate();
            if (StringUtils.isNotBlank(addressString)) {
                notificationBuilder.addToEmails(Arrays.asList(addressString.split(",")));
            }
        }

        // CONTINUE_ON_NO_RECIPIENTS lets validation pass with an empty recipient list. An invalid
        // result has its errors merged into the collection that already holds the role errors.
        AdhocNotificationService.ValidateNotificationResult result = adhocNotificationService.validateNotification(notificationBuilder, runAsUser, issue, AdhocNotificationService.ValiationOption.CONTINUE_ON_NO_RECIPIENTS);
        if (!result.isValid()) {
            errorCollection.addErrorCollection(result.getErrorCollection());
        }
        // An error from either source throws before sendNotification runs, so no mail item is
        // queued for this run.
        if (errorCollection.hasAnyErrors()) {
            throw new IllegalArgumentException("Could not send notification email because of validation errors: " + errorCollection.toString());
        }

        // replyToProject is enabled only by the exact string "true", unlike the recipient flags,
        // which check for "yes".
        sendNotification(result, "true".equals(args.get("replyToProject")));

    }

    /**
     * Needs the result returned by validateNotification, because recipients, sender, builder and
     * issue are all read from it by reflection. One filter context and one parameter map, holding
     * issue, remoteUser and the builder's template parameters, are shared by every queued item.
     */
    private void sendNotification(final AdhocNotificationService.ValidateNotificationResult result, boolean replyToProject) throws NoSuchFieldException, IllegalAccessException {
        // Filter the recipients through the notification filters
        NotificationFilterContext context = notificationFilterManager.makeContextFrom(JiraNotificationReason.ADHOC_NOTIFICATION);
        // ImmutableMap.builder throws on duplicate keys, so a template parameter named issue or
        // remoteUser would fail here; the parameters set above are only subject, textBody and
        // htmlBody.
        Map<String, Object> params = ImmutableMap.<String, Object>builder()
                .put("issue", ValidateNotificationResultAccessor.getIssue(result))
                .put("remoteUser", ValidateNotificationResultAccessor.getFrom(result))
                .putAll(ValidateNotificationResultAccessor.getNotificationBuilder(result).getTemplateParams())
                .build();
        // The recipients field holds a Supplier, and calling get() produces the recipient list to
        // iterate.
        for (NotificationRecipient recipient : ValidateNotificationResultAccessor.getRecipients(result).get()) {
            if (notificationFilterManager.filtered(recipient, context)) {
                continue;
            }

            String template = ValidateNotificationResultAccessor.getNotificationBuilder(result).getTemplate();
            // The body path depends on each recipient's format, for example
            // templates/email/html/issuenotify.vm for format html with the default template, while
            // the subject path templates/email/subject/issuenotify.vm is the same for every
            // format.
            final String bodyTemplatePath = "templates/email/" + recipient.getFormat() + '/' + template;
            final String subjectTemplatePath = "templates/email/subject/" + template;
            MailQueueItem item;
            // With replyToProject the item is built with the project's email as the reply-to
            // address; otherwise the builder's default reply-to is used.
            if (replyToProject) {
                item = new MailServiceQueueItemBuilder(ValidateNotificationResultAccessor.getFrom(result), recipient, subjectTemplatePath, bodyTemplatePath, params).buildQueueItemUsingProjectEmailAsReplyTo();
            } else {
                item = new MailServiceQueueItemBuilder(ValidateNotificationResultAccessor.getFrom(result), recipient, subjectTemplatePath, bodyTemplatePath, params).buildQueueItem();
            }
            mailQueue.addItem(item);
        }
    }

    /**
     * Converts a user key to a username, returning null when no user has that key.
     */
    private String userkeyToUsername(String userKey) {
        ApplicationUser user = userManager.getUserByKey(userKey);
        return user == null ? null : user.getName();
    }

    /**
     * Each getter looks up a declared field of ValidateNotificationResult by its exact name, makes
     * it accessible if needed, and reads it from the given result; a missing name throws
     * NoSuchFieldException.
     */
    public static class ValidateNotificationResultAccessor {
        @SuppressWarnings("unchecked")
        public static com.google.common.base.Supplier<Iterable<NotificationRecipient>> getRecipients(AdhocNotificationService.ValidateNotificationResult result) throws NoSuchFieldException, IllegalAccessException {
            Field field = AdhocNotificationService.ValidateNotificationResult.class.getDeclaredField("recipients");
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }

            // The cast is unchecked, which is why the warning is suppressed; a field of another
            // type would fail later, when used.
            return (com.google.common.base.Supplier<Iterable<NotificationRecipient>>) field.get(result);
        }

        public static ApplicationUser getFrom(AdhocNotificationService.ValidateNotificationResult result) throws NoSuchFieldException, IllegalAccessException {
            Field field = AdhocNotificationService.ValidateNotificationResult.class.getDeclaredField("from");
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }

            return (ApplicationUser) field.get(result);
        }

        public static NotificationBuilder getNotificationBuilder(AdhocNotificationService.ValidateNotificationResult result) throws NoSuchFieldException, IllegalAccessException {
            Field field = AdhocNotificationService.ValidateNotificationResult.class.getDeclaredField("notification");
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }

            return (NotificationBuilder) field.get(result);
        }

        public static Issue getIssue(AdhocNotificationService.ValidateNotificationResult result) throws NoSuchFieldException, IllegalAccessException {
            Field field = AdhocNotificationService.ValidateNotificationResult.class.getDeclaredField("issue");
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }

            return (Issue) field.get(result);
        }
    }
}
