// Event-based actions, scheduled actions and shared extensions (jobs J13, J23, J50-J56) through the example host.
jira.admin("admin")
jira.user("alice")
jira.user("bob")
jira.project("EBA", "Actions", "admin")
jira.project("OTH", "Other", "admin")
jira.issueType("Task", false)

def PLUGIN = "com.fenvedex.jmwe.jira-misc-workflow-extensions"
// a Scripted (Groovy) post-function as the workflow editor stores it
def groovyFunction = { String script ->
    [pluginModuleKey: PLUGIN + ":GroovyFunction", order: 1, configuration:
        """<function type="class"><arg name="class.name">com.fenvedex.jmwe.plugins.functions.GroovyFunction</arg>""" +
        """<arg name="full.module.key">${PLUGIN}:GroovyFunction</arg><arg name="groovyExpression">${script}</arg></function>"""]
}
def description = { String key -> jira.issue(key).description }
def eba = { Map fields -> [postFunctions: [], projects: [], issueTypes: [], enable: true] + fields }

// J50: event-based actions managed over /event-actions and on their pages
def started = jira.rest("admin", "PUT", "/event-actions", eba(name: "label on start", projects: ["EBA"],
        event: [eventId: 0, toStatuses: [jira.status("In Progress").id]], postFunctions: [groovyFunction("issue.set('description', 'started')")])).json
println "PUT /event-actions (live): " + started.name + ", post-functions " + started.postFunctions.size()
println "as alice: " + jira.rest("alice", "GET", "/event-actions", null).status
println "no post-function: " + jira.rest("admin", "PUT", "/event-actions", eba(name: "empty", event: [eventId: 0]))
def draft = jira.rest("admin", "PUT", "/event-actions", eba(name: "label on summary change", draft: true, jql: "project = EBA",
        groovyExpression: "issue.summary.contains('watch')", event: [eventId: -1, fields: ["summary"]],
        postFunctions: [groovyFunction("issue.set('description', 'summary')")])).json
println "draft: " + draft.draft + ", live list " + jira.rest("admin", "GET", "/event-actions", null).json*.name
println "publish draft: " + jira.rest("admin", "PUT", "/event-actions/" + draft.id, null).status
// J51: enabled actions run on issue events, in their scope
def one = jira.createIssue("alice", [project: "EBA", issuetype: "Task", summary: "one"]).key
def other = jira.createIssue("alice", [project: "OTH", issuetype: "Task", summary: "other"]).key
def watched = jira.rest("admin", "PUT", "/event-actions", eba(name: "label on watcher", event: [eventId: -2],
        postFunctions: [groovyFunction("issue.set('description', 'watched')")])).json
println "copy: " + jira.rest("admin", "POST", "/event-actions/" + watched.id + "/copy", null).status
def page = jira.action("admin", "JMWEEventBasedActions", [:]).action
println "EventBasedActionsPage: " + page.actionList.collect { it.name + " (" + page.getEventName(it.event.eventId) + (it.enable ? "" : ", disabled") + ")" }
def editor = jira.action("admin", "JMWEEventBasedActionEditor!Default", [actionId: watched.id]).action
println "EventBasedActionEditor opens: " + new groovy.json.JsonSlurper().parseText(editor.extensionJson).name
println "EventBasedActionEditor saves: " + jira.action("admin", "JMWEEventBasedActionEditor", [actionId: watched.id])
jira.transition("alice", one, "Start Progress")
jira.transition("alice", other, "Start Progress")
println "transitioned to In Progress: $one ${description(one)}, $other (out of scope) ${description(other)}"
jira.editIssue("alice", one, [summary: "one more"])
println "summary changed, script says no: ${description(one)}"
jira.editIssue("alice", one, [summary: "watch this"])
println "summary changed, script says yes: ${description(one)}"
println "toggle off: " + jira.rest("admin", "POST", "/event-actions/" + watched.id + "/toggle", null).status
jira.issues.startWatching(jira.user("bob"), jira.issue(other))
println "watcher added while disabled: ${description(other)}"
jira.rest("admin", "POST", "/event-actions/" + watched.id + "/toggle", null)
jira.issues.startWatching(jira.user("admin"), jira.issue(other))
println "watcher added while enabled: ${description(other)}"
println "delete: " + jira.rest("admin", "DELETE", "/event-actions/" + watched.id, null).status + ", left " + jira.rest("admin", "GET", "/event-actions", null).json*.name
