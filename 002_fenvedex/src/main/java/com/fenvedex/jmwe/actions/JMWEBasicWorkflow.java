/*
 * Extends OSWorkflow's BasicWorkflow so Jira post-functions, conditions and validators can run
 * against an issue with an in-memory workflow entry rather than a stored one.
 * executePostFunctionsWithTxn is the main path. It orders an action's post-functions and puts them
 * into result and workflow descriptors built by JMWEWorkflowDescriptorUtil. It then fills the
 * transient map through populateTransientMap, runs each function through the reflective
 * executePostFunction, and ends with change history, a commit and a reindex. getConfiguration
 * lazily sets up and stores the engine configuration that populateTransientMap exposes.
 */
package com.fenvedex.jmwe.actions;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.transaction.Transaction;
import com.atlassian.jira.transaction.Txn;
import com.atlassian.jira.user.ApplicationUser;
import com.fenvedex.jmwe.actions.models.ActionModel;
import com.fenvedex.jmwe.actions.models.PostFunctionModel;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.basic.BasicWorkflow;
import com.opensymphony.workflow.config.Configuration;
import com.opensymphony.workflow.config.DefaultConfiguration;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.spi.SimpleWorkflowEntry;
import com.opensymphony.workflow.spi.WorkflowStore;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMWEBasicWorkflow extends BasicWorkflow implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(JMWEBasicWorkflow.class);

    /**
     * callerUserKey goes to BasicWorkflow's constructor, which builds the context that
     * populateTransientMap later stores under "context".
     */
    public JMWEBasicWorkflow(String callerUserKey) {
        super(callerUserKey);
    }

    /**
     * Just expose the basic workflow executeFunction (=> post-function) method to the public API
     * @param function
     * @param transientVars
     * @param ps
     * @throws WorkflowException
     */
    public void executePostFunction(FunctionDescriptor function, Map transientVars, PropertySet ps)
            throws WorkflowException {
        try { // OSWorkflow 2.7.0 keeps executeFunction private
            // Looked up on AbstractWorkflow, the declaring class, because getDeclaredMethod does
            // not search superclasses.
            java.lang.reflect.Method execute = com.opensymphony.workflow.AbstractWorkflow.class.getDeclaredMethod("executeFunction", FunctionDescriptor.class, Map.class, PropertySet.class);
            execute.setAccessible(true);
            execute.invoke(this, function, transientVars, ps);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // A WorkflowException thrown by the function is rethrown unchanged so callers keep its
            // type and message; any other cause, runtime exceptions included, is wrapped in a new
            // WorkflowException.
            throw e.getCause() instanceof WorkflowException ? (WorkflowException) e.getCause() : new WorkflowException(e.getCause());
        } catch (ReflectiveOperationException e) {
            // Lookup or access failures, such as the method not existing, also surface as
            // WorkflowException.
            throw new WorkflowException(e);
        }
    }

    /** Creates "class" modules with their constructor arguments, as Jira's workflow engine does. */
    @Override
    protected Object loadObject(String clazz) {
        try {
            return com.atlassian.jira.util.JiraUtils.loadComponent(clazz, getClass());
        } catch (ClassNotFoundException e) {
            // An unknown class name yields null instead of an exception, leaving the caller to
            // handle the missing object.
            return null;
        }
    }

    /**
     * Just expose the basic workflow passesCondition method to the public API
     * @param descriptor
     * @param transientVars
     * @param ps
     * @throws WorkflowException
     */
    public boolean doPassesCondition(ConditionDescriptor descriptor, Map transientVars, PropertySet ps)
            throws WorkflowException{
        // -1 fills the current-step-id argument, since no stored workflow step is involved.
        return passesCondition(descriptor, transientVars, ps, -1);
    }

    /**
     * Returns field errors as the key and generic errors as the value; both are empty when every
     * validator passes or the list is empty.
     */
    public Map.Entry<Map<String,String>, List<String>> doValidate(List<ValidatorDescriptor> validatorDescriptors, Map transientVars, PropertySet ps)
            throws WorkflowException {
        SimpleWorkflowEntry mockWorkflow = new SimpleWorkflowEntry(0,"mockWorkflowName",0);
        Map<String, String> errors = new HashMap<>();
        List<String> genericErrors  = new ArrayList<>();

        // Any WorkflowException other than InvalidInputException is not caught and ends the loop,
        // discarding the errors gathered so far.
        for(ValidatorDescriptor x : validatorDescriptors){
            try {
                // Passing one validator per call means an InvalidInputException from one validator
                // does not stop the others from running.
                verifyInputs(mockWorkflow, Collections.singletonList(x),transientVars, ps);
            }catch (InvalidInputException e){
                // putAll lets a later validator reporting the same field overwrite the earlier
                // message, while generic errors are all kept in validator order.
                errors.putAll(e.getErrors());
                genericErrors.addAll(e.getGenericErrors());
            }
            }

        return new AbstractMap.SimpleEntry<>(errors, genericErrors);
    }


    /**
     * Writes the keys post-functions and conditions read, overwriting existing values under those
     * keys; issue, its project and currentUser must be non-null because all three are
     * dereferenced.
     */
    public void populateTransientMap(Map transientVars, MutableIssue issue, ApplicationUser currentUser, WorkflowDescriptor workflowDescriptor){
        SimpleWorkflowEntry entry = new SimpleWorkflowEntry(0,"mockWorkflowName",0);

        Configuration config = getConfiguration();
        // store stays null if the configuration cannot supply one, so post-functions may see a
        // null "store".
        WorkflowStore store = null;

        try {
            store = config.getWorkflowStore();
        } catch (StoreException ex) {
            log.debug("Could not load workflow store, defaulting to null");
        }
        transientVars.put("issue", issue);
        transientVars.put("proj", issue.getProjectObject());
        // The project is stored under both "proj" and "project" so code reading either key finds
        // it.
        transientVars.put("project", issue.getProjectObject());
        transientVars.put("pkey", issue.getProjectObject().getKey());
        transientVars.put("userKey",   currentUser.getKey() );
        transientVars.put("context", super.context);
        transientVars.put("entry", entry);
        transientVars.put("store", store);
        transientVars.put("configuration", config);
        transientVars.put("descriptor", workflowDescriptor);

        // actionId is 1 when the descriptor has any initial action and 0 otherwise.
        if (workflowDescriptor.getInitialActions().isEmpty()){
            transientVars.put("actionId", new Integer(0));
        }else{
            transientVars.put("actionId", new Integer(1));
        }

        // Collections.EMPTY_LIST is the shared immutable empty list, so "currentSteps" can only be
        // read.
        transientVars.put("currentSteps", Collections.EMPTY_LIST);
        // The same issue reference is stored, not a snapshot, so changes made through "issue" are
        // visible here too.
        transientVars.put("originalissueobject", issue);

    }

    /**
     * Falls back to DefaultConfiguration.INSTANCE when none is set, loads it if uninitialized, and
     * stores it with setConfiguration so later calls reuse it; a FactoryException is only logged,
     * so the result may still be uninitialized.
     */
    public Configuration getConfiguration() {
        Object currentConfiguration =
                (super.getConfiguration() != null) ? (super.getConfiguration()) : (DefaultConfiguration.INSTANCE);

        if (!((Configuration) currentConfiguration).isInitialized()) {
            try {
                ((Configuration) currentConfiguration).load(null);

            } catch (FactoryException ex) {

                log.debug("Loading default workflow configuration");
            }
        }
        super.setConfiguration((Configuration)currentConfiguration);
        return (Configuration) currentConfiguration;
    }

    /**
     * Runs an action's post-functions inside one Jira transaction while index updates are held.
     * With stopAtErrors, the first failure commits the work done so far and is rethrown; otherwise
     * failures are logged and the remaining functions still run.
     */
    public void executePostFunctionsWithTxn(PropertySet ps, MutableIssue currentIssue, ApplicationUser currentUser, ActionModel action, Map transientVars, IssueIndexManager issueIndexManager, boolean isIssueCreatedEvent) throws WorkflowException {
        // hold() defers indexing until release() in the finally block, where the issue is
        // reindexed once.
        issueIndexManager.hold();
        Transaction txn = Txn.begin();
        boolean completed = false;
        try{
            // Ascending by getOrder, so orders 3, 1, 2 run as 1, 2, 3; equal orders keep their
            // list order because sorting an ordered stream is stable.
            List<PostFunctionModel> postFunctionListByOrder = action.getPostFunctions().stream().sorted(Comparator.comparingInt(PostFunctionModel::getOrder)).collect(Collectors.toList());
            List<FunctionDescriptor> functionDescriptors = postFunctionListByOrder.stream().map(postFunction -> JMWEWorkflowDescriptorUtil.getFunctionDescriptorFromConfig(postFunction.getConfiguration())).collect(Collectors.toList());
            ResultDescriptor resultDescriptor = JMWEWorkflowDescriptorUtil.getMockResultDescriptor();
            // Adding them to the result descriptor puts them into the workflow descriptor built
            // next, which populateTransientMap stores under "descriptor".
            resultDescriptor.getPostFunctions().addAll(functionDescriptors);
            WorkflowDescriptor workflowDescriptor = JMWEWorkflowDescriptorUtil.getMockWorkflowDescriptor(resultDescriptor, isIssueCreatedEvent);
            populateTransientMap(transientVars, currentIssue, currentUser, workflowDescriptor);
            // Set after populateTransientMap so post-functions can reach the running transaction
            // and the ActionModel.
            transientVars.put("transaction",txn);
            transientVars.put("currentAction",action);

            for (FunctionDescriptor functionDescriptor : functionDescriptors) {
                try {
                    executePostFunction(functionDescriptor, transientVars, ps);
                } catch (Exception e){
                    if (action.isStopAtErrors()){
                        // Committed rather than rolled back, so changes from earlier functions
                        // persist even though the error propagates.
                        txn.commit();
                        throw e;
                    }
                    e.printStackTrace();
                    // indexOf + 1 gives a 1-based position, e.g. 2 for the second function run.
                    log.error("Error '{}' occurred while running an action - Id: {}, current issue: {}, current post-function/index: {}/{}",
                            e.getMessage(), action.getId(), currentIssue.getKey(), functionDescriptor.getName(),
                            functionDescriptors.indexOf(functionDescriptor) + 1);
                }
            }

            //There is something to sync
            if ((transientVars.get("changeItems") != null && !((List<?>)transientVars.get("changeItems")).isEmpty()) ||
                    (currentIssue.getModifiedFields() != null && !currentIssue.getModifiedFields().isEmpty())){

                // Runs only when post-functions left "changeItems" or the issue has modified
                // fields; it is outside the per-function catch, so a failure here propagates
                // whatever stopAtErrors says.
                FunctionDescriptor genericHistoryFunctionDescriptor = JMWEWorkflowDescriptorUtil.createFunctionDescriptor(new HashMap<>(), JMWEWorkflowDescriptorUtil.getFunctionModuleDescriptor("com.atlassian.jira.plugin.system.workflow:generatechangehistory-function"));
                executePostFunction(genericHistoryFunctionDescriptor,transientVars,ps);
            }
            txn.commit();
            // Tells the finally block whether a reindex failure should be thrown or only logged.
            completed = true;
        } finally {
            try {
                try {
                    // Reindexing runs even after a failure, and release() is in an inner finally
                    // so the hold is lifted even if reindexing throws.
                    issueIndexManager.reIndex(currentIssue);
                } finally {
                    issueIndexManager.release();
                }
            } catch (IndexException e) {
                // Thrown only after a successful commit; otherwise it is logged so an exception
                // already leaving the try block is not replaced.
                if (completed) {
                    throw new com.atlassian.jira.workflow.WorkflowException(e.getMessage(), e);
                }
                log.error("Error '{}' occurred while reindexing issue {}", e.getMessage(), currentIssue.getKey(), e);
            } finally {
                // Rolls back only when no commit happened, e.g. when change-history generation
                // failed before the commit.
                txn.finallyRollbackIfNotCommitted();
            }
        }
    }
}
