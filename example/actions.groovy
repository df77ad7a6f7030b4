// Event-based actions, scheduled actions and shared extensions through the example host.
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

// Event-based actions managed over /event-actions and on their pages
def started = jira.rest("admin", "PUT", "/event-actions", eba(name: "describe on start", projects: ["EBA"],
        event: [eventId: 0, toStatuses: [jira.status("In Progress").id]], postFunctions: [groovyFunction("issue.setFieldValue('description', 'started')")])).json
println "PUT /event-actions (live): " + started.name + ", post-functions " + started.postFunctions.size()
println "as alice: " + jira.rest("alice", "GET", "/event-actions", null).status
println "no post-function: " + jira.rest("admin", "PUT", "/event-actions", eba(name: "empty", event: [eventId: 0]))
def draft = jira.rest("admin", "PUT", "/event-actions", eba(name: "describe on summary change", draft: true, jql: "project = EBA",
        groovyExpression: "issue.summary.contains('watch')", event: [eventId: -1, fields: ["summary"]],
        postFunctions: [groovyFunction("issue.setFieldValue('description', 'summary')")])).json
println "draft: " + draft.draft + ", live list " + jira.rest("admin", "GET", "/event-actions", null).json*.name
println "publish draft: " + jira.rest("admin", "PUT", "/event-actions/" + draft.id, null).status
// Enabled actions run on issue events, in their scope
def one = jira.createIssue("alice", [project: "EBA", issuetype: "Task", summary: "one"]).key
def other = jira.createIssue("alice", [project: "OTH", issuetype: "Task", summary: "other"]).key
def watched = jira.rest("admin", "PUT", "/event-actions", eba(name: "describe on watcher", event: [eventId: -2],
        postFunctions: [groovyFunction("issue.setFieldValue('description', 'watched')")])).json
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
jira.rest("admin", "PUT", "/event-actions", eba(name: "describe on unwatch", event: [eventId: -3],
        postFunctions: [groovyFunction("issue.setFieldValue('description', 'unwatched')")]))
jira.issues.stopWatching(jira.user("bob"), jira.issue(one))
println "stop watching, bob was not watching: ${description(one)}"
jira.issues.stopWatching(jira.user("alice"), jira.issue(one))
println "stop watching, alice was watching: ${description(one)}"
println "delete: " + jira.rest("admin", "DELETE", "/event-actions/" + watched.id, null).status + ", left " + jira.rest("admin", "GET", "/event-actions", null).json*.name
jira.rest("admin", "PUT", "/event-actions", eba(name: "describe on comment", event: [eventId: 6],
        postFunctions: [groovyFunction("issue.setFieldValue('description', 'commented')")]))
jira.comment("bob", one, "looks good")
println "comment added (Issue Commented): ${description(one)}"

// Shared actions managed over /shared-actions, run by the Shared action post-function on a transition
def shared = jira.rest("admin", "PUT", "/shared-actions", [name: "mark shared", draft: false,
        postFunctions: [groovyFunction("issue.setFieldValue('description', 'shared ' + issue.summary)")]]).json
println "PUT /shared-actions: " + shared.name + ", GET list " + jira.rest("admin", "GET", "/shared-actions", null).json*.name
println "copy: " + jira.rest("admin", "POST", "/shared-actions/" + shared.id + "/copy", null).status + ", list " + jira.rest("admin", "GET", "/shared-actions?skipUsages=true", null).json*.name
jira.project("SHA", "Shared", "admin")
jira.workflow("shared-wf", ["Open", "Done"], [["Finish", "Open", "Done"]])
jira.useWorkflow("SHA", "shared-wf")
println "Shared action post-function added: " + jira.addModule("shared-wf", "Finish", "shared-action-function",
        ["shared-action-id": shared.id, selectedLinkType: "groovy:issue"]).readLines().findAll { it.startsWith("shared") }
def sha = jira.createIssue("alice", [project: "SHA", issuetype: "Task", summary: "sha"]).key
println jira.transition("alice", sha, "Finish").toString() + ", description: " + description(sha)
println "usages: " + jira.rest("admin", "GET", "/shared-actions/" + shared.id, null).json.usages
def fromWf = jira.rest("admin", "POST", "/shared-actions/fromWorkflowExtension?name=from%20workflow&workflowName=shared-wf&workflowMode=live&transition=11&position=3", null)
println "from a workflow post-function: " + fromWf.status + " " + (fromWf.status == 200 ? fromWf.json.postFunctions*.pluginModuleKey : fromWf.body)
def draftShared = jira.rest("admin", "PUT", "/shared-actions", [name: "draft shared", draft: true, postFunctions: [groovyFunction("1")]]).json
println "publish draft: " + jira.rest("admin", "PUT", "/shared-actions/" + draftShared.id, null).status + ", list " + jira.rest("admin", "GET", "/shared-actions?skipUsages=true", null).json*.name

// Shared conditions and validators over /shared-conditions and /shared-validators, on a transition
def module = { String tag, String type, String kind, String script ->
    [pluginModuleKey: PLUGIN + ":" + type, configuration: ("""<${tag} type="class"><arg name="class.name">com.fenvedex.jmwe.plugins.${kind}.${type}</arg>""" +
        """<arg name="full.module.key">${PLUGIN}:${type}</arg><arg name="groovyExpression">${script}</arg></${tag}>""").toString()]
}
def scPut = jira.rest("admin", "PUT", "/shared-conditions", [name: "summary ok", draft: false, anyCondition: false,
        conditions: [module("condition", "GroovyCondition", "conditions", "issue.summary.startsWith('ok')")]])
def sharedCondition = scPut.json
def sharedValidator = jira.rest("admin", "PUT", "/shared-validators", [name: "has description", draft: false,
        validators: [module("validator", "GroovyValidator", "validators", "issue.description != null")]]).json
println "shared conditions: " + jira.rest("admin", "GET", "/shared-conditions", null).json*.name + ", shared validators: " + jira.rest("admin", "GET", "/shared-validators", null).json*.name
jira.workflow("checked-wf", ["Open", "Done"], [["Finish", "Open", "Done"]])
jira.project("CHK", "Checked", "admin")
jira.useWorkflow("CHK", "checked-wf")
jira.addModule("checked-wf", "Finish", "SharedCondition", ["shared-condition-id": sharedCondition.id])
jira.addModule("checked-wf", "Finish", "SharedValidator", ["shared-validator-id": sharedValidator.id])
def condition = jira.container.create(com.fenvedex.jmwe.plugins.conditions.SharedCondition)
def check = { String key -> condition.doPassesCondition([issue: jira.issue(key), originalissueobject: jira.issue(key)], ["shared-condition-id": String.valueOf(sharedCondition.id)], null) }
def okKey = jira.createIssue("alice", [project: "CHK", issuetype: "Task", summary: "ok go"]).key
def noKey = jira.createIssue("alice", [project: "CHK", issuetype: "Task", summary: "no go"]).key
println "shared condition (its own check, behind the licence gate): $okKey ${check(okKey)}, $noKey ${check(noKey)}"
println "shared validator, no description: " + jira.transition("alice", okKey, "Finish")
jira.editIssue("alice", okKey, [description: "described"])
println "shared validator, description: " + jira.transition("alice", okKey, "Finish")
println "usages: " + jira.rest("admin", "GET", "/shared-conditions/" + sharedCondition.id, null).json.usages
println "copy condition: " + jira.rest("admin", "POST", "/shared-conditions/" + sharedCondition.id + "/copy", null).status + ", copy validator: " +
        jira.rest("admin", "POST", "/shared-validators/" + sharedValidator.id + "/copy", null).status
println "delete the copies: " + jira.rest("admin", "GET", "/shared-conditions", null).json.findAll { it.name.startsWith("Copy") }.collect { jira.rest("admin", "DELETE", "/shared-conditions/" + it.id, null).status } +
        jira.rest("admin", "GET", "/shared-validators", null).json.findAll { it.name.startsWith("Copy") }.collect { jira.rest("admin", "DELETE", "/shared-validators/" + it.id, null).status }

// Scheduled actions managed over /scheduled-actions and their pages
def sched = jira.rest("admin", "PUT", "/scheduled-actions", [name: "nightly", enabled: true, jql: "project = EBA", maxIssues: 10,
        runAsUser: "admin", scheduleDesc: "Every day at 2:00", schedule: "0 2 * * *", draft: false,
        postFunctions: [groovyFunction("issue.setFieldValue('description', 'scheduled')")]])
println "PUT /scheduled-actions: " + sched.status
sched = sched.json
def schedPage = jira.action("admin", "JMWEScheduledActions", [:]).action
println "ScheduledActionsPage: " + schedPage.actionList.collect { it.name + " next " + schedPage.getNextRun(it.schedule, it.name) }
println "ScheduledActionEditor opens: " + new groovy.json.JsonSlurper().parseText(jira.action("admin", "JMWEScheduledActionEditor!Default", [actionId: sched.id]).action.extensionJson).schedule
println "cron job: " + jira.scheduler.getJobDetails(com.atlassian.scheduler.config.JobId.of("SCHEDULED_RUN--" + sched.id))?.nextRunTime

// The cron job runs the action on the issues its JQL picks, as its run-as user
println "run the jobs due a day later: " + jira.runDueJobs(new Date(System.currentTimeMillis() + 26 * 3600 * 1000L))
println "descriptions: " + ["EBA-1", "OTH-1"].collect { it + " " + description(it) }
jira.editIssue("alice", "EBA-1", [description: "changed"])
println "run now: " + jira.rest("admin", "GET", "/scheduled-actions/" + sched.id + "/run", null).status
println "run the manual job: " + jira.runJob("MANUAL_RUN--" + sched.id) + ", EBA-1 " + description("EBA-1")
println "status: " + jira.rest("admin", "GET", "/scheduled-actions/status", null).json.collect { [it.actionId == sched.id, it.isRunning, it.nbIssues, it.error] }
println "toggle: " + jira.rest("admin", "POST", "/scheduled-actions/" + sched.id + "/toggle", null).status + ", cron job " + jira.scheduler.getJobDetails(com.atlassian.scheduler.config.JobId.of("SCHEDULED_RUN--" + sched.id))

// The shared extensions page and the editor pages, each opened (doDefault) and saved (doExecute)
def extensionsPage = jira.action("admin", "JMWESharedExtensions", [:]).action
println "SharedExtensionsPage: actions " + new groovy.json.JsonSlurper().parseText(extensionsPage.serializedActionList)*.name +
        ", conditions " + new groovy.json.JsonSlurper().parseText(extensionsPage.serializedConditionsList)*.name +
        ", validators " + new groovy.json.JsonSlurper().parseText(extensionsPage.serializedValidatorsList)*.name
def editorJson = { String alias, Map params -> new groovy.json.JsonSlurper().parseText(jira.action("admin", alias + "!Default", params).action.extensionJson) }
println "SharedActionEditor opens: " + editorJson("JMWESharedActionEditor", [actionId: shared.id]).name + ", saves: " + jira.action("admin", "JMWESharedActionEditor", [actionId: shared.id])
println "SharedConditionEditor opens: " + editorJson("JMWESharedConditionEditor", [conditionId: sharedCondition.id]).name + ", saves: " + jira.action("admin", "JMWESharedConditionEditor", [conditionId: sharedCondition.id])
println "SharedValidatorEditor opens: " + editorJson("JMWESharedValidatorEditor", [validatorId: sharedValidator.id]).name + ", saves: " + jira.action("admin", "JMWESharedValidatorEditor", [validatorId: sharedValidator.id])
def editDraft = jira.rest("admin", "PUT", "/shared-actions", [name: "edited in pages", draft: true, postFunctions: []]).json
def addPf = [prefixActionId: "Shared_" + editDraft.id, pluginModuleKey: PLUGIN + ":GroovyFunction", position: 1, groovyExpression: "issue.setFieldValue('description', 'added')", correlationId: '$correlationId']
def addPage = jira.action("admin", "JMWEAddPostFunction!Default", addPf)
println "AddPostFunctionPage opens: " + addPage.result + ", input form params " + addPage.action.descriptorHtml.readLines().size()
println "AddPostFunctionPage saves: " + jira.action("admin", "JMWEAddPostFunction", addPf) + ", draft post-functions " +
        jira.rest("admin", "GET", "/shared-actions/" + editDraft.id + "?draft=true", null).json.postFunctions*.pluginModuleKey
def addCond = [sharedConditionId: sharedCondition.id, pluginModuleKey: PLUGIN + ":GroovyCondition", groovyExpression: "true", correlationId: '$correlationId']
println "AddConditionPage opens: " + jira.action("admin", "JMWEAddCondition!Default", addCond).result + ", saves: " + jira.action("admin", "JMWEAddCondition", addCond) +
        ", conditions " + jira.rest("admin", "GET", "/shared-conditions/" + sharedCondition.id, null).json.conditions.size()
def addVal = [sharedValidatorId: sharedValidator.id, pluginModuleKey: PLUGIN + ":GroovyValidator", groovyExpression: "true", errorMessage: "no", correlationId: '$correlationId']
println "AddValidatorPage opens: " + jira.action("admin", "JMWEAddValidator!Default", addVal).result + ", saves: " + jira.action("admin", "JMWEAddValidator", addVal) +
        ", validators " + jira.rest("admin", "GET", "/shared-validators/" + sharedValidator.id, null).json.validators.size()
