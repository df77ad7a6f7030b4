/*
 * Backs the admin list of event-based actions, behind web sudo and limited to GET. doExecute
 * always renders the success view; the view then takes the stored actions from getActionList, the
 * support entitlement number from getSEN, and a readable name for each action's event from
 * getEventName.
 */
package com.fenvedex.jmwe.webwork.eventbasedactions;

import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.admin.Constants;
import com.fenvedex.jmwe.actions.models.EventBasedActionModel;
import com.fenvedex.jmwe.actions.services.EventBasedActionStorageService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebSudoRequired
@SupportedMethods(RequestMethod.GET)
public class EventBasedActionsPage extends JiraWebActionSupport {

  private final Logger log = LoggerFactory.getLogger(EventBasedActionsPage.class);

  private final PluginLicenseManager licenseManager;
  private final EventBasedActionStorageService eventsActionService;
  private final EventTypeManager eventTypeManager;

  public EventBasedActionsPage(
      final PluginLicenseManager licenseManager,
      final EventBasedActionStorageService eventsActionService,
      final EventTypeManager eventTypeManager) {
    this.licenseManager = licenseManager;
    this.eventsActionService = eventsActionService;
    this.eventTypeManager = eventTypeManager;
  }

  @Override
  protected String doExecute() throws Exception {
    return "success";
  }

  public String getSEN() {
    if (licenseManager.getLicense().isDefined()) {
      return licenseManager.getLicense().get().getSupportEntitlementNumber().getOrElse((String) null);
    }
    return null;
  }

  public List<EventBasedActionModel> getActionList() {
    // Asks the storage service each time it is called; nothing is cached in this class.
    return eventsActionService.listAll();
  }

  public String getEventName(final Long eventId) {
    // Positive IDs are Jira event types looked up through the event type manager; zero and
    // negative IDs are compared against four constants from Constants instead.
    if (eventId > 0L) {
      return eventTypeManager.getEventType(eventId).getName();
    } else {
      String eventName = "";
      if (eventId.equals(Constants.EVENT_ISSUE_FIELD_UPDATED_ID)) {
        eventName = "Issue Field Value Changed";
      } else if (eventId.equals(Constants.EVENT_ISSUE_TRANSITIONED_ID)) {
        eventName = "Issue Transitioned";
      } else if (eventId.equals(Constants.EVENT_ISSUE_WATCHER_ADDED_ID)) {
        eventName = "Issue Watcher Added";
      } else if (eventId.equals(Constants.EVENT_ISSUE_WATCHER_DELETED_ID)) {
        eventName = "Issue Watcher Deleted";
      }
      // An ID that matches none of the four constants gives an empty string, not null.
      return eventName;
    }
  }

}
