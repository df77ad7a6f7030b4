/*
 * Base class for Groovy scripts that gives them helper methods to call directly: JQL searches,
 * component lookup, date differences in seconds or working days, running code as another user,
 * service-desk organizations, and the attachments added during a workflow transition. Helpers that
 * need Jira Service Management reach it through getJSDAdapter, which fails with
 * UnsupportedOperationException when no adapter is available. Services come from static accessors
 * on GroovyExpression and from ComponentAccessor, so the class keeps no state of its own.
 * getTransitionAttachments also expects the script binding to hold a transientVars map.
 */
package com.fenvedex.groovy;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.TemporaryWebAttachment;
import com.atlassian.jira.issue.attachment.TemporaryWebAttachmentManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.WorkflowFunctionUtils;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.module.ContainerManagedPlugin;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.fenvedex.jsd.adapter.JSDAdapter;
import com.fenvedex.jsd.adapter.JSDCalendar;
import com.fenvedex.jsd.adapter.JSDHoliday;
import com.fenvedex.jsd.adapter.JSDWorkingDay;
import com.fenvedex.workflow.utils.FieldValueService;

import groovy.lang.Closure;
import groovy.lang.GString;
import groovy.lang.Script;

import io.atlassian.fugue.Option;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.entity.model.ModelEntity;

public abstract class BaseScript extends Script {
    /**
     * Field value service held statically by GroovyExpression; here it is used only to reach the
     * service-desk adapter.
     */
    private static FieldValueService getFieldValueService() {
        return GroovyExpression.getFieldValueService();
    }

    /**
     * Runs the query as the user held by the current authentication context. maxResults is
     * unboxed, so passing null throws NullPointerException.
     */
    protected List<Issue> jqlSearch(String query, Long maxResults) {
        SearchHelper searchHelper = GroovyExpression.getSearchHelper();
        SearchResults searchResults = searchHelper.search(
                ComponentAccessor.getJiraAuthenticationContext().getUser(),
                query, maxResults.intValue()
        );
        return SearchHelper.getIssues(searchResults);
    }

    /**
     * Lets scripts pass an interpolated Groovy string, which is rendered to a plain String first.
     */
    protected List<Issue> jqlSearch(GString query, Long maxResults) {
        return jqlSearch(query.toString(), maxResults);
    }

    /**
     * Tries three sources in order and returns the first hit: Jira's component registry, then OSGi
     * services, then the bean containers of each enabled container-managed plugin. Returns null
     * when none of them has a match.
     */
    protected <T> T getComponent(Class<T> clazz)
    {
        T o = ComponentAccessor.getComponent(clazz);
        if (o != null) {
            return o;
        }

        o = ComponentAccessor.getOSGiComponentInstanceOfType(clazz);
        if (o != null) {
            return o;
        }

        for (Plugin plugin : ComponentAccessor.getPluginAccessor().getEnabledPlugins()) {
            if (plugin instanceof ContainerManagedPlugin) {
                try {
                    // A plugin whose container throws is skipped silently and the search moves on
                    // to the next plugin. When several beans match, whichever one the stream
                    // yields first is returned.
                    Collection beans = ((ContainerManagedPlugin) plugin).getContainerAccessor().getBeansOfType(clazz);
                    if (beans.size() <= 0) continue;
                    return (T) beans.stream().findFirst().get();
                } catch (Exception ignored) {}
            }
        }

        return null;
    }

    /**
     * The difference is cut to whole seconds by integer division, which truncates toward zero, and
     * it is negative when to is before from. roundTo picks a unit, and the result is rounded to
     * the nearest multiple of it. A null or unknown roundTo returns the plain seconds.
     */
    protected Long secondsBetween(Date from, Date to, String roundTo) {
        if (from == null || to == null) return null;
        long seconds = (to.getTime() - from.getTime()) / 1000L;
        if (roundTo == null) return seconds;
        switch (roundTo) {
            case "minute":
            case "minutes":
            case "m":
                // Example: 90 seconds gives 90/60 = 1.5, Math.round makes that 2, and the result
                // is 120.
                return Math.round(seconds / 60d) * 60L;
            case "hour":
            case "hours":
            case "h":
                return Math.round(seconds / 60d / 60d) * 60L * 60L;
            case "day":
            case "days":
            case "d":
                return Math.round(seconds / 60d / 60d / 24d) * 60L * 60L * 24L;
            case "week":
            case "weeks":
            case "w":
                return Math.round(seconds / 60d / 60d / 24d / 7d) * 60L * 60L * 24L * 7L;
            case "largest":
            case "max":
            case "smart":
                // Rounds to the largest unit that is smaller than the span. Example: 5400 seconds
                // (1.5 h) is under a day, so it rounds to 2 hours, giving 7200. Negative spans
                // always pass the first test and come back unrounded.
                if (seconds < 60L) return seconds;
                if (seconds < 60 * 60L) return Math.round(seconds / 60d) * 60L;
                if (seconds < 60 * 60 * 24L) return Math.round(seconds / 60d / 60d) * 60L * 60L;
                if (seconds < 60 * 60 * 24 * 7d) return Math.round(seconds / 60d / 60d / 24d) * 60L * 60L * 24L;
                return Math.round(seconds / 60d / 60d / 24d / 7d) * 60L * 60L * 24L * 7L;
            default:
                return seconds;
        }
    }

    protected Long secondsBetween(Date from, Date to) {
        return secondsBetween(from, to, null);
    }

    /**
     * Counts weekdays by stepping from the earlier date one calendar day at a time. Each day
     * landed on counts unless it is a Saturday or Sunday, so the start day itself is never
     * counted. Uses the JVM default time zone.
     */
    protected Long workdaysBetween(Date from, Date to) {
        if (from == null || to == null) return null;

        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        boolean reverse = from.after(to);
        if (reverse) {
            Date temp = from;
            from = to;
            to = temp;
        }
        startCal.setTime(from);
        endCal.setTime(to);

        long numberOfDays = 0;
        // The last step can pass to. Example: Friday 10:00 to Monday 09:00 steps to Saturday,
        // Sunday, then Monday 10:00, giving 1.
        while (startCal.before(endCal)) {
            startCal.add(Calendar.DAY_OF_YEAR, 1);

            if (startCal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY &&
                startCal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
                numberOfDays++;
            }
        }
        // Swapped inputs give the same count with a negative sign.
        return numberOfDays * (reverse ? -1 : 1);
    }

    /**
     * Counts with a named Jira Service Management calendar of the project, using its holidays and
     * working days in place of the plain weekend rule.
     */
    protected Long workdaysBetween(Date from, Date to, Project project, String calendarName) {
        JSDCalendar calendar = getJSDAdapter().getCalendarByProjectAndName(project, calendarName);
        return workdaysBetweenWithCalendar(from, to,
                calendar.getHolidaysMap(), calendar.getWorkingDaysForCalendar());
    }

    /**
     * Same as the named-calendar overload, but the calendar is picked by its id.
     */
    protected Long workdaysBetween(Date from, Date to, int calendarId) {
        JSDCalendar calendar = getJSDAdapter().getCalendarById(calendarId);
        return workdaysBetweenWithCalendar(from, to,
                calendar.getHolidaysMap(), calendar.getWorkingDaysForCalendar());
    }

    /**
     * Steps through the days the same way as the weekday-only version, but a day counts only if
     * the calendar marks its weekday as working and it is not a holiday.
     */
    private Long workdaysBetweenWithCalendar(Date from, Date to,
                                             Map<Integer, JSDHoliday> holidays,
                                             Map<DayOfWeek, JSDWorkingDay> workingTimes) {
        if (from == null || to == null) return null;

        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        boolean reverse = from.after(to);
        if (reverse) {
            Date temp = from;
            from = to;
            to = temp;
        }
        startCal.setTime(from);
        endCal.setTime(to);
        long numberOfDays = 0;
        while (startCal.before(endCal)) {
            startCal.add(Calendar.DAY_OF_YEAR, 1);
            // Calendar numbers Sunday 1 to Saturday 7, while DayOfWeek numbers Monday 1 to Sunday
            // 7. Subtracting 1 maps Monday's 2 to 1, and Sunday's resulting 0 is replaced by 7.
            DayOfWeek dayOfWeek = DayOfWeek.of(startCal.get(Calendar.DAY_OF_WEEK) - 1 == 0 ? 7 : startCal.get(Calendar.DAY_OF_WEEK) - 1);
            // Weekdays absent from the map are treated as non-working.
            if (!workingTimes.containsKey(dayOfWeek) || !workingTimes.get(dayOfWeek).isWorkingDay()) {
                continue;
            }
            // holidays falling on a working day are not counted
            if (holidays.containsKey(startCal.get(Calendar.DAY_OF_YEAR))) {
                final JSDHoliday holiday = holidays.get(startCal.get(Calendar.DAY_OF_YEAR));
                // Holidays are keyed by day of year. A recurring holiday applies every year; a
                // one-off applies only when its Date year, which getYear counts from 1900, matches
                // the year of the current step.
                if (holiday.isRecurring() || holiday.getDate().getYear() + 1900 == startCal.get(Calendar.YEAR)) {
                    continue;
                }
            }
            numberOfDays++;
        }
        return numberOfDays * (reverse ? -1 : 1);
    }

    /**
     * Swaps the logged-in user for the length of the closure and restores the previous user in
     * finally, even when the closure throws. The closure's return value is passed back.
     */
    protected Object asUser(ApplicationUser applicationUser, Closure closure) {
        ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        try {
            ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(applicationUser);
            return closure.call();
        }
        finally {
            ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(currentUser);
        }
    }

    /**
     * An unknown user name throws IllegalArgumentException before any switch happens. The finally
     * block still runs and resets the user to the value it already had.
     */
    protected Object asUser(String userName, Closure closure) {
        ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        try {
            ApplicationUser applicationUser = ComponentAccessor.getUserManager().getUserByName(userName);
            if (applicationUser == null) throw new IllegalArgumentException("Username not found: " + userName);
            ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(applicationUser);
            return closure.call();
        }
        finally {
            ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(currentUser);
        }

    }

    /**
     * Looks up one organization by name, passed as a single-element list. Yields null when nothing
     * matches or when the adapter rejects the name with IllegalArgumentException. The result is
     * typed Object and is meant to be handed to getUsersInOrganization.
     */
    protected Object getOrganization(String name) {
        JSDAdapter adapter = getJSDAdapter();
        try {
            return adapter.getOrganizations(Arrays.asList(name)).stream().findFirst().orElse(null);
        }
        catch (IllegalArgumentException exception) {
            return null;
        }
    }

    protected Set<ApplicationUser> getUsersInOrganization(Object organization) {
        // The argument must be a CustomerOrganization, such as the object returned by
        // getOrganization, or the cast throws ClassCastException.
        return getJSDAdapter().getUsersInOrganization((CustomerOrganization) organization);
    }

    /**
     * Collects the attachments added in the current transition from one of two sources. Returns
     * null, not an empty list, when there are none. Requires a transientVars entry in the script
     * binding.
     */
    protected List<com.atlassian.jira.issue.attachment.Attachment> getTransitionAttachments()
    {
        Map<String, Object> transientVars = (Map<String, Object>) getBinding().getProperty("transientVars");
        List<com.atlassian.jira.issue.attachment.Attachment> transistionAttachmentList = new ArrayList<com.atlassian.jira.issue.attachment.Attachment>();
        Issue issue = (Issue) transientVars.get("issue");
        TemporaryWebAttachmentManager tempWebAttachmentManager =  getComponent(TemporaryWebAttachmentManager.class);
        // The issue is cast to MutableIssue. Its pending field changes list attachments uploaded
        // on the transition screen as temporary ids.
        Map<String, ModifiedValue> modifiedFields = issue != null ? ((MutableIssue) issue).getModifiedFields() : null;


        if (modifiedFields != null && modifiedFields.containsKey("attachment"))
        {
            // Each temporary id is resolved through the temporary attachment manager and wrapped
            // in an Attachment tied to the issue and to the user who triggered the transition.
            List<String> temporaryAttachmentIds = (List<String>) modifiedFields.get("attachment").getNewValue();
            if (temporaryAttachmentIds != null && !temporaryAttachmentIds.isEmpty()) {
                for (String temporaryAttachmentId : temporaryAttachmentIds) {
                    TemporaryWebAttachment temporaryWebAttachment = null;
                    try {
                        // called via reflection, the result may be either of the two fugue Option types
                        Method getTemporaryWebAttachment = tempWebAttachmentManager.getClass().getMethod("getTemporaryWebAttachment", String.class);
                        Object o = getTemporaryWebAttachment.invoke(tempWebAttachmentManager, temporaryAttachmentId);

                        if (o instanceof Option) {
                            temporaryWebAttachment = ((Option<TemporaryWebAttachment>) o).get();
                        }
                        else {
                            temporaryWebAttachment = ((com.atlassian.fugue.Option<TemporaryWebAttachment>) o).get();
                        }
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        new IllegalStateException(e);
                    }
                    transistionAttachmentList.add(new Attachment(ComponentAccessor.getIssueManager(), new GenericValue(new ModelEntity()), temporaryWebAttachment, ComponentAccessor.getUserManager().getUserByKey(WorkflowFunctionUtils.getCallerKey(transientVars, null)), issue));
                }
            }
        }
        else if (transientVars.get("changeGroup") != null)
        {
            // Without pending attachment changes, the transition's change group is read from
            // history instead. Each item on the Attachment field has its new value parsed as an
            // attachment id, and a non-numeric value throws NumberFormatException.
            AttachmentManager attachmentManager = ComponentAccessor.getAttachmentManager();
            for (ChangeItemBean cib : ComponentAccessor.getChangeHistoryManager().getChangeHistoryById(((GenericValue) transientVars.get("changeGroup")).getLong("id")).getChangeItemBeans())
            {
                if (cib.getField().equals("Attachment"))
                {
                    transistionAttachmentList.add(attachmentManager.getAttachment(Long.valueOf(Long.parseLong(cib.getTo()))));
                }
            }
        }
        return !transistionAttachmentList.isEmpty() ? transistionAttachmentList : null;
    }

    /**
     * A missing service chain, seen as a NullPointerException while reaching the adapter, and a
     * null adapter are both reported as UnsupportedOperationException, so every service-desk
     * helper fails the same way.
     */
    private JSDAdapter getJSDAdapter() {
        JSDAdapter adapter = null;
        try {
            adapter = getFieldValueService().jsdAdapterService.getAdapter();
        }
        catch (NullPointerException exception) {
            throw new UnsupportedOperationException("Jira Service Management not installed.");
        }
        if (adapter == null) {
            throw new UnsupportedOperationException("Jira Service Management not installed.");
        }
        return adapter;
    }
}
