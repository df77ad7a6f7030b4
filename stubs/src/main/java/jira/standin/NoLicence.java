// Stand-in for UPM's PluginLicenseManager and licence storage (the plug-in's host): there is never a licence.
package jira.standin;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import io.atlassian.fugue.Option;

public class NoLicence implements PluginLicenseManager, ThirdPartyPluginLicenseStorageManager {
    private final String pluginKey;

    public NoLicence(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }

    @Override
    public boolean isOnDemand() {
        return false;
    }
}
