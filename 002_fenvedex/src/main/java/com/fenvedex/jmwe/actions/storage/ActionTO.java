/*
 * Active Objects entity for a stored action, keyed by a 36-character string ID, with a name and an
 * unlimited-length description. It has one-to-many links to its post-functions and its draft
 * post-functions.
 */
package com.fenvedex.jmwe.actions.storage;

import net.java.ao.OneToMany;
import net.java.ao.Polymorphic;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;

@Polymorphic
public interface ActionTO extends RawEntity<String> {
    
  @NotNull
  @PrimaryKey("ID")
  @StringLength(36)
  String getID();
  void setID(String ID);
  
  String getName();
  void setName(String name);
  
  @StringLength(StringLength.UNLIMITED)
  String getDescription();
  void setDescription(String description);
  
  @OneToMany
  PostFunctionTO[] getPostFunctions();
  
  @OneToMany
  DraftPostFunctionTO[] getDraftPostFunctions();
  
}
