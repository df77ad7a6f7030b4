/*
 * Persists shared actions, named lists of post-functions, through Active Objects as published
 * SharedActionTO rows and editable DraftSharedActionTO rows, with post-function child rows written
 * through PostFunctionService. Edits go into a draft via upsert, and promoteDraft copies the draft
 * into the published row with the same id before deleting the draft. Usage is computed on demand
 * by scanning every workflow transition and the stored post-functions for a reference to the
 * action's id, and any usage blocks deletion. Changes to published actions are reported to
 * ActionManagerImpl, looked up from the Spring context at each call.
 */
package com.fenvedex.jmwe.sharedextensions.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.fenvedex.jmwe.actions.JMWEWorkflowDescriptorUtil;
import com.fenvedex.jmwe.actions.models.ActionType;
import com.fenvedex.jmwe.actions.models.PostFunctionModel;
import com.fenvedex.jmwe.actions.services.ActionManager;
import com.fenvedex.jmwe.actions.services.ActionManagerImpl;
import com.fenvedex.jmwe.actions.services.PostFunctionService;
import com.fenvedex.jmwe.actions.storage.ActionTO;
import com.fenvedex.jmwe.actions.storage.DraftPostFunctionTO;
import com.fenvedex.jmwe.actions.storage.PostFunctionTO;
import com.fenvedex.jmwe.logging.ExecutionLogUtils;
import com.fenvedex.jmwe.sharedextensions.models.SharedActionModel;
import com.fenvedex.jmwe.sharedextensions.models.SharedExtensionUsage;
import com.fenvedex.jmwe.sharedextensions.storage.DraftSharedActionTO;
import com.fenvedex.jmwe.sharedextensions.storage.SharedActionTO;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;

@Transactional
public class SharedActionStorageServiceImpl implements SharedActionStorageService {

    private final ActiveObjects ao;

    private final PostFunctionService postFunctionService;

    private final WorkflowManager workflowManager;

    private final ApplicationContext applicationContext;

    public SharedActionStorageServiceImpl(
        ActiveObjects ao,
        PostFunctionService postFunctionService,
        WorkflowManager workflowManager,
        ApplicationContext applicationContext
    ) {
        this.ao = ao;
        this.postFunctionService = postFunctionService;
        this.workflowManager = workflowManager;
        this.applicationContext = applicationContext;
    }

    /**
     * Looks only at the first row with that name and is true when it belongs to a different id:
     * with the name held by "a", id "b" gives true and id "a" gives false.
     */
    private boolean actionWithSameNameExists(String id, String name) {
        final SharedActionTO[] actionsWithSameName = ao.find(SharedActionTO.class, "NAME = ?", name);
        return actionsWithSameName.length > 0 && !actionsWithSameName[0].getID().equals(id);
    }

    @Override
    public SharedActionModel getById(String id) {
        return getById(id, true);
    }

    @Override
    public SharedActionModel getById(String id, boolean withUsages) {
        return findById(id, withUsages).orElseThrow(() -> new NoSuchElementException("Shared action " + id + " does not exist"));
    }

    @Override
    public Optional<SharedActionModel> findById(String id) {
        return findById(id, true);
    }

    /**
     * Blank ids are rejected before storage is touched; usages are computed only when asked for,
     * because getUsages walks every workflow, and false is passed for the flag listAll uses to
     * skip post-functions.
     */
    @Override
    public Optional<SharedActionModel> findById(String id, boolean withUsages) {
        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException("id cannot be blank or null");
        }
        final Optional<SharedActionTO> optionalAction = Optional.ofNullable(ao.get(SharedActionTO.class, id));
        return optionalAction.map(action -> SharedActionModel.from(action, withUsages ? getUsages(id) : Collections.emptyMap(), false));
    }

    @Override
    public SharedActionModel getDraftById(String id) {
        return findDraftById(id).orElseThrow(() -> new NoSuchElementException("Shared action " + id + " does not exist"));

    }

    /**
     * Unlike the published lookup, usages are always computed, keyed by the draft id.
     */
    @Override
    public Optional<SharedActionModel> findDraftById(String id) {
        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException("id cannot be blank or null");
        }
        final Optional<DraftSharedActionTO> optionalAction = Optional.ofNullable(ao.get(DraftSharedActionTO.class, id));
        return optionalAction.map(action -> SharedActionModel.from(action, getUsages(id)));
    }

    /**
     * Saves a model either as a draft or as a published action; in both paths the model's
     * post-function list replaces the stored one wholesale and the row is reloaded before the
     * returned model is built.
     */
    @Override
    public SharedActionModel upsert(SharedActionModel model) {
        if (model.isDraft()) {
            DraftSharedActionTO draft = null;
            if (model.getId() != null) {
                draft = ao.get(DraftSharedActionTO.class, model.getId());
            } else {
                // With no id, an existing draft under the model's draft id is reused; otherwise a
                // new draft is created under that draft id, or a random UUID when none is given.
                // So addFromWorkflowExtension, which passes the published id as draft id, gets a
                // draft keyed by that same id.
                if (model.getDraftId() != null) {
                    draft = ao.get(DraftSharedActionTO.class, model.getDraftId());
                }
                if (draft == null) {
                    String newId = Optional.ofNullable(model.getDraftId()).orElse(UUID.randomUUID().toString());
                    draft = ao.create(DraftSharedActionTO.class, new DBParam("ID", newId));
                }
            }
            draft.setName(model.getName());
            draft.setDescription(model.getDescription());
            draft.save();
            // Old draft post-functions are removed first so the model's list becomes the full set;
            // without this the previous rows would remain beside the newly written ones.
            postFunctionService.deleteDraftPostFunctions(Arrays.asList(draft.getDraftPostFunctions()));
            for (PostFunctionModel postFunction : model.getPostFunctions()) {
                postFunctionService.upsert(postFunction, draft, true);
            }
            // Reloaded so the returned model is built from the stored row, including the
            // post-functions written above.
            draft = ao.get(DraftSharedActionTO.class, draft.getID());
            return SharedActionModel.from(draft, getUsages(draft.getID()));
        } else {
            // Validation and the duplicate-name check run before any row is created or changed.
            model.validate();
            checkForDuplicateNames(model.getName(), model.getId());
            boolean isNewAction = true;
            SharedActionTO action;
            if (model.getId() != null) {
                isNewAction = false;
                action = ao.get(SharedActionTO.class, model.getId());
            } else {
                action = ao.create(SharedActionTO.class, new DBParam("ID", UUID.randomUUID().toString()));
            }

            // The self-reference check needs the row id, so for a new action it runs after the
            // UUID row is created; it reads the model's post-functions, not stored ones.
            checkActionForFirstLevelLoop(action.getID(), model);

            action.setName(model.getName());
            action.setDescription(model.getDescription());
            action.save();
            postFunctionService.deletePostFunctions(Arrays.asList(action.getPostFunctions()));
            for (PostFunctionModel postFunction : model.getPostFunctions()) {
                postFunctionService.upsert(postFunction, action, false);
            }
            action = ao.get(SharedActionTO.class, action.getID());
            // ActionManagerImpl is told about the change only after the row and its post-functions
            // are written.
            if (isNewAction) {
                applicationContext.getBean(ActionManagerImpl.class).actionCreated(ActionType.SHARED);
            } else {
                applicationContext.getBean(ActionManagerImpl.class).actionUpdated(action.getID(), ActionType.SHARED);
            }
            return SharedActionModel.from(action, getUsages(action.getID()), false);
        }
    }

    /**
     * Parses each post-function configuration and, for those whose class.name is
     * SharedActionFunction, throws when its shared-action-id equals parentId. Only direct
     * references are checked; a shared action reached through another shared action is not opened.
     */
    private void checkActionForFirstLevelLoop(String parentId, Stream<String> postFunctionsConfiguration) {
        postFunctionsConfiguration
                .map(JMWEWorkflowDescriptorUtil::getFunctionDescriptorFromConfig)
                .map(FunctionDescriptor::getArgs)
                .filter(args -> "com.fenvedex.jmwe.plugins.functions.SharedActionFunction".equals(args.get("class.name")))
                .forEach(args -> {
                    final String id = (String) args.get("shared-action-id");
                    if (parentId.equals(id)) {
                        throw new IllegalArgumentException("A shared action cannot contains itself");
                    }
                });
    }

    private void checkActionForFirstLevelLoop(String parentId, SharedActionModel model) {
        checkActionForFirstLevelLoop(
                parentId,
                model.getPostFunctions().stream().map(PostFunctionModel::getConfiguration)
        );
    }

    /**
     * Reads the post-functions of the draft row with the given id, so that draft must exist.
     */
    private void checkActionForFirstLevelLoop(String parentId, String actionId) {
        final DraftSharedActionTO sharedActionTO = ao.get(DraftSharedActionTO.class, actionId);
        checkActionForFirstLevelLoop(
                parentId,
                Arrays.stream(sharedActionTO.getDraftPostFunctions()).map(DraftPostFunctionTO::getConfiguration)
        );
    }

    /**
     * Like actionWithSameNameExists but throwing, and comparing with Objects.equals so a null id
     * works: for a new action with id null, any existing row with the name causes the error.
     */
    private void checkForDuplicateNames(String name, String id) {
        SharedActionTO[] sameNameActions = ao.find(SharedActionTO.class, Query.select().where("NAME = ?", name));
        if (sameNameActions.length > 0 && !Objects.equals(sameNameActions[0].getID(), id)) {
            throw new IllegalArgumentException("There is already a shared action with the same name");
        }
    }

    /**
     * Fails with NoSuchElementException when the row is missing and IllegalStateException when a
     * workflow transition or stored action still references it; post-function rows are deleted
     * before the action row, then ActionManagerImpl is notified.
     */
    @Override
    public void deleteById(String id) {
        final SharedActionTO sharedActionTO = this.ao.get(SharedActionTO.class, id);
        if (sharedActionTO == null) {
            throw new NoSuchElementException();
        }
        if (!getUsages(id).isEmpty()) {
            throw new IllegalStateException("This shared action is in use");
        }

        Arrays.stream(sharedActionTO.getPostFunctions()).forEach(ao::delete);
        this.ao.delete(sharedActionTO);
        this.ao.delete(sharedActionTO);
        applicationContext.getBean(ActionManagerImpl.class).actionDeleted(id, ActionType.SHARED);
    }

    @Override
    public void deleteDraftById(String id) {
        // The id is split on underscores and the second piece is the draft id, so "x_abc" looks up
        // "abc"; an id without an underscore makes the index throw.
        DraftSharedActionTO draftSharedActionTO = this.ao.get(DraftSharedActionTO.class, id.split("_")[1]);
        if (draftSharedActionTO == null) {
            throw new NoSuchElementException();
        }
        Arrays.stream(draftSharedActionTO.getDraftPostFunctions()).forEach(ao::delete);
        this.ao.delete(draftSharedActionTO);
    }

    @Override
    public List<SharedActionModel> listAll() {
        return listAll(true, false);
    }

    @Override
    public List<SharedActionModel> listAll(boolean withUsages, boolean skipPostFunctions) {
        final List<SharedActionTO> actions = Arrays.asList(ao.find(SharedActionTO.class));
        // Sorted by name ignoring case with null names first, so "beta", null, "Alpha" become
        // null, "Alpha", "beta"; with usages requested, getUsages runs once per action.
        return actions.stream()
                .sorted(Comparator.comparing(
                        ActionTO::getName,
                        Comparator.nullsFirst(Comparator.comparing(String::toLowerCase))
                ))
                .map(x -> SharedActionModel.from(x, withUsages ? getUsages(x.getID()) : Collections.emptyMap(), skipPostFunctions))
                .collect(Collectors.toList());
    }

    /**
     * Copies one post-function from a workflow transition into a new draft shared action with
     * order 0; since both id and draft id are null, upsert creates the draft under a random UUID.
     */
    @Override
    public SharedActionModel createFromWorkflowExtension(String name, String workflowName, boolean isDraft, int transition, int position) {
        FunctionDescriptor fd = getExtensionFromWorkflow(workflowName, isDraft, transition, position);

        return upsert(new SharedActionModel(
                null,
                name,
                null,
                Collections.singletonList(PostFunctionModel.from(fd, 0)),
                true,
                null
        ));
    }

    @Override
    public SharedActionModel addFromWorkflowExtension(String sharedExtensionId, String workflowName, boolean isDraft, int transition, int position) {
        FunctionDescriptor fd = getExtensionFromWorkflow(workflowName, isDraft, transition, position);

        // Loads the published action without usages, appends the transition's post-function with
        // order equal to the current count (three entries give order 3), and saves the result as a
        // draft keyed by the published id, so promoteDraft later overwrites that published row.
        SharedActionModel existing = getById(sharedExtensionId, false);

        List<PostFunctionModel> newList = existing.getPostFunctions();
        newList.add(PostFunctionModel.from(fd, newList.size()));

        SharedActionModel newModel = new SharedActionModel(
                null,
                existing.getName(),
                existing.getDescription(),
                newList,
                true,
                null
        );
        newModel.setDraftId(existing.getId());
        return upsert(newModel);
    }

    /**
     * Chooses the draft or live workflow, finds the transition by id among all actions, and takes
     * a post-function from its unconditional result. position counts from 1, so position 1 is
     * index 0; a missing workflow or transition gives NoSuchElementException, an out-of-range
     * position an index error.
     */
    private FunctionDescriptor getExtensionFromWorkflow(
            String workflowName, boolean isDraft, int transition, int position
    ) {
        final JiraWorkflow workflow;
        if (isDraft) {
            workflow = workflowManager.getDraftWorkflow(workflowName);
        } else {
            workflow = workflowManager.getWorkflow(workflowName);
        }
        if (workflow == null) {
            throw new NoSuchElementException("Workflow " + workflowName + " not found");
        }
        ActionDescriptor actionDescriptor = workflow
                .getAllActions()
                .stream()
                .filter(action -> action.getId() == transition)
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException("Transition " + transition + " not found"));
        return (FunctionDescriptor) actionDescriptor

                .getUnconditionalResult()
                .getPostFunctions()
                .get(position - 1);
    }


    /**
     * Publishes a draft under its own id: the draft must exist, must not reference itself and its
     * name must not be held by another published action. The published row is created when absent,
     * its post-functions are replaced by copies of the draft's, then the draft and its
     * post-functions are deleted.
     */
    @Override
    public void promoteDraft(String draftId) {
        DraftSharedActionTO draft = ao.get(DraftSharedActionTO.class, draftId);
        boolean isNewAction = false;
        if (draft == null) {
            throw new NoSuchElementException();
        }
        checkActionForFirstLevelLoop(draft.getID(), draftId);
        SharedActionTO entity = ao.get(SharedActionTO.class, draftId);
        if (actionWithSameNameExists(draftId, draft.getName())) {
            throw new IllegalArgumentException("A shared action with the same name exists");
        }
        if (entity == null) {
            entity = ao.create(SharedActionTO.class, new DBParam("ID", draftId));
            isNewAction = true;
        }
        entity.setName(draft.getName());
        entity.setDescription(draft.getDescription());
        entity.save();
        postFunctionService.deletePostFunctions(Arrays.asList(entity.getPostFunctions()));
        // Copies are saved before the draft's post-function rows are deleted, because the copies
        // are built from those rows.
        postFunctionService.savePostFunctions(entity, Arrays.stream(draft.getDraftPostFunctions()).map(PostFunctionModel::from).collect(Collectors.toList()));
        postFunctionService.deleteDraftPostFunctions(Arrays.asList(draft.getDraftPostFunctions()));
        ao.delete(draft);

        // isNewAction decides whether the change is reported as a creation or an update.
        if (isNewAction) {
            applicationContext.getBean(ActionManagerImpl.class).actionCreated(ActionType.SHARED);
        } else {
            applicationContext.getBean(ActionManagerImpl.class).actionUpdated(entity.getID(), ActionType.SHARED);
        }
    }

    /**
     * Copies a published action under a new UUID with the name prefixed "Copy of"; no name check
     * runs here, so copying the same action twice gives two rows with the same name.
     */
    @Override
    public void duplicate(String id) {
        SharedActionModel original = getById(id);
        if (original == null) {
            throw new NoSuchElementException("Shared action " + id + " does not exist");
        }

        SharedActionTO newAction = ao.create(SharedActionTO.class, new DBParam("ID", UUID.randomUUID().toString()));
        newAction.setName("Copy of " + original.getName());
        newAction.setDescription(original.getDescription());
        newAction.save();

        // Each copied post-function gets a new extension id in its configuration
        List<PostFunctionModel> newPostFunctionModels = original.getPostFunctions().stream()
                .map(x -> new PostFunctionModel(
                        x.getId(),
                        x.getPluginModuleKey(),
                        ExecutionLogUtils.getConfigurationWithNewExtensionId(x.getConfiguration()),
                        x.getOrder(),
                        x.getActionId()
                ))
                .collect(Collectors.toList());

        postFunctionService.savePostFunctions(newAction, newPostFunctionModels);
    }

    /**
     * Collects where the shared action id is referenced, grouped by location. A location key is
     * added only with its first usage, so an empty map means the action is unused, which
     * deleteById relies on.
     */
    private Map<SharedExtensionUsage.Location, List<SharedExtensionUsage>> getUsages(String id) {
        Map<SharedExtensionUsage.Location, List<SharedExtensionUsage>> usages = new HashMap<>();
        ActionManager actionManager = applicationContext.getBean(ActionManager.class);
        // Each transition of each workflow is checked: post-functions whose class.name is
        // SharedActionFunction and whose shared-action-id equals the id each add a TRANSITION
        // usage with the workflow name, transition id and transition name.
        workflowManager.getWorkflows().forEach(jiraWorkflow -> jiraWorkflow.getAllActions().forEach(actionDesc -> actionDesc
            .getUnconditionalResult()
            .getPostFunctions()
            .stream()
            .filter(postFunction -> {
                FunctionDescriptor fd = (FunctionDescriptor) postFunction;
                if (fd.getArgs().get("class.name").equals("com.fenvedex.jmwe.plugins.functions.SharedActionFunction")) {
                    String actionId = (String) fd.getArgs().get("shared-action-id");
                    if (actionId.equals(id)) {
                        return true;
                    }
                }

                return false;
            })
            .forEach(postFunction -> {
                if (!usages.containsKey(SharedExtensionUsage.Location.TRANSITION)) {
                    usages.put(SharedExtensionUsage.Location.TRANSITION, new ArrayList<>());
                }
                usages.get(SharedExtensionUsage.Location.TRANSITION)
                      .add(new SharedExtensionUsage(jiraWorkflow.getName(), actionDesc.getId(), actionDesc.getName()));
            })));

        // Stored post-functions that reference a shared action are matched by parsing their
        // configuration; the owning action is classified by the cached id lists for EVENT, then
        // SCHEDULED, then SHARED, the first match wins, and an owner in none of them is not
        // recorded.
        for (PostFunctionTO pf : postFunctionService.getSharedActionsPFUsageInActionsList()) {
            FunctionDescriptor fd = JMWEWorkflowDescriptorUtil.getFunctionDescriptorFromConfig(pf.getConfiguration());
            String actionId = (String) fd.getArgs().get("shared-action-id");
            if (!actionId.equals(id)) {
                continue;
            }

            if (actionManager.getActionIdListFromCache(ActionType.EVENT).contains(pf.getAction().getID())) {
                if (!usages.containsKey(SharedExtensionUsage.Location.EVENT_BASED_ACTION)) {
                    usages.put(SharedExtensionUsage.Location.EVENT_BASED_ACTION, new ArrayList<>());
                }
                usages.get(SharedExtensionUsage.Location.EVENT_BASED_ACTION)
                      .add(new SharedExtensionUsage(actionManager.getActionFromCache(pf.getAction().getID(), ActionType.EVENT).getName(), "Event"));
            } else if (actionManager.getActionIdListFromCache(ActionType.SCHEDULED).contains(pf.getAction().getID())) {
                if (!usages.containsKey(SharedExtensionUsage.Location.SCHEDULED_ACTION)) {
                    usages.put(SharedExtensionUsage.Location.SCHEDULED_ACTION, new ArrayList<>());
                }
                usages.get(SharedExtensionUsage.Location.SCHEDULED_ACTION)
                      .add(new SharedExtensionUsage(
                        actionManager.getActionFromCache(pf.getAction().getID(), ActionType.SCHEDULED).getName(),
                        "Scheduled"
                      ));
            } else if (actionManager.getActionIdListFromCache(ActionType.SHARED).contains(pf.getAction().getID())) {
                if (!usages.containsKey(SharedExtensionUsage.Location.SHARED_EXTENSION)) {
                    usages.put(SharedExtensionUsage.Location.SHARED_EXTENSION, new ArrayList<>());
                }
                usages.get(SharedExtensionUsage.Location.SHARED_EXTENSION)
                      .add(new SharedExtensionUsage(actionManager.getActionFromCache(pf.getAction().getID(), ActionType.SHARED).getName(), "Shared"));
            }
        }

        return usages;
    }
}
