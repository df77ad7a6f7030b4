/*
 * Active Objects entity extending ActionTO with the settings of an event-triggered action, stored
 * in EVENT_ACTION. The event, projects, issue types, JQL and Groovy expression are
 * unlimited-length text. It also has enable, stop-at-errors and ignore-JMWE-changes flags.
 */
package com.fenvedex.jmwe.actions.storage;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("EVENT_ACTION")
public interface EventBasedActionTO extends ActionTO {
  
  @StringLength(StringLength.UNLIMITED)
  String getEvent();
  void setEvent(String event);
  
  boolean getIgnoreJMWEChanges();
  void setIgnoreJMWEChanges(boolean ignoreJMWEChanges);
  
  @StringLength(StringLength.UNLIMITED)
  String getProjects();
  void setProjects(String projects);
  
  @StringLength(StringLength.UNLIMITED)
  String getIssueTypes();
  void setIssueTypes(String issueTypes);

  @StringLength(StringLength.UNLIMITED)
  String getJQL();
  void setJQL(String jql);

  @StringLength(StringLength.UNLIMITED)
  String getGroovyExpression();
  void setGroovyExpression(String groovyExpression);
  
  boolean getEnable();
  void setEnable(boolean enable);
  
  boolean getStopAtErrors();
  void setStopAtErrors(boolean stopAtErrors);
  
}
