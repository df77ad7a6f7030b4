// Stand-in for Jira's EntityPropertyService (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.entity.property;

import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import io.atlassian.fugue.Option;

/** The properties (JSON values by key) of one kind of entity. */
public interface EntityPropertyService<E> {
    PropertyResult getProperty(ApplicationUser user, Long entityId, String propertyKey, EntityPropertyOptions options);

    SetPropertyValidationResult validateSetProperty(ApplicationUser user, Long entityId, PropertyInput propertyInput,
                                                    EntityPropertyOptions options);

    PropertyResult setProperty(ApplicationUser user, SetPropertyValidationResult propertyValidationResult);

    DeletePropertyValidationResult validateDeleteProperty(ApplicationUser user, Long entityId, String propertyKey,
                                                          EntityPropertyOptions options);

    void deleteProperty(ApplicationUser user, DeletePropertyValidationResult validationResult);

    class PropertyInput {
        private final String propertyValue;
        private final String propertyKey;

        public PropertyInput(String propertyValue, String propertyKey) {
            this.propertyValue = propertyValue;
            this.propertyKey = propertyKey;
        }

        public String getPropertyValue() {
            return propertyValue;
        }

        public String getPropertyKey() {
            return propertyKey;
        }
    }

    class PropertyResult extends ServiceResultImpl {
        private final EntityProperty entityProperty;

        public PropertyResult(ErrorCollection errors, EntityProperty entityProperty) {
            super(errors);
            this.entityProperty = entityProperty;
        }

        public Option<EntityProperty> getEntityProperty() {
            return Option.option(entityProperty);
        }
    }

    class SetPropertyValidationResult extends ServiceResultImpl {
        private final Long entityId;
        private final PropertyInput propertyInput;

        public SetPropertyValidationResult(ErrorCollection errors, Long entityId, PropertyInput propertyInput) {
            super(errors);
            this.entityId = entityId;
            this.propertyInput = propertyInput;
        }

        public Long getEntityId() {
            return entityId;
        }

        public PropertyInput getPropertyInput() {
            return propertyInput;
        }
    }

    class DeletePropertyValidationResult extends ServiceResultImpl {
        private final Long entityId;
        private final String propertyKey;

        public DeletePropertyValidationResult(ErrorCollection errors, Long entityId, String propertyKey) {
            super(errors);
            this.entityId = entityId;
            this.propertyKey = propertyKey;
        }

        public Long getEntityId() {
            return entityId;
        }

        public String getPropertyKey() {
            return propertyKey;
        }
    }
}
