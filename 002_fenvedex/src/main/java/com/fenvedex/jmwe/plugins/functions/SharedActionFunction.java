/*
 * Runs a stored shared action, which is an ordered list of post-functions, against each issue
 * related to the transitioning issue. executeFunction looks the action up by id and refuses to
 * re-enter it for the same issue key. It then turns the post-functions into workflow descriptors
 * once and streams the related issues, handing each one to processIssue. processIssue checks a
 * conditional script, sets up the change-item list and the parent change holder in the transient
 * variables, and runs every descriptor. Finally it either saves the target issue itself or merges
 * the changes into the caller's holder. The current issue shares the caller's transientVars and
 * holder, while each other issue works on a copied map and has no holder.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.IssueRelationType;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.actions.JMWEBasicWorkflow;
import com.fenvedex.jmwe.actions.JMWEExecutionStack;
import com.fenvedex.jmwe.actions.JMWEWorkflowDescriptorUtil;
import com.fenvedex.jmwe.actions.models.ActionType;
import com.fenvedex.jmwe.actions.models.PostFunctionModel;
import com.fenvedex.jmwe.actions.services.ActionManager;
import com.fenvedex.jmwe.actions.services.PostFunctionService;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.models.ExecutionLocation;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.jmwe.sharedextensions.models.SharedActionModel;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("rawtypes")
public class SharedActionFunction extends AbstractPreserveChangesPostFunction {

  private final PostFunctionService postFunctionService;
  private final ActionManager actionManager;

  private Logger log = LoggerFactory.getLogger(SharedActionFunction.class);
  private final IssueLinkTypeManager issueLinkTypeManager;
  private final IssueLinkManager issueLinkManager;
  private final SearchService searchService;

  protected SharedActionFunction(PluginLicenseManager licenseManager,
                                 IssueUpdater issueUpdater,
                                 IssueManager issueManager,
                                 BuildUtilsInfo buildUtilsInfo,
                                 IssueIndexManager indexManager,
                                 WorkflowUtils workflowUtils,
                                 PreferencesService preferencesService,
                                 ScriptManager scriptManager,
                                 LogManagerFactory logManagerFactory,
                                 PostFunctionService postFunctionService,
                                 ActionManager actionManager,
                                 IssueLinkTypeManager issueLinkTypeManager,
                                 IssueLinkManager issueLinkManager,
                                 SearchService searchService,
                                 ExecutionLogsService executionLogsService) {
    super(licenseManager,
            issueUpdater,
            issueManager,
            buildUtilsInfo,
            indexManager,
            workflowUtils,
            executionLogsService,
            preferencesService,
            scriptManager,
            logManagerFactory);
    this.postFunctionService = postFunctionService;
    this.actionManager = actionManager;
    this.issueLinkTypeManager = issueLinkTypeManager;
    this.issueLinkManager = issueLinkManager;
    this.searchService = searchService;
  }

  @Override
  protected void executeFunction(Map transientVars,
                                 Map args,
                                 PropertySet ps,
                                 MyIssueChangeHolder holder) throws Exception {
    MutableIssue issue = this.getIssue(transientVars);
    // The "shared-action-id" argument is required, and a blank or missing id fails before any
    // lookup or execution.
    final String actionId = (String) args.get("shared-action-id");
    if (StringUtils.isBlank(actionId)) {
      throw new IllegalArgumentException("Error while executing function : Shared action id is null");
    }
    // The cached action is cast to SharedActionModel, and a null result means no shared action has
    // that id.
    final SharedActionModel sharedAction = (SharedActionModel) actionManager.getActionFromCache(actionId, ActionType.SHARED);
    if (sharedAction == null) {
      throw new IllegalArgumentException("Error while executing function : Shared action with id [" + actionId + "] not found");
    }
    // If this shared action is already on the execution stack for the same issue key, its
    // post-functions have led back to itself, so the run is logged and dropped instead of
    // recursing.
    if (JMWEExecutionStack.isActionRunning(sharedAction, issue.getKey())) {
      log.error("You seem to have created an infinite loop in shared action '{}' on issue '{}'", sharedAction.getName(), issue.getKey());
      return;
    }
    // The start is recorded before the try, and the matching recordActionStop in the outer finally
    // pops it on every exit, including a RuntimeException thrown from the loop.
    JMWEExecutionStack.recordActionStart(sharedAction, issue.getKey());
    try {

    // Post-functions run in ascending getOrder. Equal orders keep their list order because sorting
    // an ordered stream is stable.
    List<PostFunctionModel> postFunctionListByOrder = sharedAction.getPostFunctions().stream().sorted(Comparator.comparingInt(PostFunctionModel::getOrder)).collect(Collectors.toList());
    // Descriptors are built once and reused for every target issue, and processIssue adds an
    // argument to them on each run.
    List<FunctionDescriptor> functionDescriptors = postFunctionListByOrder.stream().map(postFunction -> JMWEWorkflowDescriptorUtil.getFunctionDescriptorFromConfig(postFunction.getConfiguration())).collect(Collectors.toList());

    ResultDescriptor resultDescriptor = JMWEWorkflowDescriptorUtil.getMockResultDescriptor();
    resultDescriptor.getPostFunctions().addAll(functionDescriptors);

    // The link type to follow comes from the "selectedLinkType" argument, which is passed through
    // Utils.decodeTemplate before use.
    IssueRelationType issueRelationType = new IssueRelationType(Utils.decodeTemplate((String) args.get("selectedLinkType")), issueLinkTypeManager);
    // Each issue yielded by the related-issue lookup is processed in turn. The lookup receives the
    // current issue, the original issue, the workflow context text and the caller user.
    com.fenvedex.groovy.LinkUtil.relatedIssuesStream(issueLinkManager, issueManager, getIssue(transientVars), issueRelationType, true, true, transientVars, new WorkflowContext(transientVars, args, ps).toString(), getOriginalIssue(transientVars), scriptManager, searchService, 1000, getCallerUser(transientVars, args))
            .forEach(targetIssue -> {
              // "currentAction" exposes the shared action to the nested post-functions for this
              // iteration only. The finally removes it, including when an iteration fails.
              transientVars.put("currentAction", sharedAction);

              // Log entries written during this iteration are tagged with the target issue key
              // until the finally pops the context.
              logManager.pushLocationContext(new ExecutionLocation.Iteration(targetIssue.getKey()));

              try {
                // A target that is not already mutable is reloaded by id so that its
                // post-functions can change it.
                MutableIssue mutableIssue = targetIssue instanceof MutableIssue ? (MutableIssue) targetIssue : issueManager.getIssueObject(targetIssue.getId());
                // Only the current issue gets the caller's own transientVars and holder. Other
                // issues get a copied map and a null holder, so processIssue saves them on its
                // own.
                Map targetIssueTransVars = targetIssue.equals(issue) ? transientVars : getTargetIssueTransVars(transientVars, mutableIssue);
                processIssue(mutableIssue, sharedAction, targetIssueTransVars, args, ps, targetIssue.equals(issue) ? holder : null, functionDescriptors);
              } catch (Exception e) {
                // Because && binds tighter than ||, this rethrows when args asks for
                // "throwExceptions" or when the caller's preference says to throw. The
                // RuntimeException escapes forEach, so the remaining target issues are not
                // processed.
                if (args != null && "true".equals(args.get("throwExceptions")) || preferencesService.shouldThrowException(getCallerUser(transientVars,args))) {
                  transientVars.remove("currentAction");
                  throw new RuntimeException("Shared action post-function failed: check the individual post-function logs");
                }

                // In the non-throwing case, a failure only logs a warning and the loop moves on to
                // the next target issue.
                logManager.warn("Shared action post-function failed: check the individual post-function logs");
              } finally {
                logManager.popLocationContext();
                transientVars.remove("currentAction");
              }

            });

    } finally {
      JMWEExecutionStack.recordActionStop();
    }
  }

  private void processIssue(MutableIssue targetIssue, SharedActionModel sharedAction, Map transientVars, Map args, PropertySet ps, MyIssueChangeHolder holder, List<FunctionDescriptor> functionDescriptors) throws Exception {
    // The condition script can refer to the target as linkedIssue or relatedIssue. If it returns
    // false, the issue is skipped with no changes.
    if (!checkConditionalExecution(transientVars, args, ps, x -> x
            .addIssueVariable("linkedIssue", targetIssue)
            .addIssueVariable("relatedIssue", targetIssue)
            .evalAsBoolean())) {
      return;
    }
    ApplicationUser currentUser = getCallerUser(transientVars, args);
    // hasHolder records whether an enclosing run already installed the parent holder, so this call
    // removes only a holder it installed itself.
    boolean hasHolder = transientVars.containsKey("jmwe_parent_change_holder");

    if (holder == null) {
      // With no holder, a fresh list collects the change items the post-functions produce for this
      // target alone.
      transientVars.put("changeItems", new ArrayList());
    }

    if (!hasHolder && holder != null) {
      transientVars.put("jmwe_parent_change_holder", holder);
    }

    // Only a run without the ContainParentSharedAction argument hands the pending change items to
    // the holder and starts a new list. A nested run keeps appending to the list of the enclosing
    // run.
    if(!args.containsKey("ContainParentSharedAction")) {
      if (holder != null) {
        holder.setPreviousChangeItems((List<ChangeItemBean>)transientVars.get("changeItems"));
        transientVars.put("changeItems", new ArrayList());
      }
    }

    JMWEBasicWorkflow basicWorkflow = new JMWEBasicWorkflow("caller");
    for(FunctionDescriptor functionDescriptor : functionDescriptors) {
      // Each descriptor is marked with this action's id before it runs, so a nested run that
      // receives these args finds ContainParentSharedAction set.
      functionDescriptor.getArgs().put("ContainParentSharedAction", sharedAction.getId());
      basicWorkflow.executePostFunction(functionDescriptor, transientVars, ps);
    }

    // The parent holder is removed only by the call that put it there.
    if (!hasHolder && holder != null) {
      transientVars.remove("jmwe_parent_change_holder");
    }

    // A non-current target is saved directly with its collected change items, and history is
    // recorded only when that list is not empty.
    if (holder == null) {
      List<ChangeItemBean> changeItemBeans = (List<ChangeItemBean>) transientVars.get("changeItems");
      updateIssue(targetIssue, changeItemBeans, currentUser, true, true);
      if (!changeItemBeans.isEmpty()) {
        recordChangesForIssue(currentUser, targetIssue, changeItemBeans);
      }
    } else if (shouldUpdateIssueAndGenerateHistory(targetIssue, transientVars, args)) {
      holder.addChangeItems((List<ChangeItemBean>) transientVars.get("changeItems"));
      updateIssue(targetIssue, null, getCallerUser(transientVars, args), false, true);
      recordChangesForIssue(getCallerUser(transientVars, args), targetIssue, holder.getChangeItems());
    }
  }

  /**
   * The copy is shallow, so apart from the replaced entries every value is the same object the
   * caller's map holds.
   */
  private Map getTargetIssueTransVars(Map transientVars, MutableIssue targetIssue) {
    Map targetIssueTransVars = new HashMap();
    targetIssueTransVars.putAll(transientVars);
    targetIssueTransVars.put("issue", targetIssue);//Target issue takes the place of the current issue
    // "originalissueobject" also points at the target, so post-functions comparing against the
    // original issue see the target and not the transitioning issue.
    targetIssueTransVars.put("originalissueobject", targetIssue);
    targetIssueTransVars.put("proj", targetIssue.getProjectObject());
    targetIssueTransVars.put("project", targetIssue.getProjectObject());
    targetIssueTransVars.put("pkey", targetIssue.getProjectObject().getKey());
    return targetIssueTransVars;
  }

}
