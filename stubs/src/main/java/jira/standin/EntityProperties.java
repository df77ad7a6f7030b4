// Stand-in for Jira's entity property services (issue, project, user and comment properties) (the plug-in's host), written for this project from its callers.
package jira.standin;

import com.atlassian.jira.bc.issue.comment.property.CommentPropertyService;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.bc.user.UserPropertyService;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyOptions;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** The properties of one kind of entity: JSON values by entity id and key, each value checked to be JSON. */
public class EntityProperties<E> implements EntityPropertyService<E> {
    private static final AtomicLong IDS = new AtomicLong(10000);
    private final Map<Long, Map<String, EntityProperty>> properties = new LinkedHashMap<>();

    public static class Issues extends EntityProperties<Issue> implements IssuePropertyService {
    }

    public static class Projects extends EntityProperties<Project> implements ProjectPropertyService {
    }

    public static class Users extends EntityProperties<ApplicationUser> implements UserPropertyService {
    }

    public static class Comments extends EntityProperties<Comment> implements CommentPropertyService {
    }

    synchronized void put(Long entityId, String key, String json) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        EntityProperty old = properties.getOrDefault(entityId, Map.of()).get(key);
        Long id = old != null ? old.getId() : IDS.incrementAndGet();
        Timestamp created = old != null ? old.getCreated() : now;
        properties.computeIfAbsent(entityId, e -> new LinkedHashMap<>()).put(key, new EntityProperty() {
            public Long getId() {
                return id;
            }

            public String getValue() {
                return json;
            }

            public Timestamp getCreated() {
                return created;
            }
        });
    }

    @Override
    public synchronized PropertyResult getProperty(ApplicationUser user, Long entityId, String propertyKey, EntityPropertyOptions options) {
        // The user and options are ignored, so anyone gets the property here, while Jira first
        // checks that the user may see the entity.
        return new PropertyResult(new SimpleErrorCollection(), properties.getOrDefault(entityId, Map.of()).get(propertyKey));
    }

    public PropertyResult getProperty(ApplicationUser user, Long entityId, String propertyKey) {
        return getProperty(user, entityId, propertyKey, null);
    }

    @Override
    public SetPropertyValidationResult validateSetProperty(ApplicationUser user, Long entityId, PropertyInput input,
                                                           EntityPropertyOptions options) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        // Only a null id counts as a missing entity here, while Jira looks the entity up.
        if (entityId == null) {
            errors.addErrorMessage("The entity does not exist.");
        }
        if (input.getPropertyKey() == null || input.getPropertyKey().isEmpty() || input.getPropertyKey().length() > 255) {
            errors.addError("propertyKey", "The property key must be between 1 and 255 characters long.");
        }
        try {
            new org.codehaus.jackson.map.ObjectMapper().readTree(input.getPropertyValue());
        } catch (Exception e) {
            errors.addError("propertyValue", "The property value must be valid JSON: " + e.getMessage());
        }
        return new SetPropertyValidationResult(errors, entityId, input);
    }

    @Override
    public PropertyResult setProperty(ApplicationUser user, SetPropertyValidationResult result) {
        if (!result.isValid()) {
            throw new IllegalStateException("The property can not be set with an invalid validation result.");
        }
        put(result.getEntityId(), result.getPropertyInput().getPropertyKey(), result.getPropertyInput().getPropertyValue());
        return getProperty(user, result.getEntityId(), result.getPropertyInput().getPropertyKey());
    }

    @Override
    public synchronized DeletePropertyValidationResult validateDeleteProperty(ApplicationUser user, Long entityId, String propertyKey,
                                                                              EntityPropertyOptions options) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        if (!properties.getOrDefault(entityId, Map.of()).containsKey(propertyKey)) {
            errors.addErrorMessage("The property with key '" + propertyKey + "' does not exist.");
        }
        return new DeletePropertyValidationResult(errors, entityId, propertyKey);
    }

    @Override
    public synchronized void deleteProperty(ApplicationUser user, DeletePropertyValidationResult result) {
        properties.getOrDefault(result.getEntityId(), new LinkedHashMap<>()).remove(result.getPropertyKey());
    }
}
