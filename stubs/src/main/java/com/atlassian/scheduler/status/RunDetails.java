// Stand-in for Atlassian Scheduler's RunDetails (the plug-in's host), written for this project from its callers.
package com.atlassian.scheduler.status;

import java.util.Date;

public interface RunDetails {
    Date getStartTime();
}
