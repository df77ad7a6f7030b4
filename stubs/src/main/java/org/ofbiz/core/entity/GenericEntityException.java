// Stand-in for OfBiz's GenericEntityException (the plug-in's host), written for this project from its callers.
package org.ofbiz.core.entity;

public class GenericEntityException extends Exception {
    public GenericEntityException(String message, Throwable cause) {
        super(message, cause);
    }
}
