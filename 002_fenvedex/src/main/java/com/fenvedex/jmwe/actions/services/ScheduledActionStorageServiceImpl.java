/*
 * Stores scheduled actions and their drafts as ActiveObjects entities and converts them to and
 * from ScheduledActionModel. Saving a live action or a draft writes the scalar fields, deletes the
 * existing post functions, re-creates them from the model through PostFunctionService, then reads
 * the entity again so the returned model includes them. Live-action changes are reported to
 * ActionManagerImpl and reflected in cron schedules through ScheduledActionJobManager; both are
 * looked up from the Spring ApplicationContext on each call rather than injected. Drafts live in
 * DraftScheduledActionTO rows and become live actions through promoteDraft, which uses the draft
 * id as the action id.
 */
package com.fenvedex.jmwe.actions.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.fenvedex.jmwe.actions.models.ActionType;
import com.fenvedex.jmwe.actions.models.PostFunctionModel;
import com.fenvedex.jmwe.actions.models.ScheduledActionModel;
import com.fenvedex.jmwe.actions.scheduler.ScheduledActionJobManager;
import com.fenvedex.jmwe.actions.storage.ActionTO;
import com.fenvedex.jmwe.actions.storage.DraftScheduledActionTO;
import com.fenvedex.jmwe.actions.storage.ScheduledActionTO;
import com.fenvedex.jmwe.logging.ExecutionLogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import static java.util.Arrays.asList;
import static java.util.Comparator.comparing;
import static java.util.Comparator.nullsFirst;

@Transactional
public class ScheduledActionStorageServiceImpl implements ScheduledActionStorageService {
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private final ActiveObjects ao;
    private final PostFunctionService postFunctionService;
    private final ApplicationContext applicationContext;
    /**
     * Used only by deleteById, to drop the run status kept for the deleted action.
     */
    private RunningActionStorageService runningActionStorageService;

    public ScheduledActionStorageServiceImpl(
        ActiveObjects ao,
        PostFunctionService postFunctionService,
        ApplicationContext applicationContext,
        RunningActionStorageService runningActionStorageService) {
        this.ao = ao;
        this.postFunctionService = postFunctionService;
        this.applicationContext = applicationContext;
        this.runningActionStorageService = runningActionStorageService;
    }

    /**
     * Matches NAME exactly and compares only the first match's ID. For example, with action x
     * named "A", (x, "A") gives false and (y, "A") gives true; a null id with any match also gives
     * true.
     */
    public boolean actionWithSameNameExists(String id, String name){
        ScheduledActionTO[] actionsWithSameName = ao.find(ScheduledActionTO.class,
          "NAME = ?",
          new Object[]{name});
        return actionsWithSameName.length > 0 && !actionsWithSameName[0].getID().equals(id);
    }

    @Override
    public Optional<ScheduledActionModel> findById(String id) {
        // isBlank covers null, empty and whitespace-only ids, so ao.get is never called with them.
        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException("id cannot be blank or null");
        }
        // ao.get yields null for an unknown id, which becomes an empty Optional here.
        return Optional.ofNullable(this.ao.get(ScheduledActionTO.class, id)).map(ScheduledActionModel::from);
    }

    @Override
    public ScheduledActionModel getById(String id) {
        // Turns the empty Optional from findById into an exception that names the missing id.
        return findById(id).orElseThrow(() -> new NoSuchElementException("Scheduled action " + id + " does not exist"));
    }

    @Override
    public ScheduledActionModel getDraftById(String id){
        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException("id cannot be blank or null");
        }
        // Drafts sit in their own table, so a live action's id finds nothing here unless a draft
        // shares it.
        DraftScheduledActionTO action = ao.get(DraftScheduledActionTO.class, id);
        if (action != null) {
            return ScheduledActionModel.from(action);
        } else {
            throw new NoSuchElementException("Draft scheduled action " + id + " does not exist");
        }
    }

    @Override
    public ScheduledActionModel upsert(ScheduledActionModel model) {
        // The draft path skips validate, the duplicate-name check, manager notifications and cron
        // scheduling; drafts may be incomplete.
        if(model.isDraft()){
            DraftScheduledActionTO draft = null;
            // A model id on a draft is treated as the draft's own id.
            if (model.getId() != null) {
                draft = ao.get(DraftScheduledActionTO.class, model.getId());
            } else {
                // Without an id, an existing draft under draftId is reused; otherwise one is
                // created under draftId, or under a random UUID when draftId is null, so draftId
                // "abc" with no row creates draft "abc".
                if(model.getDraftId() != null){
                    draft = ao.get(DraftScheduledActionTO.class, model.getDraftId());
                }
                if(draft == null){
                    String newId = Optional.ofNullable(model.getDraftId()).orElse(UUID.randomUUID().toString());
                    draft = ao.create(DraftScheduledActionTO.class, new DBParam("ID", newId));
                }
            }
            draft.setName(model.getName());
            draft.setDescription(model.getDescription());
            draft.setSchedule(model.getSchedule());
            draft.setEnabled(model.isEnabled());
            draft.setJql(model.getJql());
            draft.setScheduleDesc(model.getScheduleDesc());
            draft.setMaxIssues(model.getMaxIssues());
            draft.setStopAtErrors(model.isStopAtErrors());
            draft.setRunAsUser(model.getRunAsUser());
            draft.save();

            // Every existing draft post function is removed first, so the model's list fully
            // replaces them; an empty list leaves the draft with none.
            postFunctionService.deleteDraftPostFunctions(asList(draft.getDraftPostFunctions()));

            for (PostFunctionModel postFunction : model.getPostFunctions()) {
                // The boolean is true on this draft path and false on the live path below.
                postFunctionService.upsert(postFunction, draft, true);
            }
            // Fetched again after the post-function writes so the model built from it carries
            // them.
            draft = ao.get(DraftScheduledActionTO.class, draft.getID());
            return ScheduledActionModel.from(draft);
        }
        // Validation and the duplicate-name check run before any write, so a rejected model
        // changes nothing.
        model.validate();
        checkForDuplicateNames(model.getName(), model.getId());
        // Decides below whether the manager hears "created" or "updated" and whether an old cron
        // schedule must be removed.
        boolean isNewAction = true;
        ScheduledActionTO action;
        if (model.getId() != null) {
            isNewAction = false;
            action = ao.get(ScheduledActionTO.class, model.getId());
        } else {
            // New live actions get a random UUID set as the ID at creation.
            action = ao.create(ScheduledActionTO.class, new DBParam("ID", UUID.randomUUID().toString()));
        }
        action.setName(model.getName());
        action.setDescription(model.getDescription());
        action.setSchedule(model.getSchedule());
        action.setEnabled(model.isEnabled());
        action.setJql(model.getJql());
        action.setScheduleDesc(model.getScheduleDesc());
        action.setMaxIssues(model.getMaxIssues());
        action.setStopAtErrors(model.isStopAtErrors());
        action.setRunAsUser(model.getRunAsUser());
        action.save();

        // Same replace-all rule as for drafts: old post functions go before the model's list is
        // written.
        postFunctionService.deletePostFunctions(asList(action.getPostFunctions()));

        for (PostFunctionModel postFunction : model.getPostFunctions()) {
            postFunctionService.upsert(postFunction, action, false);
        }
        action = ao.get(ScheduledActionTO.class, action.getID());

        if (isNewAction) {
            // An update removes the existing cron schedule first, and the block below re-creates
            // it only when enabled, so switching an action from enabled to disabled leaves it
            // unscheduled.
            applicationContext.getBean(ActionManagerImpl.class).actionCreated(ActionType.SCHEDULED);
        } else {
            applicationContext.getBean(ActionManagerImpl.class).actionUpdated(action.getID(), ActionType.SCHEDULED);
            applicationContext.getBean(ScheduledActionJobManager.class).deleteActionCronJobSchedule(action.getID());
        }

        if(action.getEnabled()){
            applicationContext.getBean(ScheduledActionJobManager.class).createActionCronJobSchedule(action.getID());
        }
        return ScheduledActionModel.from(action);
    }

    /**
     * Same rule as actionWithSameNameExists, but Objects.equals lets a null id count as different:
     * saving a new action named "Nightly" when "Nightly" exists throws.
     */
    private void checkForDuplicateNames(String name, String id) {
        final ScheduledActionTO[] sameNameActions = ao.find(
          ScheduledActionTO.class,
          Query.select().where("NAME = ?", name)
        );

        if (sameNameActions.length > 0 && !Objects.equals(sameNameActions[0].getID(), id)) {
            throw new IllegalArgumentException("There is already a scheduled action with the same name");
        }
    }

    @Override
    public void deleteById(String id) {
        // An unknown id throws a message-less NoSuchElementException before anything is deleted.
        ScheduledActionTO scheduledActionTO = ao.get(ScheduledActionTO.class, id);
        if (scheduledActionTO == null) {
            throw new NoSuchElementException();
        }
        // Post functions are deleted before the action entity, then run status, manager state and
        // cron schedule are cleared.
        Arrays.stream(scheduledActionTO.getPostFunctions()).forEach(ao::delete);
        ao.delete(scheduledActionTO);
        ao.delete(scheduledActionTO);
        runningActionStorageService.deleteActionStatus(id);
        applicationContext.getBean(ActionManagerImpl.class).actionDeleted(id, ActionType.SCHEDULED);
        applicationContext.getBean(ScheduledActionJobManager.class).deleteActionCronJobSchedule(id);
    }

    @Override
    public void deleteDraftById(String id) {
        // the draft's own id follows the first "_" of the given id
        DraftScheduledActionTO draftScheduledActionTO = ao.get(DraftScheduledActionTO.class, id.split("_")[1]);
        // An id without "_" makes split return one element, so the index above throws
        // ArrayIndexOutOfBoundsException before this check; "draft_1234" looks up draft "1234".
        if (draftScheduledActionTO == null) {
            throw new NoSuchElementException();
        }
        Arrays.stream(draftScheduledActionTO.getDraftPostFunctions()).forEach(ao::delete);
        ao.delete(draftScheduledActionTO);
        applicationContext.getBean(ActionManagerImpl.class).actionCreated(ActionType.SCHEDULED);
    }

    @Override
    public List<ScheduledActionModel> listAll() {
        List<ScheduledActionTO> actions = asList(ao.find(ScheduledActionTO.class));
        // Sorted by name ignoring case with null names first: "beta", null, "Alpha" become null,
        // "Alpha", "beta".
        return actions
          .stream()
          .sorted(comparing(ActionTO::getName, nullsFirst(comparing(String::toLowerCase))))
          .map(ScheduledActionModel::from)
          .collect(Collectors.toList());
    }

    @Override
    public void promoteDraft(String draftId){
        DraftScheduledActionTO draft = ao.get(DraftScheduledActionTO.class, draftId);
        boolean isNewAction = false;
        if(draft == null){
            throw new NoSuchElementException();
        }

        // An invalid draft throws here, before either table is touched.
        ScheduledActionModel.from(draft).validate();

        // A live action sharing the draft's id means the draft edits that action; without one, a
        // new action is created under the draft id.
        ScheduledActionTO entity = ao.get(ScheduledActionTO.class, draftId);

        // The action with the draft's own id is excluded, so a draft editing an action may keep
        // its name.
        if(actionWithSameNameExists(draftId, draft.getName())){
            throw new IllegalArgumentException("A scheduled action with the same name exists");
        }

        if(entity == null){
            entity = ao.create(ScheduledActionTO.class, new DBParam("ID", draftId));
            isNewAction = true;
        }

        entity.setName(draft.getName());
        entity.setDescription(draft.getDescription());
        entity.setSchedule(draft.getSchedule());
        entity.setEnabled(draft.getEnabled());
        entity.setJql(draft.getJql());
        entity.setScheduleDesc(draft.getScheduleDesc());
        entity.setMaxIssues(draft.getMaxIssues());
        entity.setStopAtErrors(draft.getStopAtErrors());
        entity.setRunAsUser(draft.getRunAsUser());
        entity.setStopAtErrors(draft.getStopAtErrors());
        entity.save();

        // Live post functions are replaced by copies converted from the draft's, then the draft's
        // post functions and the draft row are deleted.
        postFunctionService.deletePostFunctions(asList(entity.getPostFunctions()));

        postFunctionService.savePostFunctions(
          entity,
          Arrays
            .stream(draft.getDraftPostFunctions())
            .map(PostFunctionModel::from)
            .collect(Collectors.toList()));

        postFunctionService.deleteDraftPostFunctions(asList(draft.getDraftPostFunctions()));
        ao.delete(draft);

        // A new action is announced and scheduled; an existing one is announced as updated and its
        // schedule is deleted and re-created.
        if (isNewAction) {
            applicationContext.getBean(ActionManagerImpl.class).actionCreated(ActionType.SCHEDULED);
            applicationContext.getBean(ScheduledActionJobManager.class).createActionCronJobSchedule(entity.getID());
        } else {
            applicationContext.getBean(ActionManagerImpl.class).actionUpdated(entity.getID(), ActionType.SCHEDULED);
            applicationContext.getBean(ScheduledActionJobManager.class).deleteActionCronJobSchedule(entity.getID());
            applicationContext.getBean(ScheduledActionJobManager.class).createActionCronJobSchedule(entity.getID());
        }
    }

    @Override
    public void duplicate(String id) {
        // getById throws NoSuchElementException for an unknown id.
        ScheduledActionModel original = getById(id);

        if (original == null) {
            throw new NoSuchElementException("Scheduled action " + id + " does not exist");
        }

        // The copy gets a fresh UUID, a "Copy of " prefix ("Nightly" becomes "Copy of Nightly")
        // and is stored disabled; no manager notification or cron schedule is made for it.
        ScheduledActionTO newAction = ao.create(ScheduledActionTO.class, new DBParam("ID", UUID.randomUUID().toString()));

        // set properties
        newAction.setStopAtErrors(original.isStopAtErrors());
        newAction.setName("Copy of " + original.getName());
        newAction.setDescription(original.getDescription());
        newAction.setSchedule(original.getSchedule());
        newAction.setEnabled(false);
        newAction.setJql(original.getJql());
        newAction.setScheduleDesc(original.getScheduleDesc());
        newAction.setMaxIssues(original.getMaxIssues());
        newAction.setStopAtErrors(original.isStopAtErrors());
        newAction.setRunAsUser(original.getRunAsUser());
        newAction.save();

        postFunctionService.savePostFunctions(
          newAction,
          original.getPostFunctions().stream().map( x -> {
              // Each copied post function has a null id, the same module key and order, a
              // configuration passed through ExecutionLogUtils.getConfigurationWithNewExtensionId,
              // and the new action's ID.
              return new PostFunctionModel(
                null,
                x.getPluginModuleKey(),
                ExecutionLogUtils.getConfigurationWithNewExtensionId(x.getConfiguration()),
                x.order,
                newAction.getID()
              );
          }).collect(Collectors.toList())
        );
    }
}
