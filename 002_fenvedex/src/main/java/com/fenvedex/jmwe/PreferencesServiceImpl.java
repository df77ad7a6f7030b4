/*
 * Keeps plugin-wide preferences in the global SAL plugin settings, one string key per preference.
 * Enums, ints and booleans are turned into strings when written and parsed back when read, with a
 * fixed default when the key is absent. Nothing is cached: every method fetches the global
 * settings at call time, so a write is seen by the next read. shouldThrowException combines the
 * stored exception mode with the current user's global permissions.
 */
package com.fenvedex.jmwe;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class PreferencesServiceImpl implements PreferencesService
{
	/**
	 * Every method asks this factory for the global settings on each call rather than holding a
	 * settings object.
	 */
	private final PluginSettingsFactory	pluginSettingsFactory;
	/**
	 * Used only by shouldThrowException to check administrator rights.
	 */
	private final GlobalPermissionManager globalPermissionManager;

	@Inject
	public PreferencesServiceImpl(final PluginSettingsFactory pluginSettingsFactory, final GlobalPermissionManager globalPermissionManager)
	{
		this.globalPermissionManager = globalPermissionManager;
		this.pluginSettingsFactory = pluginSettingsFactory;
	}

	@Override
	public ExceptionMode getThrowExceptions()
	{
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		// Besides the enum names written by setThrowExceptions, the stored value may be "true" or
		// "false", which map to ALL and NONE. An unset key gives ADMIN.
		String val = (String)settings.get("com.fenvedex.jmwe.prefs.throwExceptions");
		if (val == null)
		{
			return ExceptionMode.ADMIN;
		}
		else if ("true".equals(val))
			return ExceptionMode.ALL;
		else if ("false".equals(val))
			return ExceptionMode.NONE;

		// Any other string that is not an ExceptionMode constant name makes valueOf throw
		// IllegalArgumentException.
		return ExceptionMode.valueOf(val);
	}

	@Override
	public ShowTransitionsTabMode getShowTransitionsTab()
	{
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		String val = (String)settings.get("com.fenvedex.jmwe.prefs.showTransitionsTab");
		// An unset key and "true" both give ALWAYS, so the tab shows until something stores NEVER
		// or another mode.
		if (val == null)
		{
			return ShowTransitionsTabMode.ALWAYS;
		}
		else if ("true".equals(val))
			return ShowTransitionsTabMode.ALWAYS;
		else if ("false".equals(val))
			return ShowTransitionsTabMode.NEVER;

		return ShowTransitionsTabMode.valueOf(val);
	}

	@Override
	public void setShowTransitionsTab(ShowTransitionsTabMode show)
	{
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		// The getter reads this back with valueOf, so the round trip depends on toString returning
		// the constant's name.
		String val = show.toString();
		settings.put("com.fenvedex.jmwe.prefs.showTransitionsTab", val);
	}

	@Override
	public String getShowTransitionsTabScript()
	{
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		// Returns null when no script has been stored.
		return (String) settings.get("com.fenvedex.jmwe.prefs.showTransitionsTabScript");
	}

	@Override
	public void setShowTransitionsTabScript(String script)
	{
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		settings.put("com.fenvedex.jmwe.prefs.showTransitionsTabScript", script);
	}

	@Override
	public void setThrowExceptions(ExceptionMode exceptionMode)
	{
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		// Stored with name(), which is exactly what valueOf in getThrowExceptions expects.
		settings.put("com.fenvedex.jmwe.prefs.throwExceptions", exceptionMode.name());
	}

	@Override
	public void clearThrowExceptions() {
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		// Once the key is removed, getThrowExceptions falls back to ADMIN.
		settings.remove("com.fenvedex.jmwe.prefs.throwExceptions");
	}

	@Override
	public boolean shouldThrowException(ApplicationUser currentUser) {
		// For example, with mode ADMIN a null user gets false, and a user holding only
		// SYSTEM_ADMIN gets true.
		switch (getThrowExceptions())
		{
			case NONE:
				return false;
			case ALL:
				return true;
			// Reached for ADMIN, including the unset default. NONE and ALL are decided above
			// without looking at the user.
			default:
				// only if ADMIN and right to administer or system admin
				return currentUser != null &&
						(globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, currentUser)
								|| globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, currentUser));
		}
	}

	@Override
	public void setMaxLogsPerFunction(int maxLogsPerFunction) {
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		// Written as a decimal string, for example 20 becomes "20", under the same key that
		// getMaxLogsPerWorflowExtension parses.
		settings.put("com.fenvedex.jmwe.prefs.maxLogsPerWorkflowExtension", String.valueOf(maxLogsPerFunction));
	}

	@Override
	public int getMaxLogsPerWorflowExtension() {
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		String maxLogsPerFunction = ((String)settings.get("com.fenvedex.jmwe.prefs.maxLogsPerWorkflowExtension"));
		if (maxLogsPerFunction == null) {
			// Default of 15 when no limit has been stored.
			return 15;
		}
		// A stored value that is not a valid int makes parseInt throw NumberFormatException.
		return Integer.parseInt(maxLogsPerFunction);
	}

	@Override
	public void setMaxErrorLogsPerFunction(int maxErrorLogsPerFunction) {
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		// Shares its key with getMaxErrorLogsPerWorkflowExtension, stored as a decimal string.
		settings.put("com.fenvedex.jmwe.prefs.maxErrorLogsPerWorkflowExtension", String.valueOf(maxErrorLogsPerFunction));
	}

	@Override
	public int getMaxErrorLogsPerWorkflowExtension() {
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		String maxErrorLogsPerFunction = ((String)settings.get("com.fenvedex.jmwe.prefs.maxErrorLogsPerWorkflowExtension"));
		if (maxErrorLogsPerFunction == null) {
			// Default of 10 when no error-log limit has been stored.
			return 10;
		}
		return Integer.parseInt(maxErrorLogsPerFunction);
	}

	@Override
	public void setWarningWebhookUrl(String warningWebhookUrl) {
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		settings.put("com.fenvedex.jmwe.prefs.warningWebhookUrl", warningWebhookUrl);

	}

	@Override
	public String getWarningWebhookUrl() {
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		return (String) settings.get("com.fenvedex.jmwe.prefs.warningWebhookUrl");
	}

	@Override
	public void setFailureWebhookUrl(String failureWebhookUrl) {
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		settings.put("com.fenvedex.jmwe.prefs.failureWebhookUrl", failureWebhookUrl);
	}

	@Override
	public String getFailureWebhookUrl() {
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		return (String) settings.get("com.fenvedex.jmwe.prefs.failureWebhookUrl");
	}

	@Override
	public void setSendLogsNotificationActive(boolean sendLogsNotificationActive) {
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		// Stored as "true" or "false" and parsed back by isSendLogsNotification.
		settings.put("com.fenvedex.jmwe.prefs.sendLogsNotificationActive", String.valueOf(sendLogsNotificationActive));
	}

	@Override
	public boolean isSendLogsNotification() {
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		String sendLogsNotificationActive = ((String)settings.get("com.fenvedex.jmwe.prefs.sendLogsNotificationActive"));
		if (sendLogsNotificationActive == null) {
			return false;
		}
		else {
			// parseBoolean gives true only for "true", ignoring case. Any other stored text reads
			// as false, just like the unset case above.
			return Boolean.parseBoolean(sendLogsNotificationActive);
		}
	}

	@Override
	public void setLogType(LogType logType){
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		// Read back with LogType.valueOf, so toString must yield the constant name.
		settings.put("com.fenvedex.jmwe.prefs.logType", logType.toString());
	}

	@Override
	public LogType getLogType(){
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		String logType = (String)settings.get("com.fenvedex.jmwe.prefs.logType");
		// An unset key gives ERRORS_ONLY. An unknown name makes valueOf throw
		// IllegalArgumentException.
		return logType == null ? LogType.ERRORS_ONLY : LogType.valueOf(logType);
	}

	@Override
	public void setLogRecipientGroups(String logRecipientGroups){
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		// Kept as one string exactly as given. No splitting or checking happens here.
		settings.put("com.fenvedex.jmwe.prefs.recipientGroups", logRecipientGroups);
	}

	@Override
	public String getLogRecipientGroups(){
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		return (String)settings.get("com.fenvedex.jmwe.prefs.recipientGroups");
	}

	@Override
	public void setLogRecipients(String logRecipients){
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		// Like the groups value, stored verbatim, and the getter returns null when unset.
		settings.put("com.fenvedex.jmwe.prefs.recipients", logRecipients);
	}

	@Override
	public String getLogRecipients(){
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		return (String)settings.get("com.fenvedex.jmwe.prefs.recipients");
	}

	@Override
	public void setLogFrequency(Frequency logFrequency){
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		// Read back with Frequency.valueOf, so toString must yield the constant name.
		settings.put("com.fenvedex.jmwe.prefs.frequency", logFrequency.toString());
	}

	@Override
	public Frequency getLogFrequency(){
		final PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
		String frequency = (String)settings.get("com.fenvedex.jmwe.prefs.frequency");
		// An unset key gives DAILY. An unknown name makes valueOf throw IllegalArgumentException.
		return frequency == null ? Frequency.DAILY : Frequency.valueOf(frequency);
	}
}
