// Stand-in for SAL's I18nResolver (the plug-in's host), written for this project from its callers.
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface I18nResolver {
    /** The text of a key in the user's language, its {0}, {1} ... placeholders filled with the arguments. */
    String getText(String key, Serializable... arguments);
}
