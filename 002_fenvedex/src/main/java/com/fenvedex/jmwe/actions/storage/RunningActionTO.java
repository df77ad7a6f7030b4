/*
 * Active Objects entity recording one run, keyed by a 36-character string ID. It holds a
 * RunningActionType status, the number of issues, start and end times and an error message. With
 * no @Table annotation, Active Objects derives the table name itself.
 */
package com.fenvedex.jmwe.actions.storage;

import com.fenvedex.jmwe.actions.models.RunningActionType;

import java.util.Date;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;

public interface RunningActionTO extends RawEntity<String> {
    
  @NotNull
  @PrimaryKey("ID")
  @StringLength(36)
  String getID();
  void setID(String ID);
  
  RunningActionType getStatus();
  void setStatus(RunningActionType status);
  
  int getNbIssues();
  void setNbIssues(int nbIssues);
  
  Date getStartTime();
  void setStartTime(Date startTime);
  
  Date getEndTime();
  void setEndTime(Date endTime);
  
  String getErrorMessage();
  void setErrorMessage(String errorMessage);
  
}
