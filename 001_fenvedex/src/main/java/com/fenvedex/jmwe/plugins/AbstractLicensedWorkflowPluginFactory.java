/*
 * Base class for workflow extension factories that adds licence state to the Velocity parameters
 * of their configuration screens. Subclasses get the licence storage manager and a logger named
 * after their concrete class. A static helper returns a custom field's description by name.
 */
package com.fenvedex.jmwe.plugins;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.license.storage.lib.PluginLicenseStoragePluginUnresolvedException;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLicensedWorkflowPluginFactory
		extends AbstractWorkflowPluginFactory {
	static final String IS_ON_DEMAND = "isOnDemand";

	protected final ThirdPartyPluginLicenseStorageManager licenseManager;
	protected final Logger log = LoggerFactory.getLogger(getClass());

	protected AbstractLicensedWorkflowPluginFactory(
			final ThirdPartyPluginLicenseStorageManager licenseManager) {
		this.licenseManager = licenseManager;
	}

	@Override
	public Map<String, Object> getVelocityParams(String resourceName,
	                                             AbstractDescriptor descriptor) {
		final Map<String,Object> velocityParams = super.getVelocityParams(resourceName, descriptor);
		// The isOnDemand flag is added only when true, so templates find it absent otherwise.
		if (licenseManager.isOnDemand()) {
			velocityParams.put(IS_ON_DEMAND, "true");
		}
		// On-premise instances always get a licence check, while on-demand ones get it only after
		// a fixed cutoff. This Date constructor takes the year as an offset from 1900, hence the
		// subtraction.
		if (!licenseManager.isOnDemand() || new Date().after(new Date(2017-1900, Calendar.MARCH, 1))) {
			try {
				// Any problem reaches the template under licenseError. A licence with an error
				// names that error, and a missing licence and an unresolved License Storage plugin
				// each get their own message.
				if (licenseManager.getLicense().isDefined()) {
					PluginLicense pluginLicense = licenseManager.getLicense().get();
					if (pluginLicense.getError().isDefined()) {
						velocityParams.put("licenseError",
								"Your Jira Misc Workflow Extensions license has an error: " + pluginLicense.getError().get().name());
					}
				} else {
					velocityParams.put("licenseError", "You don't have a Jira Misc Workflow Extensions license.");
				}
			} catch (PluginLicenseStoragePluginUnresolvedException e) {
				velocityParams.put("licenseError", "Could not find License Storage plugin.");
			}
		}
		return velocityParams;
	}



	public static String getFieldDesc(String customFieldName) {
		CustomFieldManager cfm = (CustomFieldManager) ComponentAccessor.getComponent(CustomFieldManager.class);
		CustomField  customField = cfm.getCustomFieldObjectByName(customFieldName);
		// An unknown name yields an empty string instead of null.
		if (customField == null) return "";
		return customField.getDescription();
	}

}
