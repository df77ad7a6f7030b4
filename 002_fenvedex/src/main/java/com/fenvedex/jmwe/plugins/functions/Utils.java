/*
 * Static helpers for workflow functions: finding users from a typed name, locating a transition on
 * an issue by name or numeric id, escaping and restoring "${" markers, and copying form fields
 * into a descriptor map. Both transition lookups use the same private workflow lookup and the same
 * search order. ParameterConverter is built around a target map and a value getter, and each
 * parseParameter call then fills one key. When the getter fails, a default, a silent skip or an
 * error handler decides what happens.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

public class Utils {
    /** The users a script's name finds: the one whose user name or e-mail address it is, else all that the search finds. */
    public static List<ApplicationUser> findUsers(UserSearchService userSearchService, String name, UserSearchParams searchParams) {
        // An exact, case-insensitive match on user name or e-mail narrows the search result. For
        // example, "jdoe" finding jdoe and jdoe2 returns only jdoe, while a name that matches
        // nobody exactly returns the whole result, which may be empty.
        List<ApplicationUser> found = userSearchService.findUsers(name, searchParams);
        List<ApplicationUser> exact = found.stream()
                .filter(u -> name.equalsIgnoreCase(u.getUsername()) || name.equalsIgnoreCase(u.getEmailAddress()))
                .collect(Collectors.toList());
        return exact.isEmpty() ? found : exact;
    }

    private static JiraWorkflow getWorkflow(Issue issue) {
        final WorkflowManager wm = ComponentAccessor.getWorkflowManager();
        return wm.getWorkflow(issue);
    }

    /**
     * <b>name</b> is of format {transition_name}@@{wf_name} or just {transition_name} - in this case wf_name can be
     * any, first transition with the required name is returned<br/>
     * {transition_name} and {wf_name} cannot contains "@@"
     */
    public static ActionDescriptor transitionFromName(Issue issue, String name) {
        // "Close@@Main" splits into ["Close", "Main"], and plain "Close" into ["Close"]. A
        // workflow part that is not exactly the issue's workflow name returns null before any
        // transition is checked.
        String[] transitionAndWorkflow = name.split("@@");

        final JiraWorkflow workflow = getWorkflow(issue);
        if (transitionAndWorkflow.length > 1 && !workflow.getName().equals(transitionAndWorkflow[1])) {
            return null;
        }

        // The search runs over the actions of the step linked to the issue's current status, then
        // common actions, then global actions. The first action whose name is exactly equal
        // (case-sensitive) is returned.
        final StepDescriptor linkedStep = workflow.getLinkedStep(issue.getStatusObject());
        Collection<ActionDescriptor> actions = linkedStep.getActions();
        for (ActionDescriptor ad : actions) {
            if (ad.getName().equals(transitionAndWorkflow[0])) {
                return ad;
            }
        }
        // fall back to common actions
        final List<Integer> actionsIds = java.util.Collections.emptyList(); // OSWorkflow 2.7.0 steps hold no common actions
        final WorkflowDescriptor workflowDescriptor = workflow.getDescriptor();
        final Map commonActions = workflowDescriptor.getCommonActions();
        for (Integer id : actionsIds) {
            ActionDescriptor ad = (ActionDescriptor) commonActions.get(id);
            if (ad.getName().equals(transitionAndWorkflow[0])) {
                return ad;
            }
        }

        // Global actions are searched last; if nothing matches anywhere, the method returns null.
        actions = workflowDescriptor.getGlobalActions();
        for (ActionDescriptor ad : actions) {
            if (ad.getName().equals(transitionAndWorkflow[0])) {
                return ad;
            }
        }
        // can't find suitable transition
        return null;
    }

    /**
     * <b>idStr</b> is of format {transition_id}@@{wf_name} or just {transition_id} - in this case wf_name can be<br/>
     * any, first transition with the required id is returned
     */
    public static ActionDescriptor transitionFromId(Issue issue, String idStr) throws NumberFormatException {
        String[] transitionAndWorkflow = idStr.split("@@");
        // The id is parsed before the workflow is fetched, so "close@@Main" throws
        // NumberFormatException to the caller, while "31@@Main" gives id 31.
        final int id = Integer.parseInt(transitionAndWorkflow[0]);

        final JiraWorkflow workflow = getWorkflow(issue);
        if (transitionAndWorkflow.length > 1 && !workflow.getName().equals(transitionAndWorkflow[1])) {
            return null;
        }

        // Uses the same search order as transitionFromName, but compares ids instead of names.
        final StepDescriptor linkedStep = workflow.getLinkedStep(issue.getStatusObject());
        Collection<ActionDescriptor> actions = linkedStep.getActions();

        for (ActionDescriptor ad : actions) {
            if (ad.getId() == id) {
                return ad;
            }
        }
        // fall back to common actions
        final List<Integer> actionsIds = java.util.Collections.emptyList(); // OSWorkflow 2.7.0 steps hold no common actions
        final WorkflowDescriptor workflowDescriptor = workflow.getDescriptor();
        final Map commonActions = workflowDescriptor.getCommonActions();
        for (Integer actionsId : actionsIds) {
            if (actionsId == id) {
                return (ActionDescriptor) commonActions.get(id);
            }
        }

        actions = workflowDescriptor.getGlobalActions();
        for (ActionDescriptor ad : actions) {
            if (ad.getId() == id) {
                return ad;
            }
        }

        // can't find suitable transition
        return null;
    }

    /**
     * Puts the character U+2063 between each "$" and "{", so "a${b}" no longer contains "${". Null
     * passes through, and decodeTemplate reverses the change.
     */
    public static String encodeTemplate(String s) {
        if (s == null) return null;

        return s.replaceAll("\\$\\{", "\\$\u2063{");
    }

    public static String decodeTemplate(String s) {
        if (s == null) return null;

        // Removes U+2063 only where it sits between "$" and "{"; other occurrences are kept.
        return s.replaceAll("\\$\u2063\\{", "\\${");
    }

    /**
     * Writes directly into the map it is given, one value per key taken from valueGetter. The
     * getter reports a missing or bad value by throwing IllegalArgumentException.
     */
    public static class ParameterConverter {
        private final Map<String, String> parameters;
        private final UnaryOperator<String> valueGetter;
        private final Consumer<IllegalArgumentException> onException;

        public ParameterConverter(Map<String, String> parameters, UnaryOperator<String> valueGetter) {
            this.parameters = parameters;
            this.valueGetter = valueGetter;
            this.onException = null;
        }

        public ParameterConverter(Map<String, String> parameters, UnaryOperator<String> valueGetter, Consumer<IllegalArgumentException> onException) {
            this.parameters = parameters;
            this.valueGetter = valueGetter;
            this.onException = onException;
        }

        /**
         * The transformer runs on the getter's result, so an IllegalArgumentException (including
         * NumberFormatException) from either one is handled alike. A non-null ifMissing is stored
         * first. Otherwise hideException skips the key silently; failing that, the error is
         * rethrown when there is no handler, or else passed to onException and the key stays
         * absent.
         */
        private void parseParameter(String key, String ifMissing, UnaryOperator<String> transformer, Boolean hideException) {
            try {
                parameters.put(key, transformer != null ? valueGetter.andThen(transformer).apply(key) : valueGetter.apply(key));
            } catch (IllegalArgumentException e) {
                if (ifMissing != null) {
                    parameters.put(key, ifMissing);
                } else {
                    if (hideException) {
                        return;
                    }
                    if (onException == null) {
                        throw e;
                    }
                    onException.accept(e);
                }
            }
        }

        public void parseParameter(String key, String ifMissing, UnaryOperator<String> transformer) {
            parseParameter(key, ifMissing, transformer, false);
        }
        public void parseParameter(String key) {
            parseParameter(key, null, null);
        }
        public void parseParameter(String key, String ifMissing) {
            parseParameter(key, ifMissing, null);
        }
        public void parseParameter(String key, UnaryOperator<String> transformer) {
            parseParameter(key, null, transformer);
        }
        /**
         * For optional keys, a failure leaves the key out with no error and no handler call.
         */
        public void maybeParseParameter(String key) {
            parseParameter(key, null, null, true);
        }
        public void maybeParseParameter(String key, UnaryOperator<String> transformer) {
            parseParameter(key, null, transformer, true);
        }
    }
}
