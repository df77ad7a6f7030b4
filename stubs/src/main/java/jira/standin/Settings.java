// Stand-in for SAL's PluginSettingsFactory (the plug-in's host): plug-in settings kept in memory.
package jira.standin;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Settings implements PluginSettingsFactory {
    private static final String GLOBAL = "";
    private final Map<String, Map<String, Object>> settings = new ConcurrentHashMap<>();

    public PluginSettings createSettingsForKey(String key) {
        Map<String, Object> values = settings.computeIfAbsent(key == null ? GLOBAL : key, k -> new ConcurrentHashMap<>());
        return new PluginSettings() {
            @Override
            public Object get(String name) {
                return values.get(name);
            }

            // Any value type is kept here; SAL's put accepts only String, List, Map and
            // Properties.
            @Override
            public Object put(String name, Object value) {
                // as SAL does, a null value removes the setting
                return value == null ? values.remove(name) : values.put(name, value);
            }

            @Override
            public Object remove(String name) {
                return values.remove(name);
            }
        };
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return createSettingsForKey(null);
    }
}
