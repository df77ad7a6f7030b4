// Stand-in for ActiveObjects' @Transactional (the plug-in's host), written for this project from its callers: the
// in-memory store runs each call as it comes, so the marker changes nothing here.
package com.atlassian.activeobjects.tx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Transactional {
}
