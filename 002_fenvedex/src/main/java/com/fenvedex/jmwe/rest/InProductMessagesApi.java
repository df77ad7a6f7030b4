/*
 * Exposes the logged-in user's in-product messages under /messages. It can list them all or only
 * those for one issue key, and it can delete one message by id, either globally or within an
 * issue. Each handler reads the current user from the Jira authentication context and passes it,
 * with the path values, to MessageManager. It returns the manager's list as the JSON body, or an
 * empty 200 after a delete. No admin permission check is made in these handlers.
 */
package com.fenvedex.jmwe.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.fenvedex.groovy.messaging.Message;
import com.fenvedex.groovy.messaging.MessageManager;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/messages")
@Consumes({MediaType.APPLICATION_JSON})
@Produces(MediaType.APPLICATION_JSON)
public class InProductMessagesApi {
    private final MessageManager messageManager;

    public InProductMessagesApi(MessageManager messageManager) {
        this.messageManager = messageManager;
    }

    @GET
    public Response getMessagesForUser() {
        // The user is read on every request and may be null for an anonymous caller; it is handed
        // to the manager as is.
        final ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        final List<Message> messages = messageManager.getMessagesForUser(currentUser);
        return Response.ok(messages).build();
    }

    @GET
    @Path("/issue/{issueKey}")
    public Response getMessagesForIssueAndUser(@PathParam("issueKey") String issueKey) {
        final ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        final List<Message> messages = messageManager.getMessagesForUserAndIssue(currentUser, issueKey);
        return Response.ok(messages).build();
    }

    @DELETE
    @Path("/issue/{issueKey}/{messageId}")
    public Response deleteMessageForIssueAndUser(@PathParam("issueKey") String issueKey, @PathParam("messageId") String messageId) {
        final ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        messageManager.deleteMessageForUserAndIssue(currentUser, issueKey, messageId);

        // Answers 200 whether or not a matching message existed, since the manager call returns
        // nothing to check.
        return Response.ok().build();
    }

    @DELETE
    @Path("/{messageId}")
    public Response deleteMessageForUser(@PathParam("messageId") String messageId) {
        final ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        messageManager.deleteMessageForUser(currentUser, messageId);

        return Response.ok().build();
    }
}
