/*
 * Holds string and number constants used across the app: module name prefixes, a scheduled-action
 * default, shared-action keys, lists of excluded app or module keys, and context or configuration
 * key names.
 */
package com.fenvedex.jmwe;

public class Constants {
    // Module prefixes

    public static final String SHARED_EXTENSION_PREFIX = "Shared";
    /**
     * Prefixes for event-driven and scheduled action modules, used alongside the shared prefix
     * above.
     */
    public static final String EVENTS_ACTION_PREFIX = "Event";
    public static final String SCHEDULED_ACTION_PREFIX = "Scheduled";

    // Scheduled Action Module Constants

    public static final int SCHEDULED_ACTION_DEFAULT_MAX_ISSUES = 10;

    // Shared Action Module Constants

    public static final String SHARED_ACTION_PARENT_ARGS = "ContainParentSharedAction";
    /**
     * Key names used when a shared action works with its parent action's arguments and changes.
     */
    public static final String SHARED_ACTION_PARENT_CHANGE_HOLDER = "jmwe_parent_change_holder";

    // Removed modules list

    public static String EXCLUDED_POST_FUNCTIONS_KEYS = "com.onresolve.jira.groovy.groovyrunner,com.metainf.jira.plugin.emailissue";
    /**
     * Like the post-function list above, these comma-separated key lists are not final, so code
     * can reassign them at runtime. Both start with no content.
     */
    public static String EXCLUDED_CONDITIONS_KEYS = "";
    public static String EXCLUDED_VALIDATORS_KEYS = "";

    /**
     * Setting names under which the excluded app or module keys are kept, one for each of actions,
     * conditions and validators.
     */
    public static final String JMWE_ACTIONS_EXCLUDED_APP_OR_MODULE_KEYS = "jmwe.actions.excluded.functions";
    public static final String JMWE_CONDITIONS_EXCLUDED_APP_OR_MODULE_KEYS = "jmwe.conditions.excluded";
    public static final String JMWE_VALIDATORS_EXCLUDED_APP_OR_MODULE_KEYS = "jmwe.validators.excluded";

    /**
     * Key names for the run-as user (given both as a value and as an object), user fields and the
     * send-notification flag.
     */
    public static final String RUN_AS_USER = "runAsUser";
    public static final String RUN_AS_USER_OBJ = "runAsUserObj";
    public static final String USER_FIELDS = "userFields";
    public static final String SEND_NOTIF = "sendNotification";

    /**
     * Key names for a list of copy-fields configurations and for a single one.
     */
    public static final String COPY_FIELDS_CONFIG_LIST = "copyFieldsConfigList";
    public static final String COPY_FIELDS_CONFIG = "copyFieldsConfig";

    public static final String CHANGE_ITEMS_KEY = "changeItems";

}
