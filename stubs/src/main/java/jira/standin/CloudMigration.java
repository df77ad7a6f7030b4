// Stand-in for Jira's cloud migration assistant (the plug-in's host), written for this project: finds the app migration
// listeners among the plug-in's components, starts each one's migration and keeps the app data it uploads.
package jira.standin;

import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.jira.JiraAppCloudMigrationListenerV1;
import com.atlassian.migration.app.listener.DiscoverableListener;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CloudMigration {
    /** One app's transfer: what its listener declared and the data it uploaded, by label. */
    public static class Transfer {
        public final String transferId = UUID.randomUUID().toString();
        public final String serverAppKey;
        public final String cloudAppKey;
        public final Set<AccessScope> scopes;
        public final Map<String, String> workflowRuleMappings;
        public final Map<String, String> appData = new LinkedHashMap<>();

        Transfer(JiraAppCloudMigrationListenerV1 listener) {
            serverAppKey = listener.getServerAppKey();
            cloudAppKey = listener.getCloudAppKey();
            scopes = listener.getDataAccessScopes();
            workflowRuleMappings = listener.getSupportedWorkflowRuleMappings();
        }
    }

    private final PluginContainer container;

    public CloudMigration(PluginContainer container) {
        this.container = container;
    }

    /** Runs a migration to a cloud site: each discoverable listener migrates its app's data; gives back the transfers. */
    public List<Transfer> migrate(String name, String cloudUrl) {
        MigrationDetailsV1 details = new MigrationDetailsV1(UUID.randomUUID().toString(), UUID.randomUUID().toString(), name,
                System.currentTimeMillis(), "jira:" + UUID.nameUUIDFromBytes(cloudUrl.getBytes(StandardCharsets.UTF_8)), cloudUrl);
        List<Transfer> started = new ArrayList<>();
        for (Object component : container.getPluginComponents()) {
            if (component instanceof DiscoverableListener && component instanceof JiraAppCloudMigrationListenerV1) {
                JiraAppCloudMigrationListenerV1 listener = (JiraAppCloudMigrationListenerV1) component;
                Transfer transfer = new Transfer(listener);
                AppCloudMigrationGateway gateway = (transferId, label) -> {
                    if (!transfer.transferId.equals(transferId)) {
                        throw new IllegalArgumentException("No transfer " + transferId);
                    }
                    return new ByteArrayOutputStream() {
                        @Override
                        public void close() {
                            // The upload is kept as UTF-8 text; the real gateway sends the bytes
                            // as written, so binary data is altered here.
                            transfer.appData.put(label, toString(StandardCharsets.UTF_8));
                        }
                    };
                };
                listener.onStartAppMigration(gateway, transfer.transferId, details);
                started.add(transfer);
            }
        }
        return started;
    }
}
