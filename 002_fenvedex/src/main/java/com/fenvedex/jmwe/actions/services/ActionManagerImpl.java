/*
 * Caches action lookups in two Atlassian caches: one maps an action ID and type to the action, the
 * other maps a type to the IDs of its actions. On a miss, loader lambdas pick the shared,
 * event-based or scheduled storage service by action type and read from it. Storage code calls
 * actionCreated, actionUpdated and actionDeleted after writes, which evicts the affected entries
 * so the next read reloads from storage.
 */
package com.fenvedex.jmwe.actions.services;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.fugue.Option;
import com.google.common.collect.Lists;
import com.fenvedex.jmwe.actions.models.ActionModel;
import com.fenvedex.jmwe.actions.models.ActionType;
import com.fenvedex.jmwe.sharedextensions.services.SharedActionStorageService;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionManagerImpl implements ActionManager {
    private final SharedActionStorageService sharedActionService;
    private final EventBasedActionStorageService eventsActionService;
    private final ScheduledActionStorageService scheduledActionService;

    /**
     * Values are wrapped in Option so that a lookup that finds nothing is cached as none; the
     * loader never returns a null value.
     */
    private final Cache<ActionId, Option<ActionModel>> actionCache;
    /**
     * Keyed by type alone, so any change to one action of a type drops the whole ID list for that
     * type.
     */
    private final Cache<ActionType, List<String>> actionListCache;
    private final Logger log = LoggerFactory.getLogger(ActionManagerImpl.class);

    public ActionManagerImpl(SharedActionStorageService sharedActionService, EventBasedActionStorageService eventsActionService, ScheduledActionStorageService scheduledActionService, CacheManager cacheManager) {
        this.sharedActionService = sharedActionService;
        this.eventsActionService = eventsActionService;
        this.scheduledActionService = scheduledActionService;

        // Replicates by invalidation, so a removal on one node drops the entry on the other nodes,
        // which then reload it. Entries expire five minutes after being written, and at most 500
        // are held.
        this.actionCache = cacheManager.getCache(
                ActionManager.class.getName() + ".actionCache",
                actionId -> {
                    // A blank ID, or a type matched by no case, leaves action null and yields none
                    // without calling any storage service.
                    ActionModel action = null;
                    String id = actionId.actionId;
                    if (StringUtils.isNotBlank(id)) {
                        switch (actionId.actionType) {
                            case SHARED:
                                action = this.sharedActionService.getById(id, false);
                                break;
                            case EVENT:
                                action = this.eventsActionService.getById(id);
                                break;
                            case SCHEDULED:
                                action = this.scheduledActionService.getById(id);
                                break;
                        }
                    }
                    if(action == null) {
                        return Option.none();
                    }
                    return Option.option(action);
                },
                new CacheSettingsBuilder()
                        .replicateViaInvalidation()
                        .replicateSynchronously()
                        .flushable()
                        .remote()
                        .expireAfterWrite(5,TimeUnit.MINUTES)
                        .maxEntries(500)
                        .build()
        );

        // Replicates by copying the list to other nodes. It holds at most three entries, one per
        // type the loader handles, and each expires an hour after being written.
        this.actionListCache = cacheManager.getCache(
                ActionManager.class.getName() + ".actionListCache",
                actionType -> {
                    List<String> actionList = Lists.newArrayList();
                    switch (actionType) {
                        case SHARED:
                            // Only the IDs of the returned models are kept; the two false flags go
                            // to listAll unchanged.
                            return this.sharedActionService.listAll(false,false)
                                    .stream()
                                    .map(ActionModel::getId)
                                    .collect(Collectors.toList());
                        case EVENT:
                            return this.eventsActionService.listAll()
                                    .stream()
                                    .map(ActionModel::getId)
                                    .collect(Collectors.toList());
                        case SCHEDULED:
                            return this.scheduledActionService.listAll()
                                    .stream()
                                    .map(ActionModel::getId)
                                    .collect(Collectors.toList());
                    }
                    // Reached only for a type matched by no case, so such a type maps to an empty
                    // list.
                    return actionList;
                },
                new CacheSettingsBuilder()
                        .replicateViaCopy()
                        .replicateSynchronously()
                        .flushable()
                        .remote()
                        .expireAfterWrite(60,TimeUnit.MINUTES)
                        .maxEntries(3)
                        .build()
        );
    }

    public ActionModel getActionFromCache(String actionId, ActionType actionType){
        // Returns null when the loader found no action, because none unwraps to null.
        return actionCache.get(new ActionId(actionId,actionType)).getOrNull();
    }

    public List<String> getActionIdListFromCache(ActionType actionType){
        return actionListCache.get(actionType);
    }

    /**
     * Both entries are evicted because an update can change the action itself, and the event
     * listAll orders IDs by name, so a rename can change the order of the cached list.
     */
    public void actionUpdated(String actionId, ActionType actionType){
        actionCache.remove(new ActionId(actionId,actionType));
        actionListCache.remove(actionType);
    }

    /**
     * A new action has no cached entry yet, so only the ID list for its type is evicted.
     */
    public void actionCreated(ActionType actionType){
        actionListCache.remove(actionType);
    }

    public void actionDeleted(String actionId,ActionType actionType){
        actionCache.remove(new ActionId(actionId,actionType));
        actionListCache.remove(actionType);
    }

    /**
     * Cache key that pairs an ID with its type, so the same ID under two types gives two separate
     * entries. It is serializable because the cache is remote and keys can pass between nodes.
     */
    private static class ActionId implements Serializable {
        final String actionId;
        final ActionType actionType;

        public ActionId(String actionId, ActionType actionType){
            this.actionId = actionId;
            this.actionType = actionType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(actionId, actionType);
        }

        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof ActionId)) {
                return false;
            }
            ActionId ck = (ActionId) obj;
            return Objects.equals(actionId, ck.actionId)
                    && Objects.equals(actionType, ck.actionType);
        }
    }
}
