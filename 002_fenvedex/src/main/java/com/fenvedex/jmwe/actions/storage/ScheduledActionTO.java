/*
 * Active Objects entity extending ActionTO with the settings of a scheduled action, stored in
 * SCHEDULED_ACTION. These are an enabled flag, the schedule and its description, unlimited-length
 * JQL, a maximum issue count, a stop-at-errors flag and a run-as user.
 */
package com.fenvedex.jmwe.actions.storage;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("SCHEDULED_ACTION")
public interface ScheduledActionTO extends ActionTO {
      
  boolean getEnabled();
  void setEnabled(boolean enabled);
  
  String getSchedule();
  void setSchedule(String schedule);
  
  String getScheduleDesc();
  void setScheduleDesc(String scheduleDesc);
  
  @StringLength(StringLength.UNLIMITED)
  String getJql();
  @StringLength(StringLength.UNLIMITED)
  void setJql(String jql);
  
  int getMaxIssues();
  void setMaxIssues(int maxIssues);
  
  boolean getStopAtErrors();
  void setStopAtErrors(boolean stopAtErrors);
  
  String getRunAsUser();
  void setRunAsUser(String runAsUser);
}
