/*
 * Wraps a service-desk RequestType together with two keys parsed from an origin value whose string
 * form is "portal/requestType", and toString rebuilds that form. Equality and hashing use only the
 * two keys, so instances with different wrapped request types, or none, are equal when their keys
 * match.
 */
package com.fenvedex.jsd.adapter;

import com.atlassian.servicedesk.api.requesttype.RequestType;

import javax.annotation.Nonnull;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class CustomerRequestType {
    /**
     * May be null; getName and getId then return null.
     */
    private final RequestType requestType;
    private final String portalKey;
    private final String requestTypeKey;

    /**
     * The origin string is split on "/": "hr/leave" gives portal key "hr" and request type key
     * "leave". Parts after the second are ignored, and a string without "/" makes origin[1] throw
     * ArrayIndexOutOfBoundsException.
     */
    public CustomerRequestType(RequestType requestType, Object vpOrigin) {
        this.requestType = requestType;
        String[] origin = vpOrigin.toString().split("/");
        this.portalKey = origin[0];
        this.requestTypeKey = origin[1];
    }

    @Nonnull
    public String getPortalKey() {
        return portalKey;
    }

    @Nonnull
    public String getRequestTypeKey() {
        return requestTypeKey;
    }

    @Override
    public String toString() {
        return portalKey + "/" + requestTypeKey;
    }

    public String getName() {
        return requestType != null ? requestType.getName() : null;
    }

    public Integer getId() {
        return requestType != null ? requestType.getId() : null;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(portalKey).append(requestTypeKey).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CustomerRequestType)) return false;
        if (obj == this) return true;
        CustomerRequestType origin = (CustomerRequestType) obj;
        return new EqualsBuilder().
                append(portalKey, origin.getPortalKey()).
                append(requestTypeKey, origin.getRequestTypeKey()).
                isEquals();
    }
}
