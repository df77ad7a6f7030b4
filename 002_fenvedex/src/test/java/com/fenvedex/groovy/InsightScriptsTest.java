package com.fenvedex.groovy;

import com.fenvedex.HostTest;
import com.riadalabs.jira.plugins.insight.services.model.ObjectBean;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Insight objects in scripts: an attribute value read, set (one and several values) and read again. */
class InsightScriptsTest extends HostTest {

    @SuppressWarnings("unchecked")
    private Object run(String script) throws Exception {
        Map<String, Object> result = (Map<String, Object>) jira.rest("admin", "POST", "/groovy/test", Map.of("sourceCode", script)).getJson();
        // With no result, this returns the error text, so a failing script can be asserted as a
        // string.
        return result.get("result") != null ? result.get("result") : result.get("errorMessage");
    }

    @Test
    void readAndSetAttributes() throws Exception {
        ObjectBean laptop = jira.insightObject("ASSET", "X1", Map.of("Owner", "alice", "Ports", "USB"));
        String find = "def o = getComponent(com.riadalabs.jira.plugins.insight.channel.external.api.facade.ObjectFacade).loadObjectBean('"
                + laptop.getObjectKey() + "');";
        assertEquals("alice", run(find + "o.getInsightAttributeValue('Owner')"));
        // A list sets several values of one attribute at once.
        run(find + "o.setInsightAttributeValue('Owner', 'bob'); o.setInsightAttributeValue('Ports', ['USB-C', 'HDMI'])");
        assertEquals("bob [USB-C, HDMI]", run(find + "o.getInsightAttributeValue('Owner') + ' ' + o.getInsightAttributeValue('Ports')"));
        // An unknown attribute name throws, and the message carries the script line.
        assertEquals("java.lang.IllegalArgumentException: Must provide correct attribute name (line 1)",
                run(find + "o.setInsightAttributeValue('Colour', 'black')"));
    }
}
