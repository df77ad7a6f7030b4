package com.fenvedex.jmwe;

import com.fenvedex.jmwe.webwork.GettingStartedPage;
import com.fenvedex.jmwe.webwork.ScriptTester;
import com.fenvedex.HostTest;
import jira.standin.Host;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The static admin pages; every JMWE page is for admins only. */
class AdminPagesTest extends HostTest {

    @Test
    void pagesExecute() throws Exception {
        Host.ActionResult gettingStarted = jira.action("admin", "JMWEGettingStarted", Map.of());
        assertEquals("success", gettingStarted.result);
        assertNull(((GettingStartedPage) gettingStarted.action).getSEN());
        // The workflows link is built on jira.baseurl.
        assertEquals(jira.applicationProperties.getText("jira.baseurl") + "/secure/admin/workflows/ListWorkflows.jspa",
                ((GettingStartedPage) gettingStarted.action).getWorkflowsUri().toString());

        Host.ActionResult scriptTester = jira.action("admin", "JMWEScriptTester", Map.of());
        assertEquals("success", scriptTester.result);
        assertNull(((ScriptTester) scriptTester.action).getSEN());

        // PostUpdate sends the admin to the release notes of the installed version (1.0.0)
        Host.ActionResult postUpdate = jira.action("admin", "JMWEPostUpdate", Map.of());
        assertEquals("https://wiki.vendor.example/wiki/display/JMWE/JMWE+for+Jira+Server+1.0.0+release+notes",
                postUpdate.action.getRedirectUrl());
    }

    @Test
    void everyPageRefusesAUserWhoIsNotAnAdmin() throws Exception {
        // Reads the plug-in descriptor, so every declared page is checked, including new ones.
        Element actions = (Element) jira.container.getDescriptor().getElementsByTagName("actions").item(0);
        NodeList pages = actions.getElementsByTagName("action");
        // Adding or removing a page changes this count.
        assertEquals(19, pages.getLength());
        for (int i = 0; i < pages.getLength(); i++) {
            String alias = ((Element) pages.item(i)).getAttribute("alias");
            // The alias is the failure message, so a failure names the page.
            assertEquals("permissionviolation", jira.action("alice", alias, Map.of()).result, alias);
        }
    }
}
