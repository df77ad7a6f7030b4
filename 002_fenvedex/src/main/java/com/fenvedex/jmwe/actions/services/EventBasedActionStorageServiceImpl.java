/*
 * Stores event-based actions through Active Objects, with live actions and drafts in separate
 * tables, each with its own post-function rows. upsert writes either a draft or a live row from a
 * model. promoteDraft copies a draft onto the live row with the same ID and then removes the
 * draft. After a live create, update or delete, the ActionManagerImpl bean is fetched from the
 * Spring context and told which cache entries to evict. The event is stored as JSON text, and
 * project and issue type lists as comma-separated strings.
 */
package com.fenvedex.jmwe.actions.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.fenvedex.jmwe.actions.models.ActionType;
import com.fenvedex.jmwe.actions.models.EventBasedActionModel;
import com.fenvedex.jmwe.actions.models.PostFunctionModel;
import com.fenvedex.jmwe.actions.storage.ActionTO;
import com.fenvedex.jmwe.actions.storage.DraftEventBasedActionTO;
import com.fenvedex.jmwe.actions.storage.EventBasedActionTO;
import com.fenvedex.jmwe.logging.ExecutionLogUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * Class-level Active Objects transaction, so the reads and writes inside each public method run in
 * one transaction.
 */
@Transactional
public class EventBasedActionStorageServiceImpl implements EventBasedActionStorageService {
    private static final Logger log = LoggerFactory.getLogger(EventBasedActionStorageServiceImpl.class);

    private final ActiveObjects ao;
    private final PostFunctionService postFunctionService;
    /**
     * Used to fetch ActionManagerImpl at call time. That class takes this service in its
     * constructor, so a constructor dependency in the other direction would form a cycle.
     */
    private final ApplicationContext applicationContext;

    public EventBasedActionStorageServiceImpl(ActiveObjects ao, PostFunctionService postFunctionService, ApplicationContext applicationContext) {
        this.ao = ao;
        this.postFunctionService = postFunctionService;
        this.applicationContext = applicationContext;
    }

    /**
     * Only the first row with that name is compared; the result is true when such a row exists and
     * has a different ID. Example: with a row named X under ID a1, (a1, X) gives false and (b2, X)
     * gives true.
     */
    public boolean actionWithSameNameExists(String id, String name) {
        EventBasedActionTO[] actionsWithSameName = ao.find(EventBasedActionTO.class, "NAME = ?", name);
        return actionsWithSameName.length > 0 && !actionsWithSameName[0].getID().equals(id);
    }

    public Optional<EventBasedActionModel> findById(String id) {
        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException("id cannot be blank or null");
        }
        // A missing row yields an empty Optional; a blank ID is rejected before any query.
        return Optional.ofNullable(ao.get(EventBasedActionTO.class, id)).map(EventBasedActionModel::from);
    }

    @Override
    public EventBasedActionModel getById(String id) {
        return findById(id).orElseThrow(() -> new NoSuchElementException("Event based action " + id + " does not exist"));
    }
    @Override
    public EventBasedActionModel getDraftById(String id){
        if (StringUtils.isBlank(id)) {
            throw new IllegalArgumentException("id cannot be blank or null");
        }
        // Reads only the draft table; a live action with this ID is not consulted.
        DraftEventBasedActionTO action = ao.get(DraftEventBasedActionTO.class,id);
        if(action != null){
            return EventBasedActionModel.from(action);
        }else{
            throw new NoSuchElementException("Draft Event based action " + id + " does not exist");
        }
    }

    @Override
    public EventBasedActionModel upsert(EventBasedActionModel model) {
        // The draft path skips validation, the duplicate-name check and cache eviction, since the
        // cache loader reads only live rows.
        if (model.isDraft()) {
            DraftEventBasedActionTO draft = null;
            // A model ID is used directly as the draft row key. Otherwise the draft ID is tried,
            // and if no row is found one is created under that draft ID or under a random UUID.
            if (model.getId() != null) {
                draft = ao.get(DraftEventBasedActionTO.class, model.getId());
            } else {
                if (model.getDraftId() != null) {
                    draft = ao.get(DraftEventBasedActionTO.class, model.getDraftId());
                }
                if (draft == null) {
                    String newId = Optional.ofNullable(model.getDraftId()).orElseGet(() -> UUID.randomUUID().toString());
                    draft = ao.create(DraftEventBasedActionTO.class, new DBParam("ID", newId));
                }
            }

            draft.setName(model.getName());
            draft.setDescription(model.getDescription());
            draft.setEnable(model.isEnable());

            try {
                draft.setEvent(new ObjectMapper().writeValueAsString(model.getEvent()));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            draft.setIgnoreJMWEChanges(model.isIgnoreJMWEChanges());
            // Lists are flattened with commas, e.g. projects [A, B] become "A,B", and an empty
            // list becomes an empty string.
            draft.setProjects(String.join(",", model.getProjects()));
            draft.setIssueTypes(String.join(",", model.getIssueTypes()));
            draft.setJQL(model.getJQL());
            draft.setGroovyExpression(model.getGroovyExpression());
            draft.setStopAtErrors(model.isStopAtErrors());
            draft.save();

            // Post functions are replaced as a whole: the existing draft rows are deleted first,
            // then each model post function is written against the draft with the draft flag set.
            postFunctionService.deleteDraftPostFunctions(Arrays.asList(draft.getDraftPostFunctions()));
            for (PostFunctionModel postFunction : model.getPostFunctions()) {
                postFunctionService.upsert(postFunction, draft, true);
            }

            // Re-read so that the returned model shows the post-function rows written above rather
            // than the state loaded before them.
            draft = ao.get(DraftEventBasedActionTO.class, draft.getID());
            return EventBasedActionModel.from(draft);
        } else {
            // Live path: the model must validate, and its name must not belong to another live
            // action, before any row is touched.
            model.validate();
            checkForDuplicateNames(model.getName(), model.getId());
            boolean isNewAction = true;
            EventBasedActionTO action;

            // A model ID selects an existing row and marks this as an update, which decides which
            // cache hook is called at the end.
            if (model.getId() != null) {
                isNewAction = false;
                action = ao.get(EventBasedActionTO.class, model.getId());
            } else {
                action = ao.create(EventBasedActionTO.class, new DBParam("ID", UUID.randomUUID().toString()));
            }

            action.setName(model.getName());
            action.setDescription(model.getDescription());
            action.setEnable(model.isEnable());
            try {
                action.setEvent(new ObjectMapper().writeValueAsString(model.getEvent()));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            action.setIgnoreJMWEChanges(model.isIgnoreJMWEChanges());
            action.setProjects(String.join(",", model.getProjects()));
            action.setIssueTypes(String.join(",", model.getIssueTypes()));
            action.setJQL(model.getJQL());
            action.setGroovyExpression(model.getGroovyExpression());
            action.setStopAtErrors(model.isStopAtErrors());
            action.save();

            postFunctionService.deletePostFunctions(Arrays.asList(action.getPostFunctions()));
            for (PostFunctionModel postFunction : model.getPostFunctions()) {
                postFunctionService.upsert(postFunction, action, false);
            }

            action = ao.get(EventBasedActionTO.class, action.getID());

            if(isNewAction){
                // A create evicts only the ID list for the type; an update also evicts this
                // action's entry.
                applicationContext.getBean(ActionManagerImpl.class).actionCreated(ActionType.EVENT);
            }else{
                applicationContext.getBean(ActionManagerImpl.class).actionUpdated(action.getID(),ActionType.EVENT);
            }

            return EventBasedActionModel.from(action);
        }
    }

    /**
     * As in actionWithSameNameExists, only the first match is checked, but a clash throws here.
     * Objects.equals makes a null id, as for a new action, clash with any existing name.
     */
    private void checkForDuplicateNames(String name, String id) {
        EventBasedActionTO[] sameNameActions = this.ao.find(EventBasedActionTO.class, Query.select().where("NAME = ?", name));
        if (sameNameActions.length > 0 && !Objects.equals(sameNameActions[0].getID(), id)) {
            throw new IllegalArgumentException("There is already an event-based action with the same name");
        }
    }

    public void deleteById(String id) {
        EventBasedActionTO eventBasedActionTO = this.ao.get(EventBasedActionTO.class, id);

        if (eventBasedActionTO == null) {
            throw new NoSuchElementException();
        }

        // Post-function rows are removed before the action row they belong to.
        Arrays.stream(eventBasedActionTO.getPostFunctions()).forEach(this.ao::delete);

        this.ao.delete(eventBasedActionTO);
        this.ao.delete(eventBasedActionTO);

        // Evicts this action's cache entry and its type's ID list once the rows are deleted.
        applicationContext.getBean(ActionManagerImpl.class).actionDeleted(id,ActionType.EVENT);
    }

    public void deleteDraftById(String id) {
        // The id must contain an underscore, and the second underscore-separated segment is used
        // as the draft key, e.g. "x_abc" looks up "abc". Without an underscore the index throws.
        DraftEventBasedActionTO draftEventBasedActionTO = this.ao.get(DraftEventBasedActionTO.class, id.split("_")[1]);

        if (draftEventBasedActionTO == null) {
            throw new NoSuchElementException();
        }

        Arrays.stream(draftEventBasedActionTO.getDraftPostFunctions()).forEach(this.ao::delete);

        // Deleting a draft does not notify the cache, whose loader reads only live rows.
        this.ao.delete(draftEventBasedActionTO);
    }

    public List<EventBasedActionModel> listAll() {
        List<EventBasedActionTO> actions = Arrays.asList(ao.find(EventBasedActionTO.class));
        // Sorted by name, ignoring case, with null names first, e.g. null, "alpha", "Beta".
        return actions.stream()
                .sorted(Comparator.comparing(ActionTO::getName, Comparator.nullsFirst(Comparator.comparing(String::toLowerCase))))
                .map(EventBasedActionModel::from)
                .collect(Collectors.toList());
    }


    /**
     * The draft's ID becomes the live row's ID, so promoting a draft whose ID matches a live
     * action overwrites that action instead of adding a new one.
     */
    public void promoteDraft(String draftId) {
        DraftEventBasedActionTO draft = this.ao.get(DraftEventBasedActionTO.class, draftId);
        boolean isNewAction = false;

        if (draft == null) {
            throw new NoSuchElementException();
        }

        // The draft is validated before any live row is read or written.
        EventBasedActionModel.from(draft).validate();
        EventBasedActionTO entity = this.ao.get(EventBasedActionTO.class, draftId);

        // Check if there are other event based actions with the same name
        if (actionWithSameNameExists(draftId, draft.getName())) {
            throw new IllegalArgumentException("An event-based action with the same name exists");
        }

        // Reuse existing row if it exists
        if (entity == null) {
            entity = this.ao.create(EventBasedActionTO.class, new DBParam("ID", draftId));
            isNewAction = true;
        }

        // Transfer action configurations
        entity.setName(draft.getName());
        entity.setDescription(draft.getDescription());
        entity.setEnable(draft.getEnable());
        // The draft already holds the event as JSON text, so it is copied without serializing it
        // again.
        entity.setEvent(draft.getEvent());
        entity.setIgnoreJMWEChanges(draft.getIgnoreJMWEChanges());
        entity.setProjects(draft.getProjects());
        entity.setIssueTypes(draft.getIssueTypes());
        entity.setJQL(draft.getJQL());
        entity.setGroovyExpression(draft.getGroovyExpression());
        entity.setStopAtErrors(draft.getStopAtErrors());
        entity.save();

        // Transfer post functions
        postFunctionService.deletePostFunctions(Arrays.asList(entity.getPostFunctions()));
        // The live post functions are replaced by models built from the draft rows. After that,
        // the draft rows and the draft itself are deleted, so no draft remains after promotion.
        postFunctionService.savePostFunctions(entity, Arrays.stream(draft.getDraftPostFunctions()).map(PostFunctionModel::from).collect(Collectors.toList()));

        // Delete draft post functions and draft entity
        postFunctionService.deleteDraftPostFunctions(Arrays.asList(draft.getDraftPostFunctions()));
        this.ao.delete(draft);

        // isNewAction is true only when no live row had this ID.
        if(isNewAction){
            applicationContext.getBean(ActionManagerImpl.class).actionCreated(ActionType.EVENT);
        }else{
            applicationContext.getBean(ActionManagerImpl.class).actionUpdated(entity.getID(),ActionType.EVENT);
        }
    }

    /**
     * Copies a live action under a new random ID, with "Copy of" before its name and the copy
     * disabled.
     */
    public void duplicate(String id) {
        EventBasedActionModel original = getById(id);
        if (original == null) {
            throw new NoSuchElementException("Event-based action " + id + " does not exist");
        }

        EventBasedActionTO newAction = ao.create(EventBasedActionTO.class, new DBParam("ID", UUID.randomUUID().toString()));
        newAction.setName("Copy of " + original.getName());
        newAction.setDescription(original.getDescription());
        newAction.setEnable(false);
        try {
            newAction.setEvent(new ObjectMapper().writeValueAsString(original.getEvent()));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot serialize event configuration");
        }
        newAction.setIgnoreJMWEChanges(original.isIgnoreJMWEChanges());
        // Null project or issue type lists are stored as empty strings.
        newAction.setProjects(original.getProjects() == null ? "" : String.join(",", original.getProjects()));
        newAction.setIssueTypes(original.getIssueTypes() == null ? "" : String.join(",", original.getIssueTypes()));
        newAction.setJQL(original.getJQL());
        newAction.setGroovyExpression(original.getGroovyExpression());
        newAction.setStopAtErrors(original.isStopAtErrors());
        newAction.save();

        List<PostFunctionModel> postFunctions = original.getPostFunctions().stream().map(x -> {
            // Each copied post function gets a null ID of its own, a configuration rewritten with
            // a new extension ID, the source's order and the new action's ID.
            return new PostFunctionModel(null, x.getPluginModuleKey(), ExecutionLogUtils.getConfigurationWithNewExtensionId(x.getConfiguration()), x.order, newAction.getID());
        }).collect(Collectors.toList());

        postFunctionService.savePostFunctions(newAction, postFunctions);
    }

}
