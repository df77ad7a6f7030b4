// Stand-in for Insight (assets: object types with attributes, objects with attribute values) (the plug-in's host), written for this project from its callers.
package jira.standin;

import com.riadalabs.jira.plugins.insight.channel.external.api.facade.ObjectFacade;
import com.riadalabs.jira.plugins.insight.channel.external.api.facade.ObjectTypeAttributeFacade;
import com.riadalabs.jira.plugins.insight.common.exception.InsightException;
import com.riadalabs.jira.plugins.insight.services.model.MutableObjectAttributeBean;
import com.riadalabs.jira.plugins.insight.services.model.MutableObjectAttributeValueBean;
import com.riadalabs.jira.plugins.insight.services.model.ObjectAttributeBean;
import com.riadalabs.jira.plugins.insight.services.model.ObjectBean;
import com.riadalabs.jira.plugins.insight.services.model.ObjectTypeAttributeBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Insight objects ("KEY-n") of object types with named attributes; each object keeps its attributes' values. */
public class Insight implements ObjectFacade, ObjectTypeAttributeFacade {
    private final Map<Integer, ObjectBean> objects = new LinkedHashMap<>();
    private final Map<Integer, ObjectTypeAttributeBean> attributes = new LinkedHashMap<>();
    /** object id -> attribute id -> stored attribute */
    private final Map<Integer, Map<Integer, ObjectAttributeBean>> values = new LinkedHashMap<>();
    private int ids;

    /** An object type's attributes, by name; returns the object type's id. */
    public synchronized int addObjectType(List<String> attributeNames) {
        int objectTypeId = ++ids;
        for (String name : attributeNames) {
            int id = ++ids;
            attributes.put(id, new ObjectTypeAttributeBean(id, name, objectTypeId));
        }
        return objectTypeId;
    }

    public synchronized ObjectBean addObject(int objectTypeId, String keyPrefix, String label) {
        ObjectBean object = new ObjectBean();
        object.setId(++ids);
        object.setObjectTypeId(objectTypeId);
        object.setLabel(label);
        object.setObjectKey(keyPrefix + "-" + object.getId());
        objects.put(object.getId(), object);
        return object;
    }

    @Override
    public synchronized ObjectBean loadObjectBean(String objectKey) throws InsightException {
        return objects.values().stream().filter(o -> o.getObjectKey().equals(objectKey)).findFirst()
                .orElseThrow(() -> new InsightException("No object with key " + objectKey));
    }

    @Override
    public synchronized ObjectAttributeBean loadObjectAttributeBean(int objectId, String attributeName) throws InsightException {
        ObjectBean object = objects.get(objectId);
        if (object == null) {
            throw new InsightException("No object with id " + objectId);
        }
        for (ObjectAttributeBean stored : values.getOrDefault(objectId, Map.of()).values()) {
            if (attributes.get(stored.getObjectTypeAttributeId()).getName().equals(attributeName)) {
                return stored;
            }
        }
        return null;
    }

    @Override
    public synchronized ObjectAttributeBean storeObjectAttributeBean(MutableObjectAttributeBean bean) throws InsightException {
        ObjectTypeAttributeBean attribute = attributes.get(bean.getObjectTypeAttributeId());
        ObjectBean object = objects.get(bean.getObjectId());
        if (attribute == null || object == null || !attribute.getObjectTypeId().equals(object.getObjectTypeId())) {
            throw new InsightException("Attribute " + bean.getObjectTypeAttributeId() + " is not an attribute of object " + bean.getObjectId());
        }
        MutableObjectAttributeBean stored = bean.createMutable();
        stored.setObjectAttributeValueBeans(bean.getObjectAttributeValueBeans().stream()
                .filter(v -> v.getValue() != null).collect(Collectors.toList()));
        values.computeIfAbsent(object.getId(), o -> new LinkedHashMap<>()).put(attribute.getId(), stored);
        return stored;
    }

    /** Sets an attribute of an object (set-up). */
    public void setAttribute(ObjectBean object, String attributeName, Object value) throws InsightException {
        ObjectTypeAttributeBean attribute = findObjectTypeAttributeBeans(object.getObjectTypeId()).stream()
                .filter(a -> a.getName().equals(attributeName)).findFirst().orElseThrow(() -> new InsightException("No attribute " + attributeName));
        MutableObjectAttributeBean bean = new MutableObjectAttributeBean();
        bean.setObjectId(object.getId());
        bean.setObjectTypeAttributeId(attribute.getId());
        MutableObjectAttributeValueBean valueBean = new MutableObjectAttributeValueBean();
        valueBean.setValue(attribute, value);
        bean.setObjectAttributeValueBeans(List.of(valueBean));
        storeObjectAttributeBean(bean);
    }

    @Override
    public synchronized List<ObjectTypeAttributeBean> findObjectTypeAttributeBeans(int objectTypeId) {
        return attributes.values().stream().filter(a -> a.getObjectTypeId() == objectTypeId).collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public synchronized ObjectTypeAttributeBean loadObjectTypeAttributeBean(int id) throws InsightException {
        ObjectTypeAttributeBean attribute = attributes.get(id);
        if (attribute == null) {
            throw new InsightException("No object type attribute with id " + id);
        }
        return attribute;
    }
}
