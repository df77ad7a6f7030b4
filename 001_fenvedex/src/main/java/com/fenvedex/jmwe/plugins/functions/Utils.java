/*
 * Resolves a workflow transition for an issue by name or by numeric id, formats Jira validation
 * errors, and escapes template markers in stored text. Both transition lookups read the issue's
 * workflow and the step for its current status. They then search the step's own actions, the
 * step's common actions and the workflow's global actions in that order, and return the first
 * match or null. The two printAnyErrors overloads build the same report, one into a logger and one
 * as a string. encodeTemplate and decodeTemplate undo each other and are used around storing and
 * showing template text.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class Utils {

    /**
     * Asks Jira's workflow manager for the workflow the issue is on; both transition lookups start
     * here.
     */
    private static JiraWorkflow getWorkflow(Issue issue)    {
        WorkflowManager wm = ComponentAccessor.getWorkflowManager();
        return wm.getWorkflow(issue);
    }

    /**
     * Matching is exact and case-sensitive on the transition name. When several actions share a
     * name, the step's own actions win over common actions, which win over global ones.
     */
    public static ActionDescriptor transitionFromName(final Issue issue, String name) {

        // Split example: "Resolve@@Support" gives ["Resolve", "Support"], while plain "Resolve"
        // gives one element, so index 1 is only read when the length exceeds 1.
        String[] transitionAndWorkflow = name.split("@@");  //either transition or transition@@workflow.  Need to check and make sure workflow matches if @@workflow present
        JiraWorkflow workflow = getWorkflow(issue);

        // A workflow suffix that differs from the issue's workflow name rejects the lookup
        // outright, with no search; anything after a second @@ is ignored.
        if (transitionAndWorkflow.length>1 && !workflow.getName().equals(transitionAndWorkflow[1]))   {
            return null;
        }

        final StepDescriptor linkedStep = workflow.getLinkedStep(issue.getStatusObject());
        Collection<ActionDescriptor> actions = linkedStep.getActions();
        for (ActionDescriptor ad: actions)  {
            if (ad.getName().equals(transitionAndWorkflow[0]))    {
                return ad;
            }
        }

        // The step only lists the ids of its common actions, so each id is resolved through the
        // workflow descriptor's map before its name is compared.
        final List<Integer> actionsIds = linkedStep.getCommonActions();
        WorkflowDescriptor workflowDescriptor = workflow.getDescriptor();
        Map commonActions = workflowDescriptor.getCommonActions();

        //now we need to grab the relevant ids
        ActionDescriptor theOne;
        for (Integer id: actionsIds)  {
            theOne = (ActionDescriptor) commonActions.get(id);
            if (theOne.getName().equals(transitionAndWorkflow[0])) {
                return theOne;
            }
        }

        // Global actions come from the workflow descriptor rather than the step and are the last
        // fallback.
        actions = workflowDescriptor.getGlobalActions();
        for (ActionDescriptor ad: actions)  {
            if (ad.getName().equals(transitionAndWorkflow[0]))    {
                return ad;
            }
        }

        return null;
    }

    /**
     * Uses the same search order as transitionFromName but compares numeric action ids instead of
     * names.
     */
    public static ActionDescriptor transitionFromId(final Issue issue, String idStr) throws NumberFormatException {
        String[] transitionAndWorkflow = idStr.split("@@");  //either transition or transition@@workflow.  Need to check and make sure workflow matches if @@workflow present
        // Parsing happens before the workflow check, so "abc@@Other" throws NumberFormatException
        // even when the workflow would not match; "31@@Support" yields id 31.
        int id = Integer.parseInt(transitionAndWorkflow[0]);
        JiraWorkflow workflow = getWorkflow(issue);

        if (transitionAndWorkflow.length>1 && !workflow.getName().equals(transitionAndWorkflow[1]))   {
            return null;
        }

        final StepDescriptor linkedStep = workflow.getLinkedStep(issue.getStatusObject());
        Collection<ActionDescriptor> actions = linkedStep.getActions();
        for (ActionDescriptor ad: actions)  {
            if (ad.getId() == id)    {
                return ad;
            }
        }

        final List<Integer> actionsIds = linkedStep.getCommonActions();
        WorkflowDescriptor workflowDescriptor = workflow.getDescriptor();
        Map commonActions = workflowDescriptor.getCommonActions();

        // Now we need to grab the relevant ids
        ActionDescriptor theOne;
        // The id must appear in this step's list before the common action map is read, so only
        // common actions attached to this step are returned; unboxing makes == a numeric
        // comparison.
        for (Integer actionsId: actionsIds){
            if ( actionsId == id)    {
                theOne = (ActionDescriptor) commonActions.get(id);
                return theOne;
            }
        }

        actions = workflowDescriptor.getGlobalActions();
        for (ActionDescriptor ad: actions)  {
            if (ad.getId() == id)    {
                return ad;
            }
        }

        return null;
    }

    /**
     * Does nothing when the collection has no errors. Otherwise it logs a header naming the issue
     * key, then one warning per general message and one per field error.
     */
    public static void printAnyErrors(final Issue issue, ErrorCollection errorCollection, Logger logger)    {
        if ( errorCollection.hasAnyErrors() )
        {
            logger.warn("Field validation error transitioning issue " + issue.getKey() + ":");

            Iterator iter = errorCollection.getErrorMessages().iterator();
            while ( iter.hasNext() )
            {
                String errMsg = (String)iter.next();
                logger.warn("\t" + errMsg);
            }

            // Field errors are a map from field name to message and are logged as "Field name:
            // message" after all the general messages.
            iter = errorCollection.getErrors().keySet().iterator();
            while ( iter.hasNext() )
            {
                String fieldName = (String)iter.next();
                logger.warn("\tField " + fieldName + ": " + (String)errorCollection.getErrors().get(fieldName));
            }
        }
    }

    /**
     * Builds the same lines as the logger overload, each ended by a newline, and returns an empty
     * string when there are no errors.
     */
    public static String printAnyErrors(final Issue issue, ErrorCollection errorCollection)    {
        StringBuilder sb = new StringBuilder();
        if ( errorCollection.hasAnyErrors() )
        {
            sb.append("Field validation error transitioning issue " + issue.getKey() + ":\n");
            Iterator iter = errorCollection.getErrorMessages().iterator();
            while ( iter.hasNext() )
            {
                String errMsg = (String)iter.next();
                sb.append("\t" + errMsg + "\n");
            }

            iter = errorCollection.getErrors().keySet().iterator();
            while ( iter.hasNext() )
            {
                String fieldName = (String)iter.next();
                sb.append("\tField " + fieldName + ": " + (String)errorCollection.getErrors().get(fieldName) + "\n");
            }
        }
        return sb.toString();
    }

    /**
     * Null passes through unchanged. Example: "Hi ${name}" becomes "Hi $", U+2063, "{name}", so
     * the stored text holds no contiguous ${.
     */
    public static String encodeTemplate(String s) {
        if (s==null)
            return null;

        // In a replaceAll replacement a bare $ marks a group reference, so it is written as
        // backslash-dollar to emit a literal dollar sign.
        return s.replaceAll("\\$\\{", "\\$\u2063{");
    }

    /**
     * Removes the U+2063 placed between $ and { by encodeTemplate, turning such text back into
     * "${name}". Text without that sequence is returned unchanged, and null stays null.
     */
    public static String decodeTemplate(String s) {
        if (s==null)
            return null;

        return s.replaceAll("\\$\u2063\\{", "\\${");
    }

}
