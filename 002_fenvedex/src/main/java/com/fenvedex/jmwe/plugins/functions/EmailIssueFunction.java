/*
 * Emails an issue during a workflow transition. Recipients come from the reporter, assignee,
 * watchers, voters, groups, listed users, user fields, project role members and Groovy scripts,
 * minus a Groovy exclusion list, plus raw addresses from another script. executeFunction gathers
 * recipients, the template, attachments and sender settings into an ad hoc notification and has
 * the notification service validate it. sendNotification then walks the validated recipients,
 * evaluates the subject and body Groovy templates once per recipient with a "recipient" variable
 * bound, and queues one mail item each. ValidateNotificationResultAccessor supplies the validation
 * result's recipients, sender, builder and issue, which it reads through reflection.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.crowd.embedded.impl.ImmutableUser;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.config.util.DefaultJiraHome;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.issue.vote.VoteManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.mail.JiraMailThreader;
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
import com.atlassian.jira.user.DelegatingApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.mail.MailThreader;
import com.atlassian.mail.queue.AbstractMailQueueItem;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.googlecode.jsu.util.ErrorCollectionUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.MailAttachmentsManager2;
import com.fenvedex.jmwe.MailServiceQueueItemBuilder2;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.models.ExecutionLocation;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.GenericUserService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.workflow.utils.FieldValueHolder;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.MessagingException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.ResourceLoader;

/**
 * Post-function whose constructor takes its services by injection. getIssue, getOriginalIssue,
 * getCallerUser, checkConditionalExecution, log and logManager are not declared in this class and
 * are used as inherited members.
 */
public class EmailIssueFunction extends AbstractPreserveChangesPostFunction {

    private final FieldValueService fieldValueService;
    private final AdhocNotificationService adhocNotificationService;
    private final UserManager userManager;
    private final ProjectRoleManager projectRoleManager;
    private final ScriptManager scriptManager;
    private final WatcherManager watcherManager;
    private final VoteManager voteManager;
    private final GroupManager groupManager;
    private final RendererManager rendererManager;
    private final NotificationFilterManager notificationFilterManager;
    /**
     * Every mail item built in sendNotification is added to this queue, one per recipient that
     * passes filtering.
     */
    private final MailQueue mailQueue;
    /**
     * Placed into each mail's template parameters under "mailAttachmentsManager" so the Velocity
     * templates can use it.
     */
    private final MailAttachmentsManager2 mailAttachmentsManager2;
    /**
     * Resolves numeric attachment IDs returned by the attachments script, and is handed to the
     * mail item builder together with the attachment list.
     */
    private final AttachmentManager attachmentManager;
    private final GenericUserService genericUserService;
    private final UserSearchService userSearchService;
    /**
     * Used by templateExists both to probe the three classpath template variants and to open the
     * streams that are copied into the Jira data directory.
     */
    private final ResourceLoader resourceLoader;

    /**
     * Stands for the stock notification template. An explicit or blank "template" argument that
     * resolves to this name is swapped for the bundled default template before checking. This name
     * is also the fallback when the chosen template fails templateExists.
     */
    private static final String DEFAULT_TEMPLATE = "issuenotify.vm";

    public EmailIssueFunction(
            WorkflowUtils workflowUtils,
            PluginLicenseManager licenseManager,
            IssueUpdater issueUpdater,
            IssueManager issueManager,
            BuildUtilsInfo buildUtilsInfo,
            IssueIndexManager indexManager,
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
            MailQueue mailQueue,
            LogManagerFactory logManagerFactory,
            MailAttachmentsManager2 mailAttachmentsManager2,
            AttachmentManager attachmentManager,
            GenericUserService genericUserService,
            UserSearchService userSearchService,
            ResourceLoader resourceLoader,
            ExecutionLogsService executionLogsService) {

        // scriptManager goes both to the superclass and to this class's own field, because the
        // Groovy expressions built here need it directly.
        super(licenseManager, issueUpdater, issueManager, buildUtilsInfo,
                indexManager, workflowUtils, executionLogsService, preferencesService,
                scriptManager, logManagerFactory);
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
        this.mailAttachmentsManager2 = mailAttachmentsManager2;
        this.attachmentManager = attachmentManager;
        this.genericUserService = genericUserService;
        this.userSearchService = userSearchService;
        this.resourceLoader = resourceLoader;
    }

    /**
     * Runs every step in a fixed order. It checks the run condition, builds the subject and body
     * expressions, and collects recipients from the issue, watchers and voters. It then resolves
     * the template and attachments, adds recipients from groups, users, fields, scripts and roles,
     * and removes the excluded users. Finally it adds the raw addresses, resolves the sender,
     * validates the notification and sends it. Role errors and validation errors are thrown
     * together only when at least one recipient or address exists.
     */
    @Override
    public void executeFunction(
            Map<String, Object> transientVars,
            Map<String, String> args,
            PropertySet ps,
            MyIssueChangeHolder holder
    ) throws WorkflowException, NoSuchFieldException, IllegalAccessException, MessagingException {

        // Determine if the function should actually run
        if (!checkConditionalExecution(transientVars, args, ps)) {
            // When the configured condition is false the function returns quietly: no recipients
            // are computed, no scripts run and no error is raised.
            return;
        }

        // The same issue object is bound into every Groovy expression. Scripts that change it
        // affect the later scripts in this run.
        MutableIssue issue = getIssue(transientVars);

        // Run As user
        ApplicationUser runAsUser = genericUserService.getRunAsUser(
                transientVars, args, ps, getCallerUser(transientVars, args), getIssue(transientVars)
        );

        // Subject
        String subject = Utils.decodeTemplate(args.get("subject"));
        // The expression is only built here. It is evaluated later in sendNotification, once per
        // recipient, after "recipient" is bound. The raw subject text is also passed into the
        // builder's template parameters.
        GroovyExpression subjectExpression = null;
        if (StringUtils.isNotBlank(subject)) {
            subjectExpression = new GroovyExpression(
                    subject, new WorkflowContext(transientVars, args, ps).toString(), scriptManager
            );
            // Each expression sees the transition's transientVars, the issue being transitioned
            // and the issue as it was before the transition.
            subjectExpression.addVariable("transientVars", transientVars);
            subjectExpression.addIssueVariable("issue", issue);
            subjectExpression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
        }

        // Text body
        String textBody = Utils.decodeTemplate(args.get("textBody"));
        GroovyExpression textBodyExpression = null;
        if (StringUtils.isNotBlank(textBody)) {
            textBodyExpression = new GroovyExpression(
                    textBody, new WorkflowContext(transientVars, args, ps).toString(), scriptManager
            );
            textBodyExpression.addVariable("transientVars", transientVars);
            textBodyExpression.addIssueVariable("issue", issue);
            textBodyExpression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
        }

        // HTML body
        String htmlBody = Utils.decodeTemplate(args.get("htmlBody"));
        GroovyExpression htmlBodyExpression = null;
        if (StringUtils.isNotBlank(htmlBody)) {
            htmlBodyExpression = new GroovyExpression(
                    htmlBody, new WorkflowContext(transientVars, args, ps).toString(), scriptManager
            );
            htmlBodyExpression.addVariable("transientVars", transientVars);
            htmlBodyExpression.addIssueVariable("issue", issue);
            htmlBodyExpression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
            // The wiki-rendered comment is stored back into transientVars only for HTML bodies,
            // and only if "commentHtml" is not already present. The HTML expression received the
            // same transientVars map, so it can read "commentHtml". The comment is cast to String
            // before rendering.
            if (transientVars.containsKey("comment") && !transientVars.containsKey("commentHtml")) {
                JiraRendererPlugin renderer = rendererManager.getRendererForType("atlassian-wiki-renderer");
                transientVars.put("commentHtml", renderer.render((String)transientVars.get("comment"), new IssueRenderContext(issue)));
            }
        }

        // Recipients
        Set<String> recipientUsernames = new HashSet<>();
        // Reporter and assignee are stored as user keys and turned into usernames. A key with no
        // matching user yields null, which is removed from the set before the recipients are
        // handed to the builder.
        if ("yes".equals(args.get("toReporter")) && issue.getReporterId() != null) {
            recipientUsernames.add(userkeyToUsername(issue.getReporterId()));
        }
        if ("yes".equals(args.get("toAssignee")) && issue.getAssigneeId() != null) {
            recipientUsernames.add(userkeyToUsername(issue.getAssigneeId()));
        }
        // Recipient flags must equal "yes" exactly (case-sensitive). The set merges duplicates, so
        // a watcher who is also the assignee is listed once.
        if ("yes".equals(args.get("toWatchers"))) {
            recipientUsernames.addAll(watcherManager.getCurrentWatcherUsernames(issue));
        }
        if ("yes".equals(args.get("toVoters"))) {
            recipientUsernames.addAll(voteManager.getVoterUsernames(issue));
        }

        // Templates
        String templateName = args.get("template");
        // A blank or missing "template" argument means the default template.
        if (org.apache.commons.lang.StringUtils.isBlank(templateName)) {
            templateName = DEFAULT_TEMPLATE;
        }

        // Example: a blank argument becomes "issuenotify.vm" in the previous step, and here it
        // becomes "jira-default-notification-template.vm". Only that replaced name is passed to
        // templateExists.
        if (DEFAULT_TEMPLATE.equals(templateName)) {
            // The default template was referenced. Let's replace it with the actual name.
            templateName = "jira-default-notification-template.vm";
        }

        // The fallback to DEFAULT_TEMPLATE is not itself checked again with templateExists.
        if (!templateExists(templateName)) {
            log.warn("Could not use specified template: " + templateName + ". Defaulting to " + DEFAULT_TEMPLATE);
            templateName = DEFAULT_TEMPLATE;
        }

        // Attachments
        Collection<Attachment> attachments = Collections.EMPTY_LIST;
        if (args.get("attachments") != null) {
            switch (args.get("attachments")) {
                case ("all-attachments"):
                    // Add all attachments from the issue
                    attachments = issue.getAttachments();
                    break;
                case ("transition-attachments"):
                    // Extract only the attachments added in the transition
                    List<ChangeItemBean> changeItems = (List<ChangeItemBean>) transientVars.get("changeItems");
                    if (changeItems != null) {
                        Set<Long> ids = changeItems.stream()
                                .filter(changeItemBean -> changeItemBean.getField().equals("Attachment"))
                                .map(value -> Long.parseLong(value.getTo()))
                                .collect(Collectors.toSet());

                        attachments = issue.getAttachments().stream()
                                .filter(attachment -> ids.contains(attachment.getId()))
                                .collect(Collectors.toList());
                    }
                    break;
                case ("attachments-script"):
                    // Extract attachments with a given script
                    logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Attachments"));
                    GroovyExpression expression = new GroovyExpression(
                            args.get("attachmentsScript"), new WorkflowContext(transientVars, args, ps).toString(), scriptManager
                    );
                    expression.addVariable("transientVars", transientVars);
                    expression.addIssueVariable("issue", issue);
                    expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
                    Object val = expression.eval();
                    logManager.popLocationContext();

                    // A null result attaches nothing. Example: returning 10200 attaches the
                    // attachment with that ID. Returning [attachmentObject, 10201, null] attaches
                    // two items and skips the null. A String anywhere, alone or inside a
                    // collection, raises IllegalArgumentException and aborts the function.
                    if (val != null) {
                        if (val instanceof Attachment) { attachments = Collections.singleton((Attachment)val); }
                        else if (val instanceof Number) { attachments = Collections.singletonList(attachmentManager.getAttachment(((Number)val).longValue())); }
                        else if (val instanceof Iterable) {
                            attachments = new ArrayList<>();
                            for (Object o : (Iterable)val) {
                                if (o == null) continue;
                                else if (o instanceof Attachment) { ((ArrayList<Attachment>) attachments).add((Attachment)o); }
                                else if (o instanceof Number) { ((ArrayList<Attachment>) attachments).add(attachmentManager.getAttachment(((Number)o).longValue())); }
                                else { throw new IllegalArgumentException("Each member of the collection must be either an Attachment object or a numerical Attachment ID"); }
                            }
                        }
                        else { throw new IllegalArgumentException("The Groovy script must return either an Attachment, a Number, or a Collection thereof/"); }
                    }
                    break;
                case ("no-attachment"):
                default:
                // do nothing
            }
        }

        // Build notification
        NotificationBuilder notificationBuilder = adhocNotificationService.makeBuilder();
        // ImmutableMap.of rejects null values, so defaultString turns each missing raw text into
        // "". These parameters carry the undecoded-by-Groovy source text; the per-recipient
        // evaluated text is supplied separately when each mail is built.
        notificationBuilder.setTemplate(templateName).setTemplateParams(ImmutableMap.of(
                "subject", org.apache.commons.lang.StringUtils.defaultString(subject),
                "textBody", org.apache.commons.lang.StringUtils.defaultString(textBody),
                "htmlBody", org.apache.commons.lang.StringUtils.defaultString(htmlBody)
        ));

        // Recipients
        String toGroups = args.get("toGroups");
        if (StringUtils.isNotBlank(toGroups)) {
            // Group names are split on commas without trimming, so whitespace around a comma
            // becomes part of the name that is looked up.
            for (String groupName : toGroups.split(",")) {
                recipientUsernames.addAll(groupManager.getUserNamesInGroup(groupName));
            }
        }
        String toUsers = args.get("toUsers");
        if (StringUtils.isNotBlank(toUsers)) {
            // Entries are added as raw usernames, unchecked against the user directory; the
            // notification service validates them later.
            recipientUsernames.addAll(Arrays.asList(toUsers.split(",")));
        }
        String toUserFields = args.get("toUserFields");
        if (StringUtils.isNotBlank(toUserFields)) {
            String[] fieldKeys = toUserFields.split(",");
            for (String fieldKey : fieldKeys) {
                // Each comma-separated field key is read from the issue, and its values, split on
                // commas, are taken as usernames.
                FieldValueHolder val = fieldValueService.createFieldValueHolder(issue, fieldKey, false);
                recipientUsernames.addAll(val.getMultiStringValues(","));
            }
        }
        String toUsersScript = Utils.decodeTemplate(args.get("toUsersScript"));
        if (StringUtils.isNotBlank(toUsersScript)) {
            logManager.pushLocationContext(new ExecutionLocation.GroovyScript("To users"));
            GroovyExpression expression = new GroovyExpression(
                    toUsersScript, new WorkflowContext(transientVars, args, ps).toString(), scriptManager
            );
            expression.addVariable("transientVars", transientVars);
            expression.addIssueVariable("issue", issue);
            expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
            // The script result is read as if it were the assignee field's value.
            // getUsernamesFromGroovyResult then turns each string into a username through user
            // search.
            FieldValueHolder result = fieldValueService.createFieldValueHolderFomGroovyResult(
                    expression.eval(), "assignee"
            );
            logManager.popLocationContext();
            recipientUsernames.addAll(getUsernamesFromGroovyResult(result));
        }
        // Role lookup problems go into this collection instead of stopping the loop, so every bad
        // role ID is reported in one message. The collection is only checked when the notification
        // has at least one user or address; otherwise its messages are dropped.
        ErrorCollection errors = new SimpleErrorCollection();
        String toRoleMembers = args.get("toRoleMembers");
        if (StringUtils.isNotBlank(toRoleMembers)) {
            for (String roleId : toRoleMembers.split(",")) {
                try {
                    // Example: "10002,abc" adds the eligible members of role 10002 in the issue's
                    // project and records "Invalid project role ID: abc". An ID with no role
                    // records "No project role with ID".
                    Long roleIdNum = Long.parseLong(roleId);
                    ProjectRole projectRole = projectRoleManager.getProjectRole(roleIdNum);
                    if (projectRole != null) {
                        ProjectRoleActors roleActors =
                                projectRoleManager.getProjectRoleActors(projectRole, issue.getProjectObject());
                        for (ApplicationUser applicationUser : roleActors.getApplicationUsers()) {
                            // Role members are filtered here for being active and having an email
                            // address. Inactive members or members without an address are never
                            // added.
                            if (applicationUser.isActive() && !StringUtils.isBlank(applicationUser.getEmailAddress())) {
                                recipientUsernames.add(applicationUser.getUsername());
                            }
                        }
                    } else {
                        errors.addErrorMessage("No project role with ID: " + roleId);
                    }
                } catch (NumberFormatException e) {
                    errors.addErrorMessage("Invalid project role ID: " + roleId);
                }
            }
        }
        // Exclusion runs after every username source above, including role members. It does not
        // affect the raw email addresses added further down.
        String excludeUsersScript = Utils.decodeTemplate(args.get("excludeUsersScript"));
        if (StringUtils.isNotBlank(excludeUsersScript)) {
            logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Exclude users"));
            GroovyExpression expression = new GroovyExpression(
                    excludeUsersScript, new WorkflowContext(transientVars, args, ps).toString(), scriptManager
            );
            expression.addVariable("transientVars", transientVars);
            expression.addIssueVariable("issue", issue);
            expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
            FieldValueHolder result = fieldValueService.createFieldValueHolderFomGroovyResult(expression.eval(), "assignee");
            logManager.popLocationContext();
            // Only names that the search resolves to exactly one user are removed. An ambiguous or
            // unknown entry excludes nobody.
            recipientUsernames.removeAll(getUsernamesFromGroovyResult(result));
        }
        // Drops the null produced when a reporter or assignee key has no user, before the set is
        // handed to the builder.
        recipientUsernames.remove(null);
        notificationBuilder.addToUsers(new ArrayList<>(recipientUsernames));

        String toEmailAddresses = Utils.decodeTemplate(args.get("toEmailAddresses"));
        if (StringUtils.isNotBlank(toEmailAddresses)) {
            logManager.pushLocationContext(new ExecutionLocation.GroovyScript("To email addresses"));
            GroovyExpression expression = new GroovyExpression(
                    toEmailAddresses, new WorkflowContext(transientVars, args, ps).toString(), scriptManager
            );
            expression.addVariable("transientVars", transientVars);
            expression.addIssueVariable("issue", issue);
            expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
            // The script's text output is split on commas into addresses. These addresses bypass
            // the username exclusion, and a blank output adds none.
            String addressString = expression.evalTemplate();
            logManager.popLocationContext();
            if (StringUtils.isNotBlank(addressString)) {
                notificationBuilder.addToEmails(Arrays.asList(addressString.split(",")));
            }
        }

        // Sender
        String fromEmailAddress = null;
        String fromName = null;
        // Unlike the recipient flags, these two flags are compared case-insensitively, so "YES"
        // also enables them.
        boolean useFromName = "yes".equalsIgnoreCase(args.get("useFromName"));
        boolean useFromEmail = "yes".equalsIgnoreCase(args.get("useFromEmail"));
        // With the flag off, fromName stays null. With the flag on but a blank value, the decoded
        // blank value is passed on unchanged and no script runs.
        if (useFromName) {
            fromName = Utils.decodeTemplate(args.get("fromName"));
            if (StringUtils.isNotBlank(fromName)) {
                logManager.pushLocationContext(new ExecutionLocation.GroovyScript("From name"));
                GroovyExpression expression = new GroovyExpression(
                        fromName, new WorkflowContext(transientVars, args, ps).toString(), scriptManager
                );
                expression.addVariable("transientVars", transientVars);
                expression.addIssueVariable("issue", issue);
                expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
                fromName = expression.evalTemplate();
                logManager.popLocationContext();
            }
        }
        if (useFromEmail) {
            fromEmailAddress = Utils.decodeTemplate(args.get("fromEmailAddress"));
            if (StringUtils.isNotBlank(fromEmailAddress)) {
                logManager.pushLocationContext(new ExecutionLocation.GroovyScript("From email address"));
                GroovyExpression expression = new GroovyExpression(
                        fromEmailAddress, new WorkflowContext(transientVars, args, ps).toString(), scriptManager
                );
                expression.addVariable("transientVars", transientVars);
                expression.addIssueVariable("issue", issue);
                expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
                fromEmailAddress = expression.evalTemplate();
                logManager.popLocationContext();
            }
        }

        // When there are neither users nor addresses, nothing is validated or queued and the
        // function ends without error.
        if (!notificationBuilder.getToUsers().isEmpty() || !notificationBuilder.getToEmails().isEmpty()) {
            // CONTINUE_ON_NO_RECIPIENTS lets validation continue when no recipients result. The
            // result keeps the recipients, sender, issue and builder that sendNotification reads
            // back.
            AdhocNotificationService.ValidateNotificationResult result = adhocNotificationService.validateNotification(
                    notificationBuilder,
                    runAsUser,
                    issue,
                    AdhocNotificationService.ValiationOption.CONTINUE_ON_NO_RECIPIENTS
            );

            if (!result.isValid()) {
                errors.addErrorCollection(result.getErrorCollection());
            }

            // Role errors and validation errors are reported together. The thrown exception stops
            // the transition's function before any mail is queued.
            if (errors.hasAnyErrors()) {
                throw new IllegalArgumentException(ErrorCollectionUtils.buildErrorMessage(errors, "Could not send notification email because of validation errors"));
            } else {
                // replyToProject is enabled only by the exact string "true", unlike the "yes"
                // flags above.
                sendNotification(
                        result,
                        attachments,
                        "true".equals(args.get("replyToProject")),
                        fromName,
                        fromEmailAddress,
                        subjectExpression,
                        textBodyExpression,
                        htmlBodyExpression,
                        issue
                );
            }
        }
    }

    /**
     * Returns true only when the subject, html and text variants all exist on the classpath. If
     * the Jira data directory has a templates/email folder, it also makes sure the three variants
     * are present there, copying them when any one is missing. A copy failure returns false, so
     * the caller falls back to the default name.
     */
    private boolean templateExists(String templateName) {
        // Only templates bundled on the classpath (subject, html and text variants) are accepted
        if (
                resourceLoader.getResource("templates/email/subject/" + templateName).exists()
                && resourceLoader.getResource("templates/email/html/" + templateName).exists()
                && resourceLoader.getResource("templates/email/text/" + templateName).exists()
        ) {
            // When the data directory has no templates/email folder, no copying happens and the
            // classpath check alone decides the result.
            File jiraDataHome = new DefaultJiraHome().getDataDirectory();
            Path templatesPath = Paths.get(jiraDataHome.getAbsolutePath(), "templates/email");
            if (templatesPath.toFile().exists()) {
                // This JIRA instance has a templates directory in the shared Jira Home
                Path subjectPath = Paths.get(templatesPath.toString(), "subject", templateName);
                Path htmlPath = Paths.get(templatesPath.toString(), "html", templateName);
                Path plaintextPath = Paths.get(templatesPath.toString(), "text", templateName);
                // Any single missing variant triggers copying all three. REPLACE_EXISTING
                // overwrites the variants already present so the three stay consistent.
                if (
                        !subjectPath.toFile().exists()
                        || !htmlPath.toFile().exists()
                        || !plaintextPath.toFile().exists()
                ) {
                    // Copy the template to the proper Jira Home folder
                    log.info("Copying " + templateName + " to shared Jira Home templates directory.");
                    try (
                            InputStream subjectIS = resourceLoader.getResource("templates/email/subject/" + templateName).getInputStream();
                            InputStream htmlIS = resourceLoader.getResource("templates/email/html/" + templateName).getInputStream();
                            InputStream plaintextIS = resourceLoader.getResource("templates/email/text/" + templateName).getInputStream();
                    ) {
                        // Files.copy does not create parent directories. If the subject, html or
                        // text subfolder is absent, the resulting IOException makes this method
                        // return false.
                        Files.copy(subjectIS, subjectPath, StandardCopyOption.REPLACE_EXISTING);
                        Files.copy(htmlIS, htmlPath, StandardCopyOption.REPLACE_EXISTING);
                        Files.copy(plaintextIS, plaintextPath, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        log.warn("Error while copying " + templateName + " to shared Jira Home templates directory.");
                        return false;
                    }

                }
            }
            return true;
        } else {
            log.warn("Specified template " + templateName + " does not exist in classpath.");
            return false;
        }
    }

    /**
     * Each comma-separated string is searched as a name or an email address (empty queries are not
     * allowed), and is kept only when exactly one user matches. Example: "jsmith" matching one
     * user yields that username. A string matching two users, or none, yields nothing.
     */
    private Set<String> getUsernamesFromGroovyResult(FieldValueHolder result) {
        UserSearchParams searchParams = UserSearchParams.builder().allowEmptyQuery(false).canMatchEmail(true).build();
        return result.getMultiStringValues(",").stream()
                .map(user -> Utils.findUsers(userSearchService, user, searchParams))
                .filter(results -> results.size() == 1)
                .flatMap(Collection::stream)
                .map(ApplicationUser::getUsername)
                .collect(Collectors.toSet());
    }

    /**
     * The Groovy expressions are shared across recipients. "recipient" is rebound before each
     * evaluation, so each mail's subject and bodies are computed for that recipient alone. The
     * attachment list, sender overrides and reply-to setting are the same for every mail.
     */
    private void sendNotification(
            AdhocNotificationService.ValidateNotificationResult result,
            Collection<Attachment> attachments,
            boolean replyToProject,
            String fromName,
            String fromEmailAddress,
            GroovyExpression subjectExpression,
            GroovyExpression textBodyExpression,
            GroovyExpression htmlBodyExpression,
            MutableIssue issue
    ) throws NoSuchFieldException, IllegalAccessException, MessagingException {

        // One filter context for ad hoc notifications is reused for every recipient. Recipients it
        // filters out get no mail.
        NotificationFilterContext context = notificationFilterManager.makeContextFrom(JiraNotificationReason.ADHOC_NOTIFICATION);
        for (NotificationRecipient recipient : ValidateNotificationResultAccessor.getRecipients(result).get()) {
            if (notificationFilterManager.filtered(recipient, context)) {
                //The notification is filtered out
                continue;
            }

            ApplicationUser emailRecipient = recipient.getUser();
            if (emailRecipient == null) {
                // The notification recipient has no corresponding Jira account, so create an ApplicationUser object
                String recipientEmail = recipient.getEmail();
                emailRecipient = new DelegatingApplicationUser(null, recipientEmail, ImmutableUser.newUser()
                        .name(recipientEmail).displayName(recipientEmail).emailAddress(recipientEmail).active(true).toUser());
            }

            // Inactive users and users with a blank email address are skipped without error.
            if (emailRecipient == null || (emailRecipient.isActive() && !StringUtils.isBlank(emailRecipient.getEmailAddress()))) {

                // Compute email subject and body
                String subject = "", textBody = "", htmlBody = "";
                if (subjectExpression != null) {
                    logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Subject"));
                    subjectExpression.addVariable("recipient", emailRecipient);
                    subject = subjectExpression.evalTemplate();
                    logManager.popLocationContext();
                }
                if (textBodyExpression != null) {
                    logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Text body"));
                    textBodyExpression.addVariable("recipient", emailRecipient);
                    textBody = textBodyExpression.evalTemplate();
                    logManager.popLocationContext();
                }
                if (htmlBodyExpression != null) {
                    logManager.pushLocationContext(new ExecutionLocation.GroovyScript("HTML body"));
                    htmlBodyExpression.addVariable("recipient", emailRecipient);
                    htmlBody = htmlBodyExpression.evalTemplate();
                    logManager.popLocationContext();
                }
                // When no HTML body is produced, the text body is rendered through the wiki
                // renderer in the issue's context, so the HTML variant of the template still gets
                // content.
                if (StringUtils.isBlank(htmlBody)) {
                    JiraRendererPlugin renderer = rendererManager.getRendererForType("atlassian-wiki-renderer");
                    htmlBody = renderer.render(textBody, new IssueRenderContext(issue));
                }

                // The template name is the one set on the builder in executeFunction. Example:
                // format "html" and template "issuenotify.vm" give
                // "templates/email/html/issuenotify.vm", while the subject always comes from the
                // subject folder.
                String template = ValidateNotificationResultAccessor.getNotificationBuilder(result).getTemplate();
                String bodyTemplatePath = "templates/email/" + recipient.getFormat() + '/' + template;
                String subjectTemplatePath = "templates/email/subject/" + template;

                // The parameter map is built fresh per recipient because subject and bodies differ
                // per recipient. Issue and remote user come from the validation result, not from
                // the local issue argument.
                Map<String, Object> params = ImmutableMap.<String, Object>builder()
                        .put("issue", ValidateNotificationResultAccessor.getIssue(result))
                        .put("remoteUser", ValidateNotificationResultAccessor.getFrom(result))
                        .put("mailAttachmentsManager", mailAttachmentsManager2)
                        .put("subject", subject)
                        .put("textBody", textBody)
                        .put("htmlBody", htmlBody).build();

                // Rendering happens now, while this recipient's evaluated subject and bodies are
                // in the parameters. The queued item therefore carries finished content rather
                // than a deferred render.
                MailQueueItem item = new MailServiceQueueItemBuilder2(
                        ValidateNotificationResultAccessor.getFrom(result),
                        recipient,
                        subjectTemplatePath,
                        bodyTemplatePath,
                        params,
                        fromName,
                        fromEmailAddress,
                        attachments,
                        attachmentManager
                )
                        .createEmailBuilder(replyToProject)
                        .renderNowAsQueueItem();

                // A JiraMailThreader tied to the issue is attached so that the mail carries
                // threading headers for that issue. It is only attached when the item type
                // supports setting a threader.
                if (item instanceof AbstractMailQueueItem) {
                    MailThreader threader = new JiraMailThreader(ValidateNotificationResultAccessor.getIssue(result));
                    ((AbstractMailQueueItem) item).setMailThreader(threader);
                }

                // Each eligible recipient gets its own queue item, so a failure for one item does
                // not affect the others already queued.
                mailQueue.addItem(item);
            }
        }
    }

    /**
     * Maps a stored user key to a username. It returns null when the key matches no user, and the
     * caller strips that null from the recipient set.
     */
    private String userkeyToUsername(String userKey) {
        ApplicationUser user = userManager.getUserByKey(userKey);
        return user == null ? null : user.getName();
    }

    // Reads private fields of ValidateNotificationResult via reflection
    public static class ValidateNotificationResultAccessor {
        /**
         * Looks up the declared field by name, makes it accessible if needed and reads it. A name
         * absent from the loaded class raises NoSuchFieldException, which propagates out of
         * executeFunction. Recipients are held as a Supplier, and sendNotification calls get() on
         * it to iterate them.
         */
        public static Supplier<Iterable<NotificationRecipient>> getRecipients(
                AdhocNotificationService.ValidateNotificationResult result) throws NoSuchFieldException, IllegalAccessException {
            Field field = AdhocNotificationService.ValidateNotificationResult.class.getDeclaredField("recipients");
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            return (Supplier<Iterable<NotificationRecipient>>)field.get(result);
        }

        /**
         * Returns the sender recorded by validation, which is used both as the "remoteUser"
         * template parameter and as the mail builder's sender.
         */
        public static ApplicationUser getFrom(AdhocNotificationService.ValidateNotificationResult result) throws NoSuchFieldException, IllegalAccessException {
            Field field = AdhocNotificationService.ValidateNotificationResult.class.getDeclaredField("from");
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            return (ApplicationUser) field.get(result);
        }

        /**
         * Returns the builder stored in the result. sendNotification reads its template name so
         * that every mail uses the template validated here.
         */
        public static NotificationBuilder getNotificationBuilder(AdhocNotificationService.ValidateNotificationResult result) throws NoSuchFieldException, IllegalAccessException {
            Field field = AdhocNotificationService.ValidateNotificationResult.class.getDeclaredField("notification");
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            return (NotificationBuilder) field.get(result);
        }

        /**
         * Returns the issue stored in the result. It is used for the "issue" template parameter
         * and for the mail threader, so all mails refer to the validated issue.
         */
        public static Issue getIssue(AdhocNotificationService.ValidateNotificationResult result) throws NoSuchFieldException, IllegalAccessException {
            Field field = AdhocNotificationService.ValidateNotificationResult.class.getDeclaredField("issue");
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            return (Issue) field.get(result);
        }
    }
}
