// Insight objects in scripts: read and set attribute values.
jira.admin("admin")
def laptop = jira.insightObject("ASSET", "ThinkPad X1", [Owner: "alice", Serial: "PF-123", Ports: null])
println "object: " + laptop
def run = { String script -> def r = jira.rest("admin", "POST", "/groovy/test", [sourceCode: script]); r.json?.result ?: r.json?.errorMessage ?: r }
def find = 'def laptop = getComponent(com.riadalabs.jira.plugins.insight.channel.external.api.facade.ObjectFacade).loadObjectBean("' + laptop.objectKey + '");'
println "read: " + run(find + '[laptop.getInsightAttributeValue("Owner"), laptop.getInsightAttributeValue("Serial"), laptop.getInsightAttributeValue("Ports")]')
println "set: " + run(find + 'laptop.setInsightAttributeValue("Owner", "bob"); laptop.setInsightAttributeValue("Ports", ["USB-C", "HDMI"]); "saved"')
println "read again: " + run(find + '[laptop.getInsightAttributeValue("Owner"), laptop.getInsightAttributeValue("Ports")]')
println "unknown attribute: " + run(find + 'laptop.setInsightAttributeValue("Colour", "black")')
