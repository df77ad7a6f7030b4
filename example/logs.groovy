// Execution logs through the example host: `jira` is the stand-in Jira (jira.standin.Host) with JMWE loaded.
import com.atlassian.activeobjects.external.ModelVersion
import com.atlassian.scheduler.config.JobId
import com.fenvedex.jmwe.logging.LogsClusterMessagingService
import com.fenvedex.jmwe.logging.services.ExecutionLogsService
import com.fenvedex.jmwe.logging.storage.ExecutionLog
import com.fenvedex.jmwe.logging.storage.ExecutionLogDailyAggregate
import com.fenvedex.jmwe.logging.storage.ExecutionOutcome

jira.admin("admin")
jira.user("alice")
jira.user("bob")
def logsService = jira.component(ExecutionLogsService)

// JMWE modules write their logs as they run on a transition: one transition each, a failure, a warning, a success
jira.project("PRJ", "Logged", "admin")
jira.workflow("Logged", ["Open"], [["Set", "*", "Open"], ["Assign", "*", "Open"], ["Check", "*", "Open"], ["Flaky", "*", "Open"]])
jira.useWorkflow("PRJ", "Logged")
jira.addModule("Logged", "Set", "SetFieldValueFunction", [field: "Team", valueType: "rawValue", value: "Core"]) // no field Team
jira.addModule("Logged", "Assign", "AssignIssueFunction", [assignmentType: "lastCommenter", assignmentBehavior: "always", throwIfNoMatch: "no"])
jira.addModule("Logged", "Check", "GroovyValidator", [groovyExpression: "true", errorMessage: "refused"])
jira.addModule("Logged", "Flaky", "GroovyFunction", [groovyExpression: "if (issue.description) throw new IllegalStateException(issue.description)"])
def newIssue = { String userName -> jira.createIssue(userName, [project: "PRJ", issuetype: "Task", summary: "logged"]).key }
def (one, two) = [newIssue("alice"), newIssue("bob")]
jira.transition("alice", one, "Set")
jira.transition("bob", two, "Assign")
jira.transition("alice", one, "Check")
def setField = jira.rest("admin", "GET", "/logs?issueKey=" + one, null).json[0].correlationId

// The logs page's REST API
def list = { String query -> jira.rest("admin", "GET", "/logs" + query, null).json }
println "GET /logs (warnings, errors): " + list("").collect { it.outcome + " " + it.executionLocation[0].workflowExtensionName }
println "GET /logs?successes=true: " + list("?successes=true").size()
println "  by alice: " + list("?successes=true&triggeredBy=alice").collect { it.outcome }
println "  on PRJ-2: " + list("?issueKey=PRJ-2").collect { it.executionLocation[0].issueKey }
println "  extension GroovyValidator: " + list("?successes=true&extensionName=GroovyValidator").collect { it.outcome }
println "  page 2 of 2: " + list("?successes=true&page=2&pageSize=2").collect { it.outcome }
println "  download has no userFullName: " + !jira.rest("admin", "GET", "/logs?download=true", null).body.contains("userFullName")
println "GET /logs as alice: " + jira.rest("alice", "GET", "/logs", null).status
println "GET /logs/extensions?query=func: " + jira.rest("admin", "GET", "/logs/extensions?query=func", null).json
def failure = jira.rest("admin", "GET", "/logs/" + setField, null).json[0]
println "GET /logs/{correlationId}: " + failure.outcome + " '" + failure.message + "' by " + failure.userFullName + ", " + failure.timeDifference + " ago"
println "alice got no message (not an admin); the failure is in Jira's log: " + jira.jiraLog().contains("field [Team] not found")
def extract = jira.rest("admin", "GET", "/logs/" + setField + "/" + failure.id + "/jira-log", null)
println "GET jira-log: " + extract.status + ", " + extract.body.readLines().size() + " lines, with the error: " + extract.body.contains("ERROR [com.fenvedex.jmwe.plugins.functions.SetFieldValueFunction] An error occurred")

// acknowledge one, up to a date, all
println "unacknowledged (errors=warnings) of SetFieldValueFunction: " + logsService.getErrorsAndWarningCounts(setField)
jira.rest("admin", "DELETE", "/logs/" + setField + "/" + failure.id, null)
println "acknowledged one: " + jira.rest("admin", "GET", "/logs/" + setField, null).json[0].acknowledged
def assign = list("?issueKey=PRJ-2")[0].correlationId
jira.rest("admin", "DELETE", "/logs/" + assign + "?outdated=false&upTo=" + (System.currentTimeMillis() + 1000), null)
println "acknowledged up to now: " + list("?issueKey=PRJ-2")[0].acknowledged
jira.rest("admin", "POST", "/logs/acknowledge", null)
println "all acknowledged: " + list("?successes=true").every { it.acknowledged }

// the logs page: daily aggregates
println "ExecutionLogsPage: " + jira.action("admin", "JMWEExecutionLogs", [:]).action.dailyAggregates.collect { it.formattedDate + " F" + it.failureCount + " W" + it.warningCount + " S" + it.successCount }

// the logs storage preferences: at most 3 logs per extension, of which at most 1 failure
jira.restForm("admin", "/prefs/logsStorage", [maxLogs: 3, maxErrorLogs: 1, warningWebhookUrl: "", failureWebhookUrl: "",
        logType: "ERRORS_ONLY", logFrequency: "DAILY"])
def three = newIssue("bob")
(1..5).each { i -> jira.editIssue("bob", three, [description: i % 2 ? "run " + i : ""]); jira.transition("bob", three, "Flaky") }
def flaky = list("?successes=true&issueKey=" + three)[0].correlationId
println "kept after 5 runs (maxLogs 3, maxErrorLogs 1): " + logsService.findLogsByCorrelationId(flaky).collect { "$it.outcome $it.message" }

// delete by outcome
jira.rest("admin", "DELETE", "/logs?successes=true", null)
println "after deleting successes: " + list("?successes=true").collect { it.outcome }.unique()

// The scheduled e-mail of the failures and warnings, to the recipient users and groups
jira.user("carol")
jira.addToGroup("carol", "log-readers")
jira.restForm("admin", "/prefs/logsStorage", [maxLogs: 15, maxErrorLogs: 10, warningWebhookUrl: "", failureWebhookUrl: "",
        sendLogsNotification: true, logType: "ERRORS_AND_WARNINGS", logRecipients: "admin", logRecipientGroups: "log-readers", logFrequency: "DAILY"])
def job = jira.scheduler.getJobDetails(JobId.of("scheduledlog"))
println "scheduled: " + job.jobRunnerKey + " next at " + job.nextRunTime
// the runs above, as if logged yesterday: the daily report covers the days before the one it runs on
def dayBefore = { Date date -> new Date(date.time - 24 * 3600 * 1000L) }
jira.ao.find(ExecutionLog).each { it.executedAt = dayBefore(it.executedAt); it.save() }
jira.ao.find(ExecutionLogDailyAggregate).each { it.date = dayBefore(it.date); it.save() }
println "due jobs run: " + jira.runDueJobs(job.nextRunTime) + ", " + jira.scheduler.getLastRunForJob(JobId.of("scheduledlog"))
jira.mails().each { mail -> println "mail to " + mail.to + ": " + mail.subject + "\n" + mail.body.readLines().findAll { it.startsWith("<li>") || it.startsWith("<tr><td>") }.join("\n") }

// The cluster messaging component is registered; a single node reads the Jira log extract locally
println "LogsClusterMessagingService: " + (jira.component(LogsClusterMessagingService) != null) + ", clustered: " + jira.cluster.clustered
def warning = list("?issueKey=PRJ-2")[0]
println "node of the log: " + warning.nodeId + ", extract: " + jira.rest("admin", "GET", "/logs/" + warning.correlationId + "/" + warning.id + "/jira-log", null).status

// A log row written before the log table had issue key, user key and extension name, then the upgrade task
def old = jira.ao.create(ExecutionLog, [CORRELATION_ID: "old", EXECUTED_AT: new Date(), OUTCOME: ExecutionOutcome.FAILURE,
        EXECUTION_LOCATION: '[{"locationType":"MAIN","issueKey":"OLD-7","userKey":"bob","workflowExtensionName":"CopyValueFromOtherFieldPostFunction"}]'])
jira.ao.modelVersion = ModelVersion.initial()
jira.upgradeActiveObjects()
old = jira.ao.find(ExecutionLog, "CORRELATION_ID = ?", "old")[0]
println "upgraded to model " + jira.ao.modelVersion + ": " + [old.issueKey, old.userKey, old.extensionName]
println "GET /logs?issueKey=OLD-7: " + list("?issueKey=OLD-7").collect { it.executionLocation[0].workflowExtensionName }
