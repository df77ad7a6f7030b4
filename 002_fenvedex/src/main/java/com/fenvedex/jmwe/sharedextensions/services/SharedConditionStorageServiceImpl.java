/*
 * Persists shared conditions and their member conditions through Active Objects, keeping drafts as
 * separate rows whose DRAFT_ID points at the record they edit. upsert validates non-draft models,
 * checks name uniqueness and shared-condition loops, then replaces every child condition row.
 * Usages are found by scanning the condition tree of every workflow transition and the conditions
 * of every non-draft shared condition for SharedCondition references to a given id; deletion is
 * refused while any exist. Promotion either flips a parentless draft to live or copies a draft's
 * fields onto its original, moves the draft's condition rows across, and removes all drafts of
 * that original. Records can also be seeded from a condition found in a workflow by transition id
 * and a path of 1-based positions.
 */
package com.fenvedex.jmwe.sharedextensions.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.fenvedex.jmwe.actions.JMWEWorkflowDescriptorUtil;
import com.fenvedex.jmwe.logging.ExecutionLogUtils;
import com.fenvedex.jmwe.sharedextensions.models.ConditionModel;
import com.fenvedex.jmwe.sharedextensions.models.SharedConditionModel;
import com.fenvedex.jmwe.sharedextensions.models.SharedExtensionUsage;
import com.fenvedex.jmwe.sharedextensions.storage.ConditionTO;
import com.fenvedex.jmwe.sharedextensions.storage.SharedConditionTO;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.opensymphony.workflow.loader.RestrictionDescriptor;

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
import java.util.stream.Stream;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public class SharedConditionStorageServiceImpl implements SharedConditionStorageService {
    private final ActiveObjects ao;
    /**
     * Used both to read workflows when extracting a condition and to scan every workflow when
     * computing usages.
     */
    private final WorkflowManager workflowManager;

    public SharedConditionStorageServiceImpl(ActiveObjects ao, WorkflowManager workflowManager) {
        this.ao = ao;
        this.workflowManager = workflowManager;
    }

    @Override
    public Optional<SharedConditionModel> findById(Integer id) {
        // An absent row yields an empty Optional; a present one triggers a full usage scan over
        // all workflows and shared conditions, so each lookup costs in proportion to their number.
        return Optional.ofNullable(ao.get(SharedConditionTO.class, id))
                .map(sharedConditionTO -> SharedConditionModel.from(sharedConditionTO, getUsages(id), false));
    }

    @Override
    public SharedConditionModel getById(Integer id) {
        return findById(id).orElseThrow(NoSuchElementException::new);
    }

    @Override
    public SharedConditionModel upsert(SharedConditionModel model) {
        // Drafts skip validation and the name check so unfinished edits can be saved; the
        // uniqueness check runs only against non-draft records.
        if (!model.isDraft()) {
            model.validate();
            checkForDuplicateNames(model.getName(), model.isDraft() ? model.getDraftId() : model.getId());
        }

        final SharedConditionTO sharedConditionTO;
        // A null id creates a row; DRAFT_ID is written only for drafts, so a live record created
        // here never carries a parent link.
        if (model.getId() == null) {
            sharedConditionTO = ao.create(SharedConditionTO.class,
                    new DBParam("NAME", model.getName()),
                    new DBParam("DESCRIPTION", model.getDescription()),
                    new DBParam("IS_DRAFT", model.isDraft()),
                    new DBParam("DRAFT_ID", model.isDraft() ? model.getDraftId() : null),
                    new DBParam("IS_ANY_CONDITION", model.isAnyCondition())
            );
        } else {
            if (!model.isDraft() && model.getName().isEmpty()) {
                throw new IllegalArgumentException("A shared condition must have a name");
            }
            sharedConditionTO = ao.get(SharedConditionTO.class, model.getId());
            if (sharedConditionTO == null) throw new NoSuchElementException();

            // The draft flag and parent link are fixed once stored; for example a stored draft
            // with DRAFT_ID 5 resubmitted with draftId 6 is rejected.
            if (sharedConditionTO.getIsDraft() != model.isDraft() || !Objects.equals(sharedConditionTO.getDraftId(), model.getDraftId())) {
                throw new UnsupportedOperationException(
                    "Cannot change the draft status or the parent condition. Use the PUT /{conditionId} endpoint instead"
                );
            }
            sharedConditionTO.setName(model.getName());
            sharedConditionTO.setDescription(model.getDescription());
            sharedConditionTO.setIsAnyCondition(model.isAnyCondition());
            if (!model.isDraft()) {
                try {
                    // The loop check walks the model's new conditions, not the stored ones,
                    // against this record's id before anything is saved.
                    checkConditionForLoops(sharedConditionTO.getID(), model);
                } catch (Exception e) {
                    if (model.getId() == null) ao.delete(sharedConditionTO);
                    throw e;
                }
            }
            sharedConditionTO.save();
        }

        // Child conditions are replaced wholesale: every stored row is deleted and new rows are
        // created from the model, so condition row ids change on each upsert.
        ao.delete(sharedConditionTO.getConditions());
        createConditions(model.getConditions(), sharedConditionTO);

        // The row is read again so the returned model includes the conditions just created, with
        // usages computed for the saved id.
        return SharedConditionModel.from(
            ao.get(SharedConditionTO.class, sharedConditionTO.getID()),
            getUsages(sharedConditionTO.getID()),
            false
        );
    }

    @Override
    public void deleteById(Integer id) {
        SharedConditionTO sharedConditionTO = ao.get(SharedConditionTO.class, id);
        if (sharedConditionTO == null) throw new NoSuchElementException();
        // A record referenced by any transition or any non-draft shared condition cannot be
        // removed.
        if (!getUsages(id).isEmpty()) throw new IllegalStateException("This shared condition is in use");

        // Drafts that point at this record are removed first, each with its condition rows, then
        // this record's own conditions, then the record itself.
        SharedConditionTO[] drafts = ao.find(SharedConditionTO.class, Query.select().where("DRAFT_ID = ?", id));
        for (SharedConditionTO draft : drafts) {
            ao.delete(draft.getConditions());
        }
        ao.delete(drafts);
        ao.delete(sharedConditionTO.getConditions());
        ao.delete(sharedConditionTO);
    }

    @Override
    public List<SharedConditionModel> listAll() {
        return listAll(false, false);
    }

    @Override
    public List<SharedConditionModel> listAll(boolean skipUsages, boolean skipConditions) {
        // A null IS_DRAFT counts as live, so rows created without the flag still appear in
        // listings.
        SharedConditionTO[] sharedConditionTOs = ao.find(
                SharedConditionTO.class,
                Query.select().where("IS_DRAFT = ? OR IS_DRAFT IS NULL", false)
        );
        return Arrays.stream(sharedConditionTOs)
                .map(to -> SharedConditionModel.from(
                        to,
                        skipUsages ? null : getUsages(to.getID()),
                        skipConditions
                ))
                .collect(Collectors.toList());
    }

    @Override
    public void promoteDraft(Integer draftId) {
        SharedConditionTO draft = ao.get(SharedConditionTO.class, draftId);
        if (draft == null) throw new NoSuchElementException();
        if (!draft.getIsDraft()) throw new IllegalArgumentException("Shared Condition " + draftId + " is not a draft");
        // Validation runs on a model built from the stored draft with an empty usage map.
        SharedConditionModel.from(draft, Collections.emptyMap(), false).validate();
        // For a draft of an existing record the original's id is passed, so the live original
        // keeping the same name is not a conflict; a parentless draft passes its own id.
        checkForDuplicateNames(
                draft.getName(),
                draft.getIsDraft() && draft.getDraftId() != null ? draft.getDraftId() : draft.getID()
        );

        if (draft.getDraftId() != null) {
            // Checks the draft's stored conditions against the original's id; for example draft 12
            // of original 5 referencing record 7, which in turn references 5, throws.
            checkConditionForLoops(draft.getDraftId(), draftId);
        }

        if (draft.getDraftId() == null) {
            // A parentless draft already owns its conditions, so clearing the flag is enough to
            // make it live.
            draft.setIsDraft(false);
            draft.save();
        } else {
            SharedConditionTO original = ao.get(SharedConditionTO.class, draft.getDraftId());
            original.setName(draft.getName());
            original.setDescription(draft.getDescription());
            original.setIsAnyCondition(draft.getIsAnyCondition());
            // The original's conditions are deleted and the draft's rows are re-parented onto it,
            // so they keep their row ids.
            ConditionTO[] oldConditions = ao.find(ConditionTO.class, Query.select().where("SHARED_CONDITION_ID = ?", original.getID()));
            ao.delete(oldConditions);
            transferConditions(draft.getConditions(), original);

            // Every draft of the original, including the one just promoted, is deleted along with
            // any conditions still pointing at it.
            SharedConditionTO[] oldDrafts = ao.find(SharedConditionTO.class, Query.select().where("DRAFT_ID = ?", original.getID()));
            Arrays.stream(oldDrafts).forEach(oldDraft -> ao.delete(oldDraft.getConditions()));
            ao.delete(oldDrafts);
            original.save();
        }

    }

    @Override
    public void duplicate(Integer id) {
        SharedConditionTO original = ao.get(SharedConditionTO.class, id);
        if (original == null) throw new NoSuchElementException();

        // The copy's draft flag and parent link are not set here, and its name is prefixed with
        // "Copy of ".
        SharedConditionTO draft = ao.create(SharedConditionTO.class);
        draft.setName("Copy of " + original.getName());
        draft.setDescription(original.getDescription());
        draft.setIsAnyCondition(original.getIsAnyCondition());
        draft.save();

        // Conditions are cloned rather than moved, so the original keeps its rows; each clone gets
        // its configuration with a new extension id.
        for (ConditionTO condition : original.getConditions()) {
            ConditionTO draftCondition = ao.create(ConditionTO.class);
            draftCondition.setConfiguration(ExecutionLogUtils.getConfigurationWithNewExtensionId(condition.getConfiguration()));
            draftCondition.setPluginModuleKey(condition.getPluginModuleKey());
            draftCondition.setSharedCondition(draft);
            draftCondition.save();
        }
    }

    @Override
    public SharedConditionModel createFromWorkflowExtension(
            String name,
            String workflowName,
            boolean isDraft,
            int transition,
            List<Integer> positions
    ) {
        // The new record holds exactly one condition, the one found in the workflow, and is saved
        // through upsert.
        ConditionDescriptor cd = getExtensionFromWorkflow(workflowName, isDraft, transition, positions);

        return upsert(new SharedConditionModel(
                null,
                name,
                null,
                true,
                null,
                Collections.singletonList(ConditionModel.from(cd)),
                false,
                null
        ));
    }

    @Override
    public SharedConditionModel addFromWorkflowExtension(
            int sharedExtensionId,
            String workflowName,
            boolean isDraft,
            int transition,
            List<Integer> positions
    ) {
        ConditionDescriptor cd = getExtensionFromWorkflow(workflowName, isDraft, transition, positions);

        SharedConditionModel existing = getById(sharedExtensionId);
        // The existing model's condition list is extended in place with the extracted condition
        // before being handed to the new model.
        List<ConditionModel> conditions = existing.getConditions();
        conditions.add(ConditionModel.from(cd));

        // The id passed is null, so upsert takes its create branch and writes a new row, leaving
        // the existing record unchanged.
        return upsert(new SharedConditionModel(
                null,
                existing.getName(),
                existing.getDescription(),
                true,
                existing.getId(),
                conditions,
                existing.isAnyCondition(),
                null
        ));
    }

    private ConditionDescriptor getExtensionFromWorkflow(
            String workflowName,
            boolean isDraft,
            int transition,
            List<Integer> positions
    ) {
        JiraWorkflow workflow;
        // The flag chooses between the workflow's draft and its live version; either may be
        // absent.
        if (isDraft) {
            workflow = workflowManager.getDraftWorkflow(workflowName);
        } else {
            workflow = workflowManager.getWorkflow(workflowName);
        }
        if (workflow == null) {
            throw new NoSuchElementException("Workflow " + workflowName + " not found");
        }

        // The transition is matched by action id and the first match is used.
        ActionDescriptor actionDescriptor = workflow.getAllActions()
                .stream()
                .filter(action -> action.getId() == transition)
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException("Transition " + transition + " not found"));

        // Each position is a 1-based index into the next nested condition block
        Object conditionsDescriptor = actionDescriptor.getRestriction().getConditions().get(0);
        // For example positions [2, 1] take the root block's second element, then that block's
        // first; an empty list returns the root element itself, and every element passed through
        // must be a nested block.
        for (Integer position : positions) {
            conditionsDescriptor = ((ConditionsDescriptor)conditionsDescriptor).getConditions().get(position - 1);
        }
        return (ConditionDescriptor)conditionsDescriptor;
    }

    /**
     * Each model becomes a fresh row owned by the parent; the models' own ids are not carried
     * over.
     */
    private void createConditions(Collection<ConditionModel> models, SharedConditionTO parent) {
        for (ConditionModel model : models) {
            ConditionTO draftCondition = ao.create(ConditionTO.class);
            draftCondition.setConfiguration(model.getConfiguration());
            draftCondition.setPluginModuleKey(model.getPluginModuleKey());
            draftCondition.setSharedCondition(parent);
            draftCondition.save();
        }
    }

    /**
     * Moves existing rows to a new owner instead of copying them, so no rows are created.
     */
    private void transferConditions(ConditionTO[] conditions, SharedConditionTO destination) {
        for (ConditionTO condition: conditions) {
            condition.setSharedCondition(destination);
            condition.save();
        }
    }

    /**
     * Throws when any SharedCondition among the model's conditions refers, directly or through
     * nested shared conditions, to parentId; for example saving 5 with a reference to 7, where 7
     * references 5, throws.
     */
    private void checkConditionForLoops(int parentId, SharedConditionModel model) {
        model.getConditions().stream()
                .map(condition -> JMWEWorkflowDescriptorUtil.getConditionDescriptorFromConfig(condition.getConfiguration()))
                .map(ConditionDescriptor::getArgs)
                .filter(args -> args.get("class.name").equals("com.fenvedex.jmwe.plugins.conditions.SharedCondition"))
                .forEach(args -> {
                    // The referenced id is stored as a string argument and parsed here.
                    int id = Integer.parseInt((String) args.get("shared-condition-id"));
                    if (id == parentId) {
                        throw new IllegalArgumentException("Infinite loop detected");
                    }
                    // Recursion continues depth-first into the referenced record's stored
                    // conditions.
                    checkConditionForLoops(parentId, id);
                });
    }

    /**
     * Same walk as the model variant, but over the stored conditions of record conditionId.
     */
    private void checkConditionForLoops(int parentId, int conditionId) {
        SharedConditionTO sharedConditionTO = ao.get(SharedConditionTO.class, conditionId);
        Arrays.stream(sharedConditionTO.getConditions())
                .map(condition -> JMWEWorkflowDescriptorUtil.getConditionDescriptorFromConfig(condition.getConfiguration()))
                .map(ConditionDescriptor::getArgs)
                .filter(args -> args.get("class.name").equals("com.fenvedex.jmwe.plugins.conditions.SharedCondition"))
                .forEach(args -> {
                    int id = Integer.parseInt((String) args.get("shared-condition-id"));
                    if (id == parentId) {
                        throw new IllegalArgumentException("Infinite loop detected");
                    }
                    checkConditionForLoops(parentId, id);
                });
    }

    /**
     * Only the first live record with this name is compared; for example name "A" held by record 3
     * lets record 3 save but rejects record 4, and a null id conflicts with any holder.
     */
    private void checkForDuplicateNames(String name, Integer id) {
        SharedConditionTO[] sameNameConditions = ao.find(
                SharedConditionTO.class,
                Query.select().where("IS_DRAFT = ? AND NAME = ?", false, name)
        );

        if (sameNameConditions.length > 0 && !Objects.equals(sameNameConditions[0].getID(), id)) {
            throw new IllegalArgumentException("There is already a shared condition with the same name");
        }
    }

    /**
     * Flattens nested condition blocks depth-first into their leaf condition descriptors.
     */
    private Stream<ConditionDescriptor> extractConditionDescriptors(ConditionsDescriptor conditionsDescriptor) {
        return conditionsDescriptor.getConditions().stream()
                .flatMap(c -> c instanceof ConditionsDescriptor
                        ? extractConditionDescriptors((ConditionsDescriptor)c)
                        : Stream.of((ConditionDescriptor)c));
    }

    /**
     * Builds a map keyed by where the reference lives; a key exists only if at least one usage was
     * found, so an unused record yields an empty map.
     */
    private Map<SharedExtensionUsage.Location, List<SharedExtensionUsage>> getUsages(int conditionId) {
        Map<SharedExtensionUsage.Location, List<SharedExtensionUsage>> usages = new HashMap<>();

        // Walks every transition of every workflow returned by the workflow manager.
        workflowManager.getWorkflows().forEach(jiraWorkflow -> jiraWorkflow.getAllActions().forEach(actionDesc -> {
            RestrictionDescriptor restrictionDescriptor = actionDesc.getRestriction();
            // Transitions without a restriction have no conditions to scan.
            if (restrictionDescriptor == null)
                return;

            // The first element of the restriction is treated as the root condition block and
            // flattened.
            extractConditionDescriptors((ConditionsDescriptor) restrictionDescriptor.getConditions().get(0))
                    .filter(condition -> {
                        Map<String, String> args = condition.getArgs();

                        // A leaf counts when its class name is the shared-condition class and its
                        // parsed id equals conditionId.
                        return args.get("class.name").equals("com.fenvedex.jmwe.plugins.conditions.SharedCondition") &&
                               Integer.parseInt(args.get("shared-condition-id")) == conditionId;
                     })
                    .forEach(condition -> {
                        if (!usages.containsKey(SharedExtensionUsage.Location.TRANSITION))
                            usages.put(SharedExtensionUsage.Location.TRANSITION, new ArrayList<>());

                        usages.get(SharedExtensionUsage.Location.TRANSITION).add(
                                new SharedExtensionUsage(
                                        jiraWorkflow.getName(),
                                        actionDesc.getId(),
                                        actionDesc.getName()
                                )
                        );
                    });
        }));

        // The second pass scans live shared conditions, where a reference can sit inside another
        // shared condition's stored conditions.
        Arrays.stream(ao.find(
                SharedConditionTO.class,
                Query.select().where("IS_DRAFT = ? OR IS_DRAFT IS NULL", false)
        )).filter(sharedCondition ->
                Arrays.stream(sharedCondition.getConditions())
                        .anyMatch(conditionTO -> {
                            ConditionDescriptor descriptor = JMWEWorkflowDescriptorUtil.getConditionDescriptorFromConfig(conditionTO.getConfiguration());
                            // Configurations that yield no descriptor are skipped, as are
                            // references lacking an id argument.
                            if (descriptor == null) return false;

                            Map<String, String> args = descriptor.getArgs();

                            return Objects.equals(args.get("class.name"), "com.fenvedex.jmwe.plugins.conditions.SharedCondition")
                                    && args.get("shared-condition-id") != null
                                    && Integer.parseInt(args.get("shared-condition-id")) == conditionId;
                        })
        ).forEach(sharedConditionTO -> {
            // Each referencing shared condition is recorded once, by name, however many of its
            // conditions match.
            if (!usages.containsKey(SharedExtensionUsage.Location.SHARED_EXTENSION))
                usages.put(SharedExtensionUsage.Location.SHARED_EXTENSION, new ArrayList<>());

            usages.get(SharedExtensionUsage.Location.SHARED_EXTENSION).add(
                    new SharedExtensionUsage(
                            sharedConditionTO.getName(),
                            "Shared condition"
                    )
            );
        });

        return usages;
    }
}
