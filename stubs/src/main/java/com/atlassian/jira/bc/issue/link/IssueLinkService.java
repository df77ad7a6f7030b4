// Stand-in for Jira's IssueLinkService (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.bc.issue.link;

import java.util.Collection;

public interface IssueLinkService {
    /** The checked request to link an issue to other issues: the link's description and the issue keys. */
    class AddIssueLinkValidationResult {
        private final Collection<String> linkKeys;

        /**
         * The link name is dropped here; Jira's class keeps it.
         */
        public AddIssueLinkValidationResult(String linkName, Collection<String> linkKeys) {
            this.linkKeys = linkKeys;
        }

        public Collection<String> getLinkKeys() {
            return linkKeys;
        }
    }
}
