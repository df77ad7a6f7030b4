/*
 * Serves the REST endpoints under /scheduled-actions that list, read, save, copy, toggle, delete
 * and manually run scheduled actions. Reads and deletes take a draft flag that picks the draft or
 * the published copy, and a PUT on an id promotes the draft. Unknown ids surface as
 * NoSuchElementException from ScheduledActionStorageService, which the read, delete, copy, toggle
 * and save endpoints turn into 404. The status endpoint joins stored running-action records with
 * scheduler history for the last run and with each action's schedule for the next run, returning
 * RunDetails objects as JSON.
 */
package com.fenvedex.jmwe.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.scheduler.SchedulerHistoryService;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobId;
import com.google.common.collect.Lists;
import com.fenvedex.jmwe.actions.ScheduledActionUtil;
import com.fenvedex.jmwe.actions.models.RunningActionType;
import com.fenvedex.jmwe.actions.models.ScheduledActionModel;
import com.fenvedex.jmwe.actions.scheduler.ScheduledActionJobManager;
import com.fenvedex.jmwe.actions.services.RunningActionStorageService;
import com.fenvedex.jmwe.actions.services.ScheduledActionStorageService;
import com.fenvedex.jmwe.actions.storage.RunningActionTO;
import com.sun.jersey.spi.container.ResourceFilters;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/scheduled-actions")
@ResourceFilters(JMWEExceptionMapper.class)
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ScheduledActionsApi extends ActionsApi {

	private final ScheduledActionJobManager scheduledActionJobManager;
	private final JiraAuthenticationContext jiraAuthenticationContext;
	private final ScheduledActionStorageService scheduledActionService;
	private final RunningActionStorageService runningActionStorageService;
	private final SchedulerHistoryService schedulerHistoryService;
	/**
	 * Formats last-run times with the logged-in user's date settings in getRunStatus.
	 */
	private final DateTimeFormatter datePickerFormatter;
	private final SchedulerService schedulerService;
	/**
	 * Supplies the logged-in user's time zone for the next-run text.
	 */
	private final TimeZoneManager timeZoneManager;
	private final Logger log = LoggerFactory.getLogger(ScheduledActionsApi.class);

	public ScheduledActionsApi(ScheduledActionStorageService scheduledActionService,
			ScheduledActionJobManager scheduledActionJobManager,
			RunningActionStorageService runningActionStorageService, SchedulerHistoryService schedulerHistoryService,
			DateTimeFormatter datePickerFormatter, SchedulerService schedulerService, TimeZoneManager timeZoneManager) {
		// Fetched from ComponentAccessor rather than passed in; it supplies the locale used when
		// formatting the next run.
		jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
		this.scheduledActionService = scheduledActionService;
		this.scheduledActionJobManager = scheduledActionJobManager;
		this.runningActionStorageService = runningActionStorageService;
		this.schedulerHistoryService = schedulerHistoryService;
		this.datePickerFormatter = datePickerFormatter;
		this.schedulerService = schedulerService;
		this.timeZoneManager = timeZoneManager;
	}

	/**
	 * Asks ScheduledActionUtil for the next fire time of the action's schedule; a
	 * SchedulerServiceException is logged with the action name and turns into null, so the caller
	 * simply leaves nextRun unset.
	 */
	private Date getNextRunFromSchedule(ScheduledActionModel scheduledAction, SchedulerService schedulerService) {
		Date nextRun = null;
		try {
			nextRun = ScheduledActionUtil.getNextRun(scheduledAction.getSchedule(), schedulerService);
		} catch (SchedulerServiceException e) {
			log.error(" Next run cannot be fetched for the action " + scheduledAction.getName());
		}
		return nextRun;
	}

	@GET
	@Path("/{actionId}/run")
	public Response runSchedule(@PathParam("actionId") String actionId) {
		// Any exception from scheduling the manual run, checked or not, is logged and returned as
		// a 500 whose body is the exception message; success answers 200 with no body.
		try {
			scheduledActionJobManager.createActionManualJobSchedule(actionId);
		} catch (Exception e) {
			log.error("error : " + e.getMessage() + e.getCause());
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
		}
		return Response.ok().build();

	}

	@GET
	@Path("/status")
	public Response getRunStatus() {
		List<RunDetails> runDetails = Lists.newArrayList();

		// Builds one RunDetails per stored running-action record; the record id doubles as the
		// scheduled action id for the history and schedule lookups below.
		for (RunningActionTO runningActionTO : runningActionStorageService.getRunningActionDetails()) {
			RunDetails actionRunDetails = new RunDetails();
			RunningActionType runningActionType = runningActionTO.getStatus();
			// An idle action reports its last run, issue count and any recorded error; the last
			// run is formatted twice for the logged-in user, in COMPLETE style for the title and
			// in the formatter's default style for the value.
			if (RunningActionType.NOT_RUNNING.equals(runningActionType)) {
				Date lastRun = getLastRun(runningActionTO.getID());
				actionRunDetails.setActionId(runningActionTO.getID());
				actionRunDetails.setLastRunTitle(datePickerFormatter.forLoggedInUser().withStyle(DateTimeStyle.COMPLETE)
						.format(lastRun));
				actionRunDetails.setLastRunValue(datePickerFormatter.forLoggedInUser().format(lastRun));
				actionRunDetails.setIsRunning(false);
				actionRunDetails.setNbIssues(runningActionTO.getNbIssues());
				// isNoneBlank with one argument is true only for a non-null, non-whitespace
				// message, so error otherwise stays null.
				if (StringUtils.isNoneBlank(runningActionTO.getErrorMessage())) {
					actionRunDetails.setError(runningActionTO.getErrorMessage());
				}
			} else if (RunningActionType.SCHEDULED_RUN.equals(runningActionType)
					|| RunningActionType.MANUAL_RUN.equals(runningActionType)) {
				// A running action, scheduled or manual, reports only its id and running flag; any
				// other status leaves even actionId unset.
				actionRunDetails.setActionId(runningActionTO.getID());
				actionRunDetails.setIsRunning(true);
			}
			// The next run is looked up for every record whatever its status, always from the
			// published action's schedule.
			ScheduledActionModel scheduledAction = scheduledActionService.getById(runningActionTO.getID());
			Date nextRun = getNextRunFromSchedule(scheduledAction, schedulerService);
			if (nextRun != null) {
				// Renders in the user's zone and locale as day name, month, day, year and time,
				// then GMT with a numeric offset such as +0100, then the full zone name in
				// parentheses.
				String nextRunString = nextRun.toInstant()
						.atZone(timeZoneManager.getLoggedInUserTimeZone().toZoneId())
						.format(java.time.format.DateTimeFormatter.ofPattern("E MMM dd yyyy HH:mm:ss 'GMT'Z (zzzz)",
								jiraAuthenticationContext.getLocale()));
				actionRunDetails.setNextRun(nextRunString);
			}
			runDetails.add(actionRunDetails);
		}

		return Response.ok(runDetails).build();
	}
	
	/**
	 * Returns the later start time of the last scheduled run and the last manual run, each read
	 * from scheduler history under its own job id. A tie goes to the manual run because after is
	 * strict; when only one has history it wins, and with neither the result is null.
	 */
	private Date getLastRun(String actionId) {
		JobId cronJobId = ScheduledActionUtil.getJobId(actionId, RunningActionType.SCHEDULED_RUN);
		JobId manualJobId = ScheduledActionUtil.getJobId(actionId, RunningActionType.MANUAL_RUN);
		com.atlassian.scheduler.status.RunDetails cronRunDetails = schedulerHistoryService.getLastRunForJob(cronJobId);
		com.atlassian.scheduler.status.RunDetails manualRunDetails = schedulerHistoryService.getLastRunForJob(manualJobId);
		if (cronRunDetails != null && manualRunDetails != null) {
			if (cronRunDetails.getStartTime().after(manualRunDetails.getStartTime())) {
				return cronRunDetails.getStartTime();
			} else {
				return manualRunDetails.getStartTime();
			}
		}
		else if (cronRunDetails != null) {
			return cronRunDetails.getStartTime();
		} else if (manualRunDetails != null) {
			return manualRunDetails.getStartTime();
		} else {
			return null;
		}
	}	

	@GET
	public Response listScheduledActions() throws IOException {
		// Lists every stored scheduled action, serialized with the inherited toJson.
		return Response.ok(toJson(scheduledActionService.listAll())).build();
	}

	/**
	 * draft=true reads the draft copy, otherwise the published one; an unknown id answers 404 with
	 * no body.
	 */
	@GET
	@Path("/{actionId}")
	public Response getScheduledAction(@PathParam("actionId") String actionId, @QueryParam("draft") boolean isDraft)
			throws IOException {
		try {
			ScheduledActionModel scheduledAction;

			if (isDraft) {
				scheduledAction = scheduledActionService.getDraftById(actionId);
			} else {
				scheduledAction = scheduledActionService.getById(actionId);
			}

			return Response.ok(toJson(scheduledAction)).build();
		} catch (NoSuchElementException e) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
	}

	/**
	 * Same draft switch as the read; an unknown id is logged and answers 404 with a text message,
	 * while success answers 204.
	 */
	@DELETE
	@Path("/{actionId}")
	public Response deleteScheduledAction(@PathParam("actionId") String actionId,
			@QueryParam("draft") boolean isDraft) {
		try {
			if (isDraft) {
				scheduledActionService.deleteDraftById(actionId);
			} else {
				scheduledActionService.deleteById(actionId);
			}
		} catch (NoSuchElementException ex) {
			log.error("Action {} does not exist", actionId);
			return Response.status(Response.Status.NOT_FOUND).entity("Action " + actionId + " does not exist").build();
		}
		return Response.noContent().build();
	}

	/**
	 * Answers with the model returned by the storage service rather than the one received.
	 */
	@PUT()
	public Response upsert(ScheduledActionModel model) throws IOException {
		ScheduledActionModel action = scheduledActionService.upsert(model);
		return Response.ok(toJson(action)).build();
	}

	/**
	 * Duplicates the action; an unknown id answers 404 with the exception message as body.
	 */
	@POST
	@Path("/{actionId}/copy")
	public Response copyScheduledAction(@PathParam("actionId") String actionId) {
		try {
			scheduledActionService.duplicate(actionId);
		} catch (NoSuchElementException e) {
			return Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).build();
		}
		return Response.noContent().build();
	}

	/**
	 * Reads the published action, flips its enabled flag and writes it back through upsert, so the
	 * toggle goes through the same save path as a full edit.
	 */
	@POST
	@Path("/{actionId}/toggle")
	public Response toggleScheduledAction(@PathParam("actionId") String actionId) {
		try {
			ScheduledActionModel action = scheduledActionService.getById(actionId);
			action.setEnabled(!action.isEnabled());
			scheduledActionService.upsert(action);
		} catch (NoSuchElementException e) {
			return Response.status(Response.Status.NOT_FOUND).entity(e.getMessage()).build();
		}
		return Response.noContent().build();
	}

	/**
	 * A PUT on an id promotes that action's draft to the published copy; an unknown id answers
	 * 404.
	 */
	@PUT
	@Path("/{actionId}")
	public Response save(@PathParam("actionId") String actionId) {
		try {
			scheduledActionService.promoteDraft(actionId);
		} catch (NoSuchElementException ignored) {
			return Response.status(Response.Status.NOT_FOUND).entity("Action " + actionId + " does not exist")
					.build();
		}

		return Response.noContent().build();
	}

	/**
	 * JSON shape of one entry in the status response; fields that getRunStatus does not set stay
	 * null, or false for isRunning.
	 */
	public class RunDetails {

		@JsonSerialize
		String actionId;
		@JsonSerialize
		String lastRunTitle;
		@JsonSerialize
		String lastRunDateTime;
		@JsonSerialize
		String lastRunValue;
		/**
		 * Boxed, so a running action with no count serializes as null rather than 0.
		 */
		@JsonSerialize
		Integer nbIssues;
		@JsonSerialize
		boolean isRunning;
		@JsonSerialize
		String nextRun;
		@JsonSerialize
		String error;

		public String getActionId() {
			return actionId;
		}

		public void setActionId(String actionId) {
			this.actionId = actionId;
		}

		public String getLastRunTitle() {
			return lastRunTitle;
		}

		public void setLastRunTitle(String lastRunTitle) {
			this.lastRunTitle = lastRunTitle;
		}

		public String getLastRunDateTime() {
			return lastRunDateTime;
		}

		public void setLastRunDateTime(String lastRunDateTime) {
			this.lastRunDateTime = lastRunDateTime;
		}

		public String getLastRunValue() {
			return lastRunValue;
		}

		public void setLastRunValue(String lastRunValue) {
			this.lastRunValue = lastRunValue;
		}

		public Integer getNbIssues() {
			return nbIssues;
		}

		public void setNbIssues(Integer nbIssues) {
			this.nbIssues = nbIssues;
		}

		public boolean getIsRunning() {
			return isRunning;
		}

		public void setIsRunning(boolean status) {
			this.isRunning = status;
		}

		public String getNextRun() {
			return nextRun;
		}

		public void setNextRun(String nextRun) {
			this.nextRun = nextRun;
		}

		public String getError() {
			return error;
		}

		public void setError(String error) {
			this.error = error;
		}

	}
}
