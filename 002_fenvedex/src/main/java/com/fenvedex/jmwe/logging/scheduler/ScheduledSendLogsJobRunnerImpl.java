/*
 * Builds and queues an email report of recent failure logs, and optionally warning logs, for each
 * configured recipient when the scheduler runs the job. It reads the on/off switch, frequency, log
 * type and recipient lists from the preferences service. It then computes a daily or weekly date
 * range in server time, fetches the matching logs and daily aggregates, and renders one templated
 * mail per user. The job response reports failure only when every recipient's mail failed; partial
 * failures are reported as success with the failing user names.
 */
package com.fenvedex.jmwe.logging.scheduler;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.google.common.collect.ImmutableMap;
import com.fenvedex.jmwe.MailAttachmentsManager2;
import com.fenvedex.jmwe.MailServiceQueueItemBuilder2;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.logging.models.ExecutionLogDailyAggregateModel;
import com.fenvedex.jmwe.logging.models.ExecutionLogModel;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.MessagingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledSendLogsJobRunnerImpl implements ScheduledSendLogsJobRunner {
	private final PreferencesService preferencesService;
	private final ExecutionLogsService executionLogsService;
	private final UserManager userManager;
	private final GroupManager groupManager;
	private final TimeZoneManager timeZoneManager;
	private final AttachmentManager attachmentManager;
	private final MailQueue mailQueue;
	private final MailAttachmentsManager2 mailAttachmentsManager2;
	private final Logger log = LoggerFactory.getLogger(getClass());
	
	public ScheduledSendLogsJobRunnerImpl(final PreferencesService preferencesService, final ExecutionLogsService executionLogsService,
			final UserManager userManager, final TimeZoneManager timeZoneManager, 
			final MailAttachmentsManager2 mailAttachmentsManager2, final AttachmentManager attachmentManager, MailQueue mailQueue) {
		this.preferencesService = preferencesService;
		this.executionLogsService = executionLogsService;
		this.userManager = userManager;
		this.timeZoneManager = timeZoneManager;
		this.mailAttachmentsManager2 = mailAttachmentsManager2;
		this.attachmentManager = attachmentManager;
		this.mailQueue = mailQueue;
		// The group manager comes from the static component accessor, not from the constructor
		// arguments.
		groupManager = ComponentAccessor.getGroupManager();
	}
	
	private static Date convertZonedDateToDate(final ZonedDateTime zonedDateTime) {
		// Converting through the instant keeps the same moment, whatever zone it was expressed in.
		return Date.from(zonedDateTime.toInstant());
	}
			
	@Override
	public JobRunnerResponse runJob(final JobRunnerRequest request) {

		// When notifications are off the job still reports success, so the scheduler records no
		// failure.
		if (!preferencesService.isSendLogsNotification()) {
			log.debug("Send log errors to admin is disabled");
			return JobRunnerResponse.success();
		}

		final PreferencesService.Frequency frequency = preferencesService.getLogFrequency();						

		boolean isDailyFrequency = PreferencesService.Frequency.DAILY.equals(frequency);
				
		//weekly reports are only sent on Sundays
        if (isDailyFrequency || DayOfWeek.SUNDAY.equals(LocalDate.now().getDayOfWeek())) {
    		final LocalDate now = LocalDate.now();
    		ZonedDateTime endDate;
    		ZonedDateTime startDate;
    		
    		if (isDailyFrequency) {
    			// Daily covers the whole previous day: a run on a Wednesday gives Tuesday 00:00
    			// through Tuesday 23:59:59.999999999, server time.
    			endDate = now.minusDays(1).atTime(LocalTime.MAX).atZone(ZoneId.systemDefault());
    			startDate = endDate.with(LocalTime.MIN);
    		} else {
    			// On a Sunday, with(SUNDAY) keeps the same day, so the week runs from that week's
    			// Monday 00:00 to the end of this Sunday, including hours not yet passed when the
    			// job runs.
    			endDate = now.with(DayOfWeek.SUNDAY).atTime(LocalTime.MAX).atZone(ZoneId.systemDefault());
    			startDate = endDate.with(DayOfWeek.MONDAY).with(LocalTime.MIN);

    		}
    				
    		final Date to = convertZonedDateToDate(endDate);
    		final Date from = convertZonedDateToDate(startDate);
    		
    		// Any log type other than ERRORS_ONLY also includes warnings.
    		final String[] logStatus = PreferencesService.LogType.ERRORS_ONLY.equals(preferencesService.getLogType()) ? 
    				new String[]{"FAILURE"} : new String[]{"FAILURE", "WARNING"};
    		
    		// Logs are listed newest first, while the aggregates below are ordered oldest first by
    		// date.
    		final List<ExecutionLogModel> logs = executionLogsService.findLogsByDateRangeAndStatus(from, to, logStatus)
    				.stream()
    				.sorted(Comparator.comparing(ExecutionLogModel::getRawExecutedAt).reversed())
    				.collect(Collectors.toList());
    		
    		final List<ExecutionLogDailyAggregateModel> aggregateLogs = executionLogsService.getAggregatesByDateRange(from, to)
    				.stream()
    				.sorted(Comparator.comparing(ExecutionLogDailyAggregateModel::getDate))
    				.collect(Collectors.toList());
    		
    		// Both preference strings are split on commas, and user names that resolve to no user
    		// are dropped. Collecting into a set means a user named directly and also found in a
    		// group gets only one mail.
    		final Set<ApplicationUser> logRecipientUsers = Stream.concat(
    				Arrays.stream(preferencesService.getLogRecipients().split(",")).map(userManager::getUserByName),
    				Arrays.stream(preferencesService.getLogRecipientGroups().split(",")).map(groupManager::getUsersInGroup).flatMap(Collection::stream))
    				.filter(Objects::nonNull)
    				.collect(Collectors.toSet());
    		
    		final List<String> failedUsers = logRecipientUsers
    		.stream()
    		.map(
    				user -> {
    					// Each user's own time zone is passed to the template, while the date
    					// range itself stays in server time.
    					final ZoneId userZoneId = timeZoneManager.getTimeZoneforUser(user).toZoneId();
    					final NotificationRecipient notificationRecipient = new NotificationRecipient(user);
    					// The recipient's mail format selects the folder the body template is
    					// loaded from.
    					final String bodyTemplate = "templates/email/" + notificationRecipient.getFormat() + "/basic-logs-notification-template.vm";

    					try {
    						final String subject = "JMWE Logs results";
    						final String textBody = "JMWE Logs results for " +
    									(isDailyFrequency ? "today" 
    									: "the week " + startDate.toLocalDate() + " - " + endDate.toLocalDate());
    						final String htmlBody = "<h1>" + textBody + "</h1>";

    						// The mail is rendered here and the item is handed to the mail queue
    						// rather than sent directly.
    						final MailQueueItem item = new MailServiceQueueItemBuilder2(
    								null,
    								notificationRecipient,
    								"templates/email/subject/basic-notification-template.vm",
    								bodyTemplate,
    								ImmutableMap.<String, Object>builder()
    								.put("mailAttachmentsManager", mailAttachmentsManager2)
    								.put("subject", subject)
    								.put("textBody", textBody)
    								.put("aggregateLogs", aggregateLogs)
    								.put("logs", logs)
    								.put("userZoneId", userZoneId)
    								.put("headerTitle", htmlBody)
    								.build(),
    								null,
    								null,
    								Collections.emptyList(),
    								attachmentManager
    						).createEmailBuilder(false).renderNowAsQueueItem();

    						mailQueue.addItem(item);
    					} catch (MessagingException e) {
    						log.error("Cannot send log report email to user " + user.getName(), e);
    						// Returning the name marks this user as failed; the null returned on
    						// success is filtered out below.
    						return user.getName();
    					} catch (Exception e) {
    						log.error("Error creating log mail for user " + user.getName(), e);
    						return user.getName();
    					}
    					return null;
    				})
    		.filter(Objects::nonNull)
    		.collect(Collectors.toList());

    		if (!failedUsers.isEmpty()) {
    			// If every recipient failed, the response is failed. An empty recipient set leaves
    			// failedUsers empty and ends in plain success.
    			if (failedUsers.size() == logRecipientUsers.size()) {
    				return JobRunnerResponse.failed("Cannot send mail to users");
    			} else {
    				return JobRunnerResponse.success("Some users did not receive the log mail: " + String.join(",", failedUsers));
    			}				
    		}
        }
		
		return JobRunnerResponse.success();
	}
}
