/*
 * Stores shared validators and their member validators through ActiveObjects, and scans Jira
 * workflows to report where each one is used. A shared validator row is either published or a
 * draft. A draft with a DRAFT_ID edits the published row it points at, while a draft without one
 * is a new validator awaiting promotion. upsert validates published models, rejects name clashes
 * and reference cycles, then replaces every member row. promoteDraft either publishes a new draft
 * in place or merges an edit draft into its parent and removes that parent's drafts. Usage maps,
 * built by scanning transitions and published shared validators, also block deletion while any
 * usage exists.
 */
package com.fenvedex.jmwe.sharedextensions.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.fenvedex.jmwe.actions.JMWEWorkflowDescriptorUtil;
import com.fenvedex.jmwe.logging.ExecutionLogUtils;
import com.fenvedex.jmwe.sharedextensions.models.SharedExtensionUsage;
import com.fenvedex.jmwe.sharedextensions.models.SharedValidatorModel;
import com.fenvedex.jmwe.sharedextensions.models.ValidatorModel;
import com.fenvedex.jmwe.sharedextensions.storage.SharedValidatorTO;
import com.fenvedex.jmwe.sharedextensions.storage.ValidatorTO;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public class SharedValidatorStorageServiceImpl implements SharedValidatorStorageService {
    /**
     * Validator args carry a class under "class.name"; entries with this class point at another
     * shared validator through the "shared-validator-id" arg.
     */
    private static final String SHARED_VALIDATOR_CLASS = "com.fenvedex.jmwe.plugins.validators.SharedValidator";

    private final ActiveObjects ao;
    private final WorkflowManager workflowManager;

    public SharedValidatorStorageServiceImpl(ActiveObjects ao, WorkflowManager workflowManager) {
        this.ao = ao;
        this.workflowManager = workflowManager;
    }

    @Override
    public Optional<SharedValidatorModel> findById(Integer id) {
        // An unknown id gives a null row and so an empty Optional; usages, which scan every
        // workflow, are only computed when the row exists.
        return Optional.ofNullable(ao.get(SharedValidatorTO.class, id))
                .map(sharedValidatorTO -> SharedValidatorModel.from(sharedValidatorTO, getUsages(id), false));
    }

    @Override
    public SharedValidatorModel getById(Integer id) {
        return this.findById(id).orElseThrow(NoSuchElementException::new);
    }

    @Override
    public SharedValidatorModel upsert(SharedValidatorModel model) {
        // Drafts skip model validation and the name check, so an incomplete draft can still be
        // saved.
        if (!model.isDraft()) {
            model.validate();
            checkForDuplicateNames(model.getName(),
                    model.isDraft() ? model.getDraftId() : model.getId());
        }
        SharedValidatorTO sharedValidatorTO;
        // A null id means insert; DRAFT_ID is only written for drafts, so a published row never
        // gets a parent link.
        if (model.getId() == null) {
            sharedValidatorTO = ao.create(SharedValidatorTO.class, new DBParam[]{
                    new DBParam("NAME", model.getName()),
                    new DBParam("DESCRIPTION", model.getDescription()),
                    new DBParam("IS_DRAFT", model.isDraft()),
                    new DBParam("DRAFT_ID", model.isDraft() ? model.getDraftId() : null)
            });
        } else {
            if (!model.isDraft()) {
                if (model.getName().isEmpty()) {
                    throw new IllegalArgumentException("A shared validator must have a name");
                }
            }

            sharedValidatorTO = ao.get(SharedValidatorTO.class, model.getId());
            if (sharedValidatorTO == null) {
                throw new NoSuchElementException();
            }
            // The draft flag and the parent link are fixed once the row exists, so changing either
            // through this path is rejected and publishing goes through promoteDraft.
            if (sharedValidatorTO.getIsDraft() != model.isDraft() ||
                    !Objects.equals(sharedValidatorTO.getDraftId(), model.getDraftId())) {
                throw new UnsupportedOperationException("Cannot change the draft status or the parent validator " +
                        "Use the PUT /{validatorId} endpoint instead");
            }
            sharedValidatorTO.setName(model.getName());
            sharedValidatorTO.setDescription(model.getDescription());
            if (!model.isDraft()) {
                try {
                    // The check uses this row's id, so a member that refers back to this
                    // validator, directly or through nested shared validators, stops the save
                    // before anything is written.
                    checkValidatorForLoops(sharedValidatorTO.getID(),
                            model);
                } catch (Exception e) {
                    if (model.getId() == null) {
                        ao.delete(sharedValidatorTO);
                    }
                    throw e;
                }
            }
            sharedValidatorTO.save();
        }

        // Members are replaced wholesale: all existing member rows are deleted and recreated from
        // the model, so their IDs change on every upsert.
        ao.delete(sharedValidatorTO.getValidators());

        createValidators(model.getValidators(), sharedValidatorTO);

        // Re-read so the returned model includes the member rows just created.
        sharedValidatorTO = ao.get(SharedValidatorTO.class, sharedValidatorTO.getID());
        return SharedValidatorModel.from(sharedValidatorTO, getUsages(sharedValidatorTO.getID()), false);
    }

    @Override
    public void deleteById(Integer id) {
        SharedValidatorTO sharedValidatorTO = ao.get(SharedValidatorTO.class, id);
        if (sharedValidatorTO == null) {
            throw new NoSuchElementException();
        }
        // Usages cover workflow transitions and published shared validators that embed this one;
        // any of them blocks deletion.
        if (!getUsages(id).isEmpty()){
            throw new IllegalStateException("This shared action is in use");
        }

        // Drafts pointing at this validator are removed first, together with their members, so no
        // draft keeps a DRAFT_ID to a deleted row.
        SharedValidatorTO[] drafts = ao.find(SharedValidatorTO.class,
                Query.select().where("DRAFT_ID = ?", id));
        for (SharedValidatorTO draft : drafts) {
            ao.delete(draft.getValidators());
        }
        ao.delete(drafts);

        ao.delete(sharedValidatorTO.getValidators());

        ao.delete(sharedValidatorTO);

    }

    @Override
    public List<SharedValidatorModel> listAll() {
        return this.listAll(false, false);
    }

    @Override
    public List<SharedValidatorModel> listAll(boolean skipUsages, boolean skipValidators) {
        // Rows whose IS_DRAFT is null count as published; skipUsages passes null usages to the
        // model and avoids the workflow scan for each row.
        SharedValidatorTO[] sharedValidatorTOs = ao.find(SharedValidatorTO.class,
                Query.select().where("IS_DRAFT = ? OR IS_DRAFT IS NULL", false));
        return Arrays.stream(sharedValidatorTOs)
                .map(to -> SharedValidatorModel.from(to, skipUsages ? null : getUsages(to.getID()), skipValidators))
                .collect(Collectors.toList());
    }

    @Override
    public void promoteDraft(Integer draftId) {
        SharedValidatorTO draft = ao.get(SharedValidatorTO.class, draftId);
        if (draft == null) {
            throw new NoSuchElementException();
        }
        if (!draft.getIsDraft()) {
            throw new IllegalArgumentException("Shared Validator " + draftId + " is not a draft");
        }
        // The draft is validated as a published model would be; usages are not needed for that, so
        // an empty map is passed.
        SharedValidatorModel.from(draft, Collections.emptyMap(), false).validate();
        // For an edit draft the parent's id may keep the name, so promoting an edit without
        // renaming passes; a new draft compares against its own id, which no published row has, so
        // any published row with that name rejects it.
        checkForDuplicateNames(draft.getName(), draft.getIsDraft() && draft.getDraftId() != null ? draft.getDraftId() : draft.getID());
        if (draft.getDraftId() != null) {
            // The loop check runs on the parent id with the draft's stored members, so a draft
            // that would make the parent refer to itself is rejected.
            checkValidatorForLoops(draft.getDraftId(), draftId);
        }

        // A new draft is published in place by clearing its flag, keeping its id and members.
        if (draft.getDraftId() == null) {
            draft.setIsDraft(false);
            draft.save();
        } else {
            // An edit draft is merged: the parent takes the draft's name and description, loses
            // its old members, and receives the draft's member rows.
            SharedValidatorTO original = ao.get(SharedValidatorTO.class, draft.getDraftId());
            original.setName(draft.getName());
            original.setDescription(draft.getDescription());
            ValidatorTO[] oldValidators = ao.find(ValidatorTO.class, Query.select().where("SHARED_VALIDATOR_ID = ?", original.getID()));
            ao.delete(oldValidators);
            transferValidators(draft.getValidators(), original);
            // Every draft of the parent, including the one being promoted, is deleted after its
            // members were moved.
            SharedValidatorTO[] oldDrafts = ao.find(SharedValidatorTO.class,
                    Query.select().where("DRAFT_ID = ?", original.getID()));
            Arrays.stream(oldDrafts).forEach(oldDraft -> ao.delete(oldDraft.getValidators()));
            ao.delete(oldDrafts);

            original.save();
        }
    }

    @Override
    public void duplicate(Integer id) {
        SharedValidatorTO original = ao.get(SharedValidatorTO.class, id);
        if (original == null) {
            throw new NoSuchElementException();
        }

        // The copy gets only a name and description, with IS_DRAFT left unset, which listAll
        // treats as published when null; e.g. "Rules" is copied as "Copy of Rules".
        SharedValidatorTO draft = ao.create(SharedValidatorTO.class);
        draft.setName("Copy of " + original.getName());
        draft.setDescription(original.getDescription());
        draft.save();

        for (ValidatorTO validator : original.getValidators()) {
            ValidatorTO draftValidator = ao.create(ValidatorTO.class);
            // Each copied member gets a configuration with a new extension id, so it does not
            // share that id with the original.
            draftValidator.setConfiguration(ExecutionLogUtils.getConfigurationWithNewExtensionId(validator.getConfiguration()));
            draftValidator.setPluginModuleKey(validator.getPluginModuleKey());
            draftValidator.setSharedValidator(draft);
            draftValidator.save();
        }
    }

    @Override
    public SharedValidatorModel createFromWorkflowExtension(String name, String workflowName, boolean isDraft, int transition, int position) {
        ValidatorDescriptor descriptor = getExtensionFromWorkflow(workflowName, isDraft, transition, position);

        // Saved as a new draft with no parent and one member taken from the workflow; drafts skip
        // validation, so no name check runs yet.
        return upsert(new SharedValidatorModel(null, name, null, true, null,
                Collections.singletonList(ValidatorModel.from(descriptor)), null));
    }

    @Override
    public SharedValidatorModel addFromWorkflowExtension(int sharedExtensionId, String workflowName, boolean isDraft, int transition, int position) {
        ValidatorDescriptor descriptor = getExtensionFromWorkflow(workflowName, isDraft, transition, position);

        SharedValidatorModel existing = getById(sharedExtensionId);

        List<ValidatorModel> validators = existing.getValidators();
        validators.add(ValidatorModel.from(descriptor));
        // A null id with the existing id as parent makes upsert insert a new edit draft holding
        // the old members plus the workflow validator.
        return upsert(new SharedValidatorModel(null, existing.getName(), existing.getDescription(), true,
                existing.getId(), validators, null));
    }

    private ValidatorDescriptor getExtensionFromWorkflow(String workflowName, boolean isDraft, int transition, int position) {
        JiraWorkflow workflow;
        if (isDraft){
            workflow = workflowManager.getDraftWorkflow(workflowName);
        } else {
            workflow = workflowManager.getWorkflow(workflowName);
        }

        if (workflow == null) {
            throw new NoSuchElementException("Workflow " + workflowName + " not found");
        }

        // The transition is matched by action id; the first action with that id wins.
        ActionDescriptor actionDescriptor = workflow.getAllActions().stream()
                .filter(action -> action.getId() == transition)
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException("Transition " + transition + " not found"));
        // position is 1-based: position 1 takes the transition's first validator, and a position
        // outside the list makes List.get throw.
        return (ValidatorDescriptor) actionDescriptor.getValidators().get(position - 1);
    }

    private void createValidators(Collection<ValidatorModel> models, SharedValidatorTO parent) {
        for (ValidatorModel model : models) {
            ValidatorTO draftValidator = ao.create(ValidatorTO.class);
            draftValidator.setConfiguration(model.getConfiguration());
            draftValidator.setPluginModuleKey(model.getPluginModuleKey());
            draftValidator.setSharedValidator(parent);
            draftValidator.save();
        }
    }

    /**
     * Rows are re-parented rather than copied, so they keep their IDs and configurations.
     */
    private void transferValidators(ValidatorTO[] validators, SharedValidatorTO destination) {
        for (ValidatorTO validator : validators) {
            validator.setSharedValidator(destination);
            validator.save();
        }
    }

    /**
     * Each member pointing at a shared validator has its target compared with parentId, and that
     * target's stored members are then searched in turn.
     */
    private void checkValidatorForLoops(int parentId, SharedValidatorModel model) {
        model.getValidators().stream()
                .map(validator -> JMWEWorkflowDescriptorUtil
                        .getValidatorDescriptorFromConfig(validator.getConfiguration()))
                .map(ValidatorDescriptor::getArgs)
                .filter(args -> args.get("class.name").equals(SHARED_VALIDATOR_CLASS))
                .forEach(args -> {
                    // The target id is stored as a string arg; a non-numeric value throws
                    // NumberFormatException and stops the save.
                    int id = Integer.parseInt((String) args.get("shared-validator-id"));
                    if (id == parentId) {
                        throw new IllegalArgumentException("Infinite loop detected");
                    }
                    checkValidatorForLoops(parentId, id);
                });
    }

    /**
     * Example: A embeds B and B embeds A; saving A checks member B (not A), then walks B's
     * members, finds A equal to parentId and throws.
     */
    private void checkValidatorForLoops(int parentId, int validatorId) {
        SharedValidatorTO sharedValidatorTO = ao.get(SharedValidatorTO.class, validatorId);

        Arrays.stream(sharedValidatorTO.getValidators())
                .map(validator -> JMWEWorkflowDescriptorUtil
                        .getValidatorDescriptorFromConfig(validator.getConfiguration()))
                .map(ValidatorDescriptor::getArgs)
                .filter(args -> args.get("class.name").equals(SHARED_VALIDATOR_CLASS))
                .forEach(args -> {
                    int id = Integer.parseInt((String) args.get("shared-validator-id"));
                    if (id == parentId) {
                        throw new IllegalArgumentException("Infinite loop detected");
                    }
                    checkValidatorForLoops(parentId, id);
                });
    }

    private void checkForDuplicateNames(String name, Integer id) {
        SharedValidatorTO[] sameNameValidators = ao.find(SharedValidatorTO.class,
                Query.select().where("IS_DRAFT = ? AND NAME = ?", false, name));

        // Only the first published match is compared: a same-named row with another id rejects the
        // save, while keeping one's own current name passes.
        if (sameNameValidators.length > 0 && !Objects.equals(sameNameValidators[0].getID(), id)) {
            throw new IllegalArgumentException("There is already a shared validator with the same name");
        }
    }

    /**
     * A location key is only added once a usage is found there, so an unused validator yields an
     * empty map.
     */
    private Map<SharedExtensionUsage.Location, List<SharedExtensionUsage>> getUsages(int validatorId) {
        Map<SharedExtensionUsage.Location, List<SharedExtensionUsage>> usages = new HashMap<>();

        workflowManager.getWorkflows()
                .forEach(jiraWorkflow -> jiraWorkflow.getAllActions()
                        .forEach(actionDesc ->
                                actionDesc.getValidators().stream()
                                        .filter(validator -> {
                                            Map<String, String> args = ((ValidatorDescriptor) validator).getArgs();
                                            // A transition validator counts as a usage when its
                                            // class is SharedValidator and its numeric id arg
                                            // equals validatorId.
                                            return args.get("class.name").equals(SHARED_VALIDATOR_CLASS) &&
                                                    Integer.parseInt(args.get("shared-validator-id")) == validatorId;
                                        })
                                        .forEach(validator -> {
                                            if (!usages.containsKey(SharedExtensionUsage.Location.TRANSITION)) {
                                                usages.put(SharedExtensionUsage.Location.TRANSITION, new ArrayList<>());
                                            }
                                            usages.get(SharedExtensionUsage.Location.TRANSITION).add(new SharedExtensionUsage(
                                                    jiraWorkflow.getName(),
                                                    actionDesc.getId(),
                                                    actionDesc.getName()
                                            ));
                                        })
                        ));

        // Only published shared validators are scanned, so references held in drafts do not count
        // as usages and do not block deletion.
        Arrays.stream(ao.find(SharedValidatorTO.class,
                        Query.select().where("IS_DRAFT = ? OR IS_DRAFT IS NULL", false)))
                .filter(sharedValidator -> Arrays.stream(sharedValidator.getValidators())
                        .anyMatch(validatorTO -> {
                            ValidatorDescriptor descriptor = JMWEWorkflowDescriptorUtil.getValidatorDescriptorFromConfig(validatorTO.getConfiguration());
                            // A member whose configuration yields no descriptor is skipped rather
                            // than counted as a usage.
                            if (descriptor == null) {
                                return false;
                            }
                            Map<String, String> args = descriptor.getArgs();
                            return Objects.equals(args.get("class.name"),
                                    SHARED_VALIDATOR_CLASS)
                                    && args.get("shared-validator-id") != null &&
                                    Integer.parseInt(args.get("shared-validator-id")) == validatorId;
                        }))
                .forEach(sharedValidatorTO -> {
                    if (!usages.containsKey(SharedExtensionUsage.Location.SHARED_EXTENSION)) {
                        usages.put(SharedExtensionUsage.Location.SHARED_EXTENSION, new ArrayList<>());
                    }
                    usages.get(SharedExtensionUsage.Location.SHARED_EXTENSION).add(new SharedExtensionUsage(
                            sharedValidatorTO.getName(),
                            "Shared validator"
                    ));
                });

        return usages;
    }
}
