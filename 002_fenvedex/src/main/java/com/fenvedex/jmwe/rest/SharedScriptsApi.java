/*
 * Provides CRUD and bulk import for shared scripts under /shared-scripts. Every endpoint first
 * looks up the logged-in Jira user and goes on only if that user holds the ADMINISTER or
 * SYSTEM_ADMIN global permission. Anonymous users and everyone else get a 400 from error(), whose
 * body has the form {"errors": {"key": message}}. Stored scripts are exposed through the nested
 * SharedScriptElem: its id and key both carry the script name, and its code field holds the script
 * text. Writes go through saveSharedScript keyed by name, and a rename is a save under the new
 * name followed by a delete of the old one.
 */
package com.fenvedex.jmwe.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.fenvedex.groovy.storage.SharedScript;
import com.fenvedex.groovy.storage.SharedScriptStorage;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@Path("/shared-scripts")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class SharedScriptsApi {
    private final SharedScriptStorage sharedScriptStorage;
    private final GlobalPermissionManager globalPermissionManager;

    public SharedScriptsApi(SharedScriptStorage sharedScriptStorage, GlobalPermissionManager globalPermissionManager) {
        this.sharedScriptStorage = sharedScriptStorage;
        this.globalPermissionManager = globalPermissionManager;
    }

    @GET
    @Path("/")
    public Response getSharedScripts() {
        ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        // Either global permission is enough. Because of the short-circuit null check,
        // hasPermission is never called for anonymous requests.
        if (currentUser != null && (globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, currentUser) || globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, currentUser))) {
            final List<SharedScript> sharedScripts = sharedScriptStorage.getRawSharedScripts();
            // Each stored script is mapped to a SharedScriptElem, and the stream is collected to
            // an Object array, which is sent as a JSON array.
            return Response.ok(
                            sharedScripts.stream().map(sharedScript -> new SharedScriptElem(sharedScript.getName(), sharedScript.getScript(), sharedScript.getDescription(), sharedScript.getModified())).toArray())
                    .build();
        }
        return error(Response.Status.BAD_REQUEST, "Unautorized");

    }

    /**
     * Wraps the message in two nested single-entry maps, so "Not found" gives
     * {"errors":{"key":"Not found"}}. Every caller in this class passes BAD_REQUEST, for missing
     * items as well as permission failures.
     */
    private Response error(Response.Status status, String message) {
        return Response
                .status(status)
                .entity(Collections.singletonMap("errors", Collections.singletonMap("key", message)))
                .build();
    }

    @GET
    @Path("/{name}")
    public Response getSharedScript(@PathParam("name") String name) {
        ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if (currentUser != null && (globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, currentUser) || globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, currentUser))) {
            final SharedScript sharedScript = sharedScriptStorage.getSharedScript(name);
            if (sharedScript != null) {
                return Response.ok(new SharedScriptElem(sharedScript.getName(), sharedScript.getScript(), sharedScript.getDescription(), sharedScript.getModified()))
                        .build();
            }
            // An unknown name is answered with a 400 whose body says "Not found".
            return error(Response.Status.BAD_REQUEST, "Not found");
        }
        return error(Response.Status.BAD_REQUEST, "Unautorized");
    }

    @DELETE
    @Path("/{name}")
    public Response deleteSharedScript(@PathParam("name") String name) {
        ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if (currentUser != null && (globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, currentUser) || globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, currentUser))) {
            // No lookup happens first, so what happens for an unknown name depends on
            // deleteSharedScript alone.
            sharedScriptStorage.deleteSharedScript(name);
            return Response.ok().build();
        }
        return error(Response.Status.BAD_REQUEST, "Unautorized");
    }

    @POST
    @Path("/")
    public Response createSharedScript(final SharedScriptElem sharedScriptElem) {
        ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if (currentUser != null && (globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, currentUser) || globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, currentUser))) {
            // The request's key is the new script name. If a script already has that name, the
            // request is rejected and the script is not overwritten.
            final SharedScript sharedScript = sharedScriptStorage.getSharedScript(sharedScriptElem.key);
            if (sharedScript != null) {
                return error(Response.Status.BAD_REQUEST, "Shared script already exists");
            }
            // A missing code field is stored as an empty string, so a script created with only a
            // key still has text.
            if (sharedScriptElem.code == null) {
                sharedScriptElem.code = "";
            }
            // id is copied from key so that the 201 reply has the same shape as the elements the
            // GET endpoints return.
            sharedScriptElem.id = sharedScriptElem.key;
            // The modified date from the client is stored as sent, even if it is null.
            sharedScriptStorage.saveSharedScript(sharedScriptElem.key, sharedScriptElem.code, sharedScriptElem.description, sharedScriptElem.modified);
            return Response.ok(sharedScriptElem).status(Response.Status.CREATED).build();
        }
        return error(Response.Status.BAD_REQUEST, "Unautorized");
    }

    @POST
    @Path("/import")
    public Response importSharedScripts(final List<SharedScriptElem> sharedScriptElems, @QueryParam("replaceNewer") @DefaultValue("false") boolean replaceNewer) {
        ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if (currentUser != null && (globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, currentUser) || globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, currentUser))) {
            // Maps each processed script name to one of these outcomes: added, updated, identical,
            // replaced, replaced_newer, skipped_existing or skipped_newer.
            final Map<String, String> result = new HashMap<>();
            for (SharedScriptElem sharedScriptElem : sharedScriptElems) {
                // A blank key stops the whole request with a 400. Scripts saved for earlier
                // elements of the list stay saved.
                if (StringUtils.isBlank(sharedScriptElem.key)) {
                    return error(Response.Status.BAD_REQUEST, "'key' attribute is required");
                }
                final SharedScript sharedScript = sharedScriptStorage.getSharedScript(sharedScriptElem.key);
                if (sharedScriptElem.code == null) {
                    sharedScriptElem.code = "";
                }
                if (sharedScript != null) {
                    // With no incoming date, the stored script is kept unless replaceNewer is set,
                    // because there is nothing to compare its date with.
                    if (sharedScriptElem.modified == null) {
                        if (!replaceNewer) {
                            result.put(sharedScript.getName(), "skipped_existing"); // do nothing
                            continue;
                        } else {
                            result.put(sharedScript.getName(), "replaced"); // replace with missing date
                        }
                    } else if (sharedScript.getModified().getTime() > sharedScriptElem.modified.getTime()) {
                        // The comparison uses epoch millis. If the stored date is 2000 and the
                        // incoming one is 1000, the incoming copy is older, so it is skipped
                        // unless replaceNewer forces it in.
                        if (!replaceNewer) {
                            result.put(sharedScript.getName(), "skipped_newer"); // do nothing
                            continue;
                        } else {
                            result.put(sharedScript.getName(), "replaced_newer"); // replace with older version
                        }
                    } else {
                        // This branch runs when the incoming date is equal or later. Identical
                        // text is skipped even if the dates differ, so the stored date stays as it
                        // is.
                        if (sharedScript.getScript().equals(sharedScriptElem.code)) {
                            result.put(sharedScript.getName(), "identical"); // do nothing
                            continue;
                        } else {
                            result.put(sharedScript.getName(), "updated"); // modified script
                        }
                    }
                } else {
                    // No script is stored under this key, so the element is always saved.
                    result.put(sharedScriptElem.key, "added"); // added script
                }
                // Only branches that did not continue reach this save. The element's own modified
                // date is stored, even if it is null.
                sharedScriptStorage.saveSharedScript(sharedScriptElem.key, sharedScriptElem.code, sharedScriptElem.description, sharedScriptElem.modified);
            }
            // The outcome map is returned with a 200 only after every element has been processed.
            return Response.ok(result).build();
        }
        return error(Response.Status.BAD_REQUEST, "Unautorized");
    }

    @PUT
    @Path("/{name}")
    public Response updateSharedScript(@PathParam("name") String name, final SharedScriptElem sharedScriptElem) {
        ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if (currentUser != null && (globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, currentUser) || globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, currentUser))) {
            // A non-blank key that differs from the path name means a rename. A blank or equal key
            // falls through to an in-place save under the path name.
            if (StringUtils.isNotBlank(sharedScriptElem.key) && !sharedScriptElem.key.equals(name)) { // let's rename
                // The target name must be free, or the rename would overwrite the script that
                // already has that name.
                if (sharedScriptStorage.getSharedScript(sharedScriptElem.key) != null) {
                    return error(Response.Status.BAD_REQUEST, "Shared script already exists with that name");
                }
                final SharedScript sharedScript = sharedScriptStorage.getSharedScript(name);
                // Blank code or description are filled from the script stored under the old name,
                // so a body that only sets a new key keeps the content.
                if (StringUtils.isBlank(sharedScriptElem.code)) {
                    sharedScriptElem.code = sharedScript.getScript();
                }
                if (StringUtils.isBlank(sharedScriptElem.description)) {
                    sharedScriptElem.description = sharedScript.getDescription();
                }
                // The script is saved under the new name before the old name is deleted. A failure
                // between the two steps leaves both copies rather than neither.
                sharedScriptStorage.saveSharedScript(sharedScriptElem.key, sharedScriptElem.code, sharedScriptElem.description, sharedScriptElem.modified);
                sharedScriptStorage.deleteSharedScript(name);
                return Response.ok(sharedScriptElem).build();
            }
            // In an in-place update, code and description are saved as sent. Unlike the rename
            // path, they are not filled from storage when blank.
            sharedScriptStorage.saveSharedScript(name, sharedScriptElem.code, sharedScriptElem.description, sharedScriptElem.modified);
            // Both key and id are set to the path name so that the reply names the script that was
            // saved.
            sharedScriptElem.key = sharedScriptElem.id = name;
            return Response.ok(sharedScriptElem).build();
        }
        return error(Response.Status.BAD_REQUEST, "Unautorized");
    }

    /**
     * JSON shape for one script as read and written by these endpoints. The endpoints change its
     * fields in place before sending it back.
     */
    @XmlRootElement
    public static class SharedScriptElem {
        @XmlElement
        private String id;
        @XmlElement
        private String key;
        @XmlElement
        private String code;
        @XmlElement
        private String description;
        @XmlElement
        private Date modified;

        public SharedScriptElem() {

        }

        public SharedScriptElem(String name, String script, String description, Date modified) {
            this.id = name;
            this.key = name;
            this.code = script;
            this.description = description;
            this.modified = modified;
        }

        /**
         * Copies a stored script. The result is the same as calling the four-argument constructor
         * with that script's getters.
         */
        public SharedScriptElem(SharedScript sharedScript) {
            this.id = sharedScript.getName();
            this.key = sharedScript.getName();
            this.code = sharedScript.getScript();
            this.description = sharedScript.getDescription();
            this.modified = sharedScript.getModified();
        }

        public String getKey() {
            return key;
        }

        public String getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }

        public Date getModified() {
            return modified;
        }
    }
}
