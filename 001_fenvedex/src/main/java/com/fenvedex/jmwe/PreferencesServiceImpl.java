/*
 * Keeps the throw-exceptions flag in global plugin settings as the text "true" or "false", fronted
 * by a named CachedReference whose supplier reads that setting. Writers change the stored setting
 * first and then reset the reference, so the next read reloads it.
 */
package com.fenvedex.jmwe;

import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CachedReference;
import com.atlassian.cache.Supplier;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class PreferencesServiceImpl implements PreferencesService {

	CachedReference<Boolean> throwExceptions;
	private final PluginSettingsFactory pluginSettingsFactory;

	@Inject
	public PreferencesServiceImpl(
			final CacheManager cacheManager,
			final PluginSettingsFactory pluginSettingsFactory) {
		// Runs on a cache miss. Any stored value other than exactly "true", including a missing
		// key, reads as false.
		this.throwExceptions = cacheManager.getCachedReference(
				"com.fenvedex.jmwe.prefs.throwExceptions",
				new Supplier<Boolean>() {
					@Override
					public Boolean get() {
						final PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
						return
								"true".equals(pluginSettings.get("com.fenvedex.jmwe.prefs.throwExceptions"));
					}
				});
		this.pluginSettingsFactory = pluginSettingsFactory;
	}

	@Override
	public Boolean isThrowExceptions() {
		return throwExceptions.get();
	}

	@Override
	public void setThrowExceptions(boolean throwExceptions) {
		final PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
		pluginSettings.put("com.fenvedex.jmwe.prefs.throwExceptions",
				throwExceptions ? "true" : "false");
		// Without this reset, reads would keep returning the old cached value.
		this.throwExceptions.reset();
	}

	@Override
	public void clearThrowExceptions() {
		final PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
		// Removing the key makes the flag read as false once the reset forces a reload.
		pluginSettings.remove("com.fenvedex.jmwe.prefs.throwExceptions");
		throwExceptions.reset();
	}
}
