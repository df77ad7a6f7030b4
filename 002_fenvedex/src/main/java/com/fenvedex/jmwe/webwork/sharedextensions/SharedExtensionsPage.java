/*
 * Renders the shared extensions list page for administrators and accepts GET only. The view reads
 * the support entitlement number from getSEN and three pretty-printed JSON lists, one each for
 * shared actions, conditions and validators. Each list is fetched from its storage service on
 * every call.
 */
package com.fenvedex.jmwe.webwork.sharedextensions;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.sharedextensions.services.SharedActionStorageService;
import com.fenvedex.jmwe.sharedextensions.services.SharedConditionStorageService;
import com.fenvedex.jmwe.sharedextensions.services.SharedValidatorStorageService;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

@WebSudoRequired
@SupportedMethods({ RequestMethod.GET })
public class SharedExtensionsPage extends JiraWebActionSupport {

	private final PluginLicenseManager licenseManager;
	private final SharedActionStorageService sharedActionService;
	private final SharedConditionStorageService sharedConditionService;
	private final SharedValidatorStorageService sharedValidatorService;

	public SharedExtensionsPage(PluginLicenseManager licenseManager,
			SharedActionStorageService sharedActionService,
			SharedConditionStorageService sharedConditionService,
			SharedValidatorStorageService sharedValidatorService) {
		
		this.licenseManager = licenseManager;
		this.sharedActionService = sharedActionService;
		this.sharedConditionService = sharedConditionService;
		this.sharedValidatorService = sharedValidatorService;
	}

	// Does no work beyond rendering; all data comes from the getters the view calls.
	protected String doExecute() throws Exception {
		return "success";
	}

	// Null when no license is present or the license has no support entitlement number.
	public String getSEN() {
		if (this.licenseManager.getLicense().isDefined()) {
			return this.licenseManager.getLicense().get().getSupportEntitlementNumber().getOrElse((String) null);
		}
		return null;
	}

	// The flags passed to listAll are (true, true) here but (false, true) for conditions and
	// validators; the storage services define what they mean.
	public String getSerializedActionList() throws IOException {
		// A new mapper is built on each call, and the list is written as an indented JSON array.
		return new ObjectMapper().writerWithDefaultPrettyPrinter()
			.writeValueAsString(sharedActionService.listAll(true, true));
	}

	public String getSerializedConditionsList() throws IOException {
		return new ObjectMapper().writerWithDefaultPrettyPrinter()
			.writeValueAsString(sharedConditionService.listAll(false, true));
	}

	public String getSerializedValidatorsList() throws IOException {
		return new ObjectMapper().writerWithDefaultPrettyPrinter()
			.writeValueAsString(sharedValidatorService.listAll(false, true));
	}
}
