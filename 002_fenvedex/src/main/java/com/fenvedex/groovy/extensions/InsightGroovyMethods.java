/*
 * Reads and writes the values of an Insight object's attribute, found by its name. Each method
 * looks up ObjectFacade by class name through the plugin class loader; if that class cannot be
 * found, it throws UnsupportedOperationException. Reads return null, one bare value or a list,
 * depending on how many values are stored. Writes build a new value list from the argument and
 * store it in place of the attribute's current values.
 */
package com.fenvedex.groovy.extensions;

import com.atlassian.jira.component.ComponentAccessor;
import com.google.common.collect.Lists;
import com.riadalabs.jira.plugins.insight.channel.external.api.facade.ObjectFacade;
import com.riadalabs.jira.plugins.insight.channel.external.api.facade.ObjectTypeAttributeFacade;
import com.riadalabs.jira.plugins.insight.common.exception.InsightException;
import com.riadalabs.jira.plugins.insight.services.model.MutableObjectAttributeBean;
import com.riadalabs.jira.plugins.insight.services.model.MutableObjectAttributeValueBean;
import com.riadalabs.jira.plugins.insight.services.model.ObjectAttributeBean;
import com.riadalabs.jira.plugins.insight.services.model.ObjectAttributeValueBean;
import com.riadalabs.jira.plugins.insight.services.model.ObjectBean;
import com.riadalabs.jira.plugins.insight.services.model.ObjectTypeAttributeBean;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class InsightGroovyMethods {

    public static Object getInsightAttributeValue(ObjectBean insightObject, String attributeName) {
        // Blank names are rejected before any Insight lookup.
        if (StringUtils.isBlank(attributeName)) {
            throw new IllegalArgumentException("Cannot take null as a parameter.");
        }
        try {
            // If the class is absent, the ClassNotFoundException is caught below and reported as
            // the app not being installed.
            Class objectFacadeClass = ComponentAccessor.getPluginAccessor().getClassLoader().loadClass("com.riadalabs.jira.plugins.insight.channel.external.api.facade.ObjectFacade");
            Object objectFacadeObj = ComponentAccessor.getOSGiComponentInstanceOfType(objectFacadeClass);

            ObjectAttributeBean objectAttrBeanObj = ((ObjectFacade) objectFacadeObj).loadObjectAttributeBean(insightObject.getId(), attributeName);
            // A null bean means the object has no stored entry for this attribute.
            if (objectAttrBeanObj == null) {
                return null;
            }
            List attributeValueBeans = objectAttrBeanObj.getObjectAttributeValueBeans();
            // Filled only in the multi-value branch below.
            List values = Lists.newArrayList();
            // An empty value list also gives null, so callers cannot tell it apart from a missing
            // attribute.
            if (attributeValueBeans.isEmpty()) {
                return null;
            }
            // One value comes back unwrapped. For example, a single value "A" returns "A", while
            // "A" and "B" return the list [A, B].
            if (attributeValueBeans.size() == 1) {
                ObjectAttributeValueBean valueBean = (ObjectAttributeValueBean) attributeValueBeans.get(0);
                return valueBean.getValue();
            } else {
                for (Object attributeValueBean : attributeValueBeans) {
                    ObjectAttributeValueBean valueBean = (ObjectAttributeValueBean) attributeValueBean;
                    values.add(valueBean.getValue());
                }
                return values;
            }
        } catch (ClassNotFoundException e) {
            throw new UnsupportedOperationException("Insight app is not installed");
        } catch (InsightException e) {
            // Insight failures are surfaced as bad arguments, with the cause appended to the
            // message.
            throw new IllegalArgumentException(e.getMessage() + e.getCause());
        }
    }

    /**
     * Replaces all of the attribute's values with value. A Collection becomes one value per
     * element; anything else becomes one value.
     */
    public static void setInsightAttributeValue(ObjectBean insightObject, String attributeName, Object value) {
        if (StringUtils.isBlank(attributeName)) {
            throw new IllegalArgumentException("Must provide attribute name");
        }
        try {
            Class objectFacadeClass = ComponentAccessor.getPluginAccessor().getClassLoader().loadClass("com.riadalabs.jira.plugins.insight.channel.external.api.facade.ObjectFacade");
            ObjectFacade objectFacadeObj = (ObjectFacade) ComponentAccessor.getOSGiComponentInstanceOfType(objectFacadeClass);
            ObjectTypeAttributeFacade objectTypeAttributeFacade = ComponentAccessor.getOSGiComponentInstanceOfType(ObjectTypeAttributeFacade.class);

            ObjectAttributeBean objectAttrBeanObj = objectFacadeObj.loadObjectAttributeBean(insightObject.getId(), attributeName);
            ObjectTypeAttributeBean objectTypeAttrBean = null;
            MutableObjectAttributeBean mutableObjectAttributeBean = null;
            // With no existing entry, the attribute type is found by exact, case-sensitive name
            // among the object type's attributes, taking the first match. The new bean is then
            // tied to the object id and that type id.
            if (objectAttrBeanObj == null) {
                List<ObjectTypeAttributeBean> objAttrTypeBeans = objectTypeAttributeFacade.findObjectTypeAttributeBeans(insightObject.getObjectTypeId());
                objectTypeAttrBean = objAttrTypeBeans.stream().filter(objAttrTypeBean -> objAttrTypeBean.getName().equals(attributeName)).findFirst().orElse(null);
                if (objectTypeAttrBean == null) {
                    // The name matches no attribute of the object type, so nothing is written.
                    throw new IllegalArgumentException("Must provide correct attribute name");
                }
                mutableObjectAttributeBean = new MutableObjectAttributeBean();
                mutableObjectAttributeBean.setObjectId(insightObject.getId());
                mutableObjectAttributeBean.setObjectTypeAttributeId(objectTypeAttrBean.getId());
            } else {
                // With an existing entry, its type bean is loaded by id and a mutable copy is
                // edited, so the stored attribute is updated rather than duplicated.
                objectTypeAttrBean = objectTypeAttributeFacade.loadObjectTypeAttributeBean(objectAttrBeanObj.getObjectTypeAttributeId());
                mutableObjectAttributeBean = objectAttrBeanObj.createMutable();
            }

            List list = Lists.newArrayList();
            // For example, the list [x, y] yields two value beans, while an empty collection
            // yields an empty list.
            if (value instanceof Collection) {
                for (Object valueObj : (Collection) value) {
                    MutableObjectAttributeValueBean mutableAttributeValueBean = new MutableObjectAttributeValueBean();
                    // The type bean is passed so the value can be set according to the attribute's
                    // type.
                    mutableAttributeValueBean.setValue(objectTypeAttrBean, valueObj);
                    list.add(mutableAttributeValueBean);
                }
            } else {
                MutableObjectAttributeValueBean mutableAttributeValueBean = new MutableObjectAttributeValueBean();
                mutableAttributeValueBean.setValue(objectTypeAttrBean, value);
                list.add(mutableAttributeValueBean);
            }

            // Overwrites the whole value list, so earlier values are not kept.
            mutableObjectAttributeBean.setObjectAttributeValueBeans(list);
            // Persists the change. Until this call, only the in-memory mutable bean has been
            // modified.
            objectFacadeObj.storeObjectAttributeBean(mutableObjectAttributeBean);
        } catch (ClassNotFoundException e) {
            // Reached when the Insight facade class is not found through the plugin class loader.
            throw new UnsupportedOperationException("Insight app is not installed" + e.getCause());
        } catch (InsightException e) {
            throw new IllegalArgumentException(e.getMessage() + e.getCause());
        }
    }
}
