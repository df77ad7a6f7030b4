/*
 * Active Objects entity for one row of DRAFT_POST_FUNCTION, keyed by a 36-character string ID.
 * Each row holds a plugin module key, unlimited-length configuration text, an integer order and a
 * many-to-one link to its owning ActionTO.
 */
package com.fenvedex.jmwe.actions.storage;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("DRAFT_POST_FUNCTION")
public interface DraftPostFunctionTO extends RawEntity<String> {
    
  @NotNull
  @PrimaryKey("ID")
  @StringLength(36)
  String getID();
  void setID(String ID);
  
  String getPluginModuleKey();
  void setPluginModuleKey(String pluginModuleKey);
  
  @StringLength(StringLength.UNLIMITED)
  String getConfiguration();
  void setConfiguration(String configuration);
  
  int getOrder();
  void setOrder(int order);
  
  ActionTO getAction();
  void setAction(ActionTO action);
}
