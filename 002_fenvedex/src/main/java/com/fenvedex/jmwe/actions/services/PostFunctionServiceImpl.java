/*
 * Manages workflow post functions stored with ActiveObjects in two tables: editable drafts and
 * live rows. Each row is tied to an action and holds an XML configuration, a plugin module key and
 * an order. Drafts are created or updated one at a time through the upsert methods, then reordered
 * and reconfigured. savePostFunctions publishes them by replacing an action's live rows wholesale,
 * and copyPostFunctionsToDraft copies the other way. Rendering reads a draft's XML back into a
 * FunctionDescriptor and hands it to the module descriptor named by its plugin module key.
 */
package com.fenvedex.jmwe.actions.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowFunctionModuleDescriptor;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.plugin.PluginAccessor;
import com.fenvedex.jmwe.actions.JMWEWorkflowDescriptorUtil;
import com.fenvedex.jmwe.actions.models.ActionType;
import com.fenvedex.jmwe.actions.models.DraftPostFunctionViewModel;
import com.fenvedex.jmwe.actions.models.PostFunctionModel;
import com.fenvedex.jmwe.actions.storage.ActionTO;
import com.fenvedex.jmwe.actions.storage.DraftEventBasedActionTO;
import com.fenvedex.jmwe.actions.storage.DraftPostFunctionTO;
import com.fenvedex.jmwe.actions.storage.DraftScheduledActionTO;
import com.fenvedex.jmwe.actions.storage.PostFunctionTO;
import com.fenvedex.jmwe.sharedextensions.storage.DraftSharedActionTO;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks ActiveObjects to run each method in a transaction, so a replace in savePostFunctions, which
 * deletes and then creates rows, lands as one unit.
 */
@Transactional
public class PostFunctionServiceImpl implements PostFunctionService {

    // The AO entry point to the database
    private final ActiveObjects ao;
    private final PluginAccessor pluginAccessor;

    private static final Logger log = LoggerFactory.getLogger(PostFunctionServiceImpl.class);
    
    public PostFunctionServiceImpl(ActiveObjects ao, PluginAccessor pluginAccessor) {
        super();
        this.ao = ao;
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public DraftPostFunctionTO getDraftPostFunction(String postFunctionId) {
        // Searching for the draft post function with the specified id
        DraftPostFunctionTO[] postFunctions = ao.find(DraftPostFunctionTO.class, Query.select().where(" ID = ? ", postFunctionId));
        // Returns the first matching row, or null when no draft has this id;
        // updatePostFunctionPosition relies on that null to skip.
        if (postFunctions.length > 0) {
            return postFunctions[0];
        }
        return null;
    }

    @Override
    public void deletePostFunctions(List<PostFunctionTO> postFunctions) {
        for (PostFunctionTO postFunction : postFunctions) {
            ao.delete(postFunction);
        }
    }

    @Override
    public void deleteDraftPostFunction(DraftPostFunctionTO postFunction) {
        ao.delete(postFunction);
    }

    @Override
    public void savePostFunctions(ActionTO action, List<DraftPostFunctionTO> postFunctions) {
        // Removes every live post function of the action before recreating them, so the result is
        // an exact replacement; an empty draft list leaves the action with none.
        List<PostFunctionTO> existingPostFunctions = Arrays.asList(action.getPostFunctions());
        deletePostFunctions(existingPostFunctions);
        for (DraftPostFunctionTO draftFunction : postFunctions) {
            // The live row reuses the draft's ID, so a published function and its draft share an
            // id across the two tables.
            PostFunctionTO postFunction = ao.create(PostFunctionTO.class, new DBParam("ID", draftFunction.getID()));
            postFunction.setConfiguration(draftFunction.getConfiguration());
            postFunction.setPluginModuleKey(draftFunction.getPluginModuleKey());
            postFunction.setOrder(draftFunction.getOrder());
            postFunction.setAction(action);
            postFunction.save();
        }
    }
    
    @Override
    public void savePostFunctions(ActionTO action, Collection<PostFunctionModel> postFunctionsDescriptors) {
        List<PostFunctionTO> existingPostFunctions = Arrays.asList(action.getPostFunctions());
        deletePostFunctions(existingPostFunctions);
        postFunctionsDescriptors.forEach(pf -> {
            // Unlike the draft overload, each row gets a fresh random id, and its order is taken
            // from the model as given.
            String uuid = UUID.randomUUID().toString();
            PostFunctionTO postFunction = ao.create(PostFunctionTO.class, new DBParam("ID", uuid));
            postFunction.setConfiguration(pf.getConfiguration());
            postFunction.setPluginModuleKey(pf.getPluginModuleKey());
            postFunction.setOrder(pf.getOrder());
            postFunction.setAction(action);
            postFunction.save();
        });
    }

    @Override
    public void deleteDraftPostFunctions(List<DraftPostFunctionTO> postFunctions) {
        for (DraftPostFunctionTO postFunction : postFunctions) {
            ao.delete(postFunction);
        }
    }

    @Override
    public void upsert(PostFunctionModel model, ActionTO action, boolean draft) {
        // Routes to the draft or the live table; both paths set every field from the model and
        // save, creating the row when needed.
        if (draft) {
            upsertDraft(model, action);
        } else {
            upsert(model, action);
        }
    }

    @Override
    public void upsertDraft(PostFunctionModel model, ActionType type, String actionId) {
        ActionTO action = null;
        // Draft actions of each kind live in their own table, so the type picks which one to look
        // up; any other type leaves action null, and null is what gets set on the post function.
        switch (type) {
            case SHARED:
                action = ao.get(DraftSharedActionTO.class, actionId);
                break;
            case EVENT:
                action = ao.get(DraftEventBasedActionTO.class, actionId);
                break;
            case SCHEDULED:
                action = ao.get(DraftScheduledActionTO.class, actionId);
                break;
            default:
                break;
        }
        upsertDraft(model, action);
    }

    private void upsertDraft(PostFunctionModel model, ActionTO action) {
        DraftPostFunctionTO entity = null;
        // A non-empty id that is not yet stored is created under that same id, so a client-chosen
        // id is kept; with no id a random UUID is used.
        if (model.id != null && !model.id.isEmpty()) {
            entity = ao.get(DraftPostFunctionTO.class, model.id);
            if (entity == null) {
                entity = ao.create(DraftPostFunctionTO.class, new DBParam("ID", model.id));
            }
        } else {
            entity = ao.create(DraftPostFunctionTO.class, new DBParam("ID", UUID.randomUUID().toString()));
        }

        entity.setConfiguration(model.configuration);
        entity.setPluginModuleKey(model.pluginModuleKey);
        entity.setOrder(model.order);
        entity.setAction(action);
        entity.save();
    }

    private void upsert(PostFunctionModel model, ActionTO action) {
        PostFunctionTO entity = null;
        if (model.id != null) {
            entity = ao.get(PostFunctionTO.class, model.id);
        }
        // Unlike the draft path, an id that is not found gets a new random UUID instead of the
        // given one, so the model's id is not kept.
        if (model.id == null || entity == null) {
            entity = ao.create(PostFunctionTO.class, new DBParam("ID", UUID.randomUUID().toString()));
        }
        entity.setConfiguration(model.configuration);
        entity.setPluginModuleKey(model.pluginModuleKey);
        entity.setOrder(model.order);
        entity.setAction(action);
        entity.save();
    }
    
    @Override
    @SuppressWarnings("rawtypes")
    public void updateDraftPostFunction(Map parameters, DraftPostFunctionTO postFunction, AbstractWorkflowModuleDescriptor descriptor) {
        // Parses the draft's stored XML back into a descriptor so the new arguments merge into the
        // existing ones.
        FunctionDescriptor functionDescriptor = JMWEWorkflowDescriptorUtil.getFunctionDescriptorFromConfig(postFunction.getConfiguration());

        // The descriptor must be a WorkflowFunctionModuleDescriptor, otherwise this cast throws
        // ClassCastException.
        WorkflowFunctionModuleDescriptor functionModuleDescriptor = (WorkflowFunctionModuleDescriptor) descriptor;
        WorkflowPluginFunctionFactory workflowFunctionFactory = functionModuleDescriptor.getModule();
        // putAll overwrites the keys the factory returns and keeps the rest: stored args {a=1,
        // b=2} with factory output {b=3} become {a=1, b=3}.
        functionDescriptor.getArgs().putAll(workflowFunctionFactory.getDescriptorParams(parameters));
        String xmlConfiguration = JMWEWorkflowDescriptorUtil.descriptorToXML(functionDescriptor);

        postFunction.setConfiguration(xmlConfiguration);
        postFunction.save();
    }
    
    @Override
    public void updatePostFunctionPosition(String postFunctionId, int position) {
        DraftPostFunctionTO postFunction = getDraftPostFunction(postFunctionId);
        // An unknown id is ignored without raising an error.
        if (postFunction != null) {
            postFunction.setOrder(position);
            postFunction.save();
        }
    }
    
    @Override
    public List<DraftPostFunctionTO> getDraftPostFunctions(String draftActionId) {
        // Matches only rows whose ACTION_TYPE contains DRAFT, so post functions of a live action
        // with the same id are left out; results are sorted by ORDER ascending, and the returned
        // list is fixed-size and backed by the array.
        DraftPostFunctionTO[] postFunctions = ao.find(DraftPostFunctionTO.class, Query.select().where(" ACTION_ID = ? AND ACTION_TYPE LIKE ?", draftActionId, "%DRAFT%").order("ORDER ASC"));
        return Arrays.asList(postFunctions);
    }
    
    @Override
    public String getPostFunctionHtml(DraftPostFunctionTO postFunction, String resource) {
        return parsePostFunctionHtml(resource, postFunction.getConfiguration(), postFunction.getPluginModuleKey());
    }
    
    public String getPostFunctionHtml(DraftPostFunctionViewModel postFunction, String resource) {
    	return parsePostFunctionHtml(resource, postFunction.getConfiguration(), postFunction.getPluginModuleKey());
    }
    
    private String parsePostFunctionHtml(String resource, String configuration, String pluginModuleKey) {
    	FunctionDescriptor descriptor = JMWEWorkflowDescriptorUtil.getFunctionDescriptorFromConfig(configuration);

        // When no descriptor comes back from the configuration, null is returned instead of HTML.
        if (descriptor != null) {
            // The descriptor is attached to a mock result both ways, listed among its post
            // functions and given it as parent, so it renders as if it sat inside a real workflow
            // result.
            ResultDescriptor resultDescriptor = JMWEWorkflowDescriptorUtil.getMockResultDescriptor();
            resultDescriptor.getPostFunctions().add(descriptor);
            descriptor.setParent(resultDescriptor);

            AbstractWorkflowModuleDescriptor functionModuleDescriptor = JMWEWorkflowDescriptorUtil.getFunctionModuleDescriptor(pluginModuleKey);
            return functionModuleDescriptor.getHtml(resource, descriptor);
        }
        return null;
    }
    
    @Override
    public void copyPostFunctionsToDraft(List<PostFunctionModel> postFunctions, ActionTO draftAction){
        for (PostFunctionModel postFunction : postFunctions) {
            UUID uuid = UUID.randomUUID();
            // Each copy gets a fresh random id rather than the source's, making it a new row;
            // configuration, module key and order are copied as they are.
            DraftPostFunctionTO draftFunction = ao.create(DraftPostFunctionTO.class, new DBParam("ID", uuid.toString()));
            draftFunction.setConfiguration(postFunction.getConfiguration());
            draftFunction.setPluginModuleKey(postFunction.getPluginModuleKey());
            draftFunction.setOrder(postFunction.getOrder());
            draftFunction.setAction(draftAction);
            draftFunction.save();
        }
    }
    
    
    @Override
    public List<PostFunctionTO> getSharedActionsPFUsageInActionsList() {
        // Finds live post functions across all actions whose plugin module key contains
        // shared-action-function, sorted by ORDER ascending; drafts are not searched.
        PostFunctionTO[] result = ao.find(PostFunctionTO.class, Query.select().where(" PLUGIN_MODULE_KEY LIKE ?", "%shared-action-function%").order("ORDER ASC"));
        return Arrays.asList(result);
    }
    
}
