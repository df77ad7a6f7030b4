// Execution logs (J57-J60) through the example host: `jira` is the stand-in Jira (jira.standin.Host) with JMWE loaded.
import com.atlassian.activeobjects.external.ModelVersion
import com.atlassian.jira.issue.Issue
import com.atlassian.scheduler.config.JobId
import com.fenvedex.jmwe.logging.ExecutionLogUtils
import com.fenvedex.jmwe.logging.LogManagerFactory
import com.fenvedex.jmwe.logging.LogsClusterMessagingService
import com.fenvedex.jmwe.logging.models.ExecutionLogModel
import com.fenvedex.jmwe.logging.services.ExecutionLogsService
import com.fenvedex.jmwe.logging.storage.ExecutionLog
import com.fenvedex.jmwe.logging.storage.ExecutionLogDailyAggregate
import com.fenvedex.jmwe.logging.storage.ExecutionOutcome
import com.fenvedex.jmwe.plugins.WorkflowContext
import com.opensymphony.workflow.WorkflowException
import com.opensymphony.workflow.spi.SimpleWorkflowEntry
import org.apache.commons.lang.exception.ExceptionUtils

jira.admin("admin")
jira.user("alice")
jira.user("bob")
def logsService = jira.component(ExecutionLogsService)
def logManagers = jira.component(LogManagerFactory)

// A module run as the post-function base writes it: its context on the transition, warnings and failures through
// the plug-in's LogManager, then the run's log through ExecutionLogsService.
def runModule = { String className, String issueKey, String userName, Closure work ->
    def issue = [getKey: { issueKey }, getProjectObject: { null }] as Issue
    def caller = [getCaller: { jira.user(userName).key }, setRollbackOnly: {}] as com.opensymphony.workflow.WorkflowContext
    def transientVars = [issue: issue, actionId: 11, context: caller, entry: new SimpleWorkflowEntry(1, "Software workflow", 1)]
    def context = new WorkflowContext(transientVars, ["class.name": className, extensionId: className + "-1"])
    def logManager = logManagers.getInstance()
    logManager.setWorkflowExtensionContext(context)
    def correlationId = ExecutionLogUtils.getCorrelationId(context)
    try {
        work(logManager)
        logsService.addLog(logManager.warnings ? ExecutionLogModel.warning(correlationId, logManager.executionContext, null, logManager.warnings.join("\n"))
                : ExecutionLogModel.success(correlationId, logManager.executionContext))
    } catch (Exception e) {
        logsService.addLog(ExecutionLogModel.failure(correlationId, logManager.executionContext, ExceptionUtils.getStackTrace(e), e.message))
        try {
            logManager.error(e.message, null, e)
        } catch (WorkflowException thrown) {
            println "  rethrown: " + thrown.message
        }
    }
    correlationId
}

def setField = runModule("com.fenvedex.jmwe.plugins.functions.SetFieldValueFunction", "PRJ-1", "alice") { lm -> throw new IllegalStateException("No field 'Team'") }
runModule("com.fenvedex.jmwe.plugins.functions.CommentIssueFunction", "PRJ-2", "bob") { lm -> lm.warn("Comment is empty, not added") }
runModule("com.fenvedex.jmwe.plugins.validators.GroovyValidator", "PRJ-1", "alice") { lm -> }

// J57: the logs page's REST API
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
println "alice got no message (not an admin); the failure is in Jira's log: " + jira.jiraLog().contains("No field 'Team'")
def extract = jira.rest("admin", "GET", "/logs/" + setField + "/" + failure.id + "/jira-log", null)
println "GET jira-log: " + extract.status + ", " + extract.body.readLines().size() + " lines, with the error: " + extract.body.contains("ERROR [com.fenvedex.jmwe.plugins.functions.SetFieldValueFunction] An error occurred")

// acknowledge one, up to a date, all
println "unacknowledged (errors=warnings) of SetFieldValueFunction: " + logsService.getErrorsAndWarningCounts(setField)
jira.rest("admin", "DELETE", "/logs/" + setField + "/" + failure.id, null)
println "acknowledged one: " + jira.rest("admin", "GET", "/logs/" + setField, null).json[0].acknowledged
def comment = list("?issueKey=PRJ-2")[0].correlationId
jira.rest("admin", "DELETE", "/logs/" + comment + "?outdated=false&upTo=" + (System.currentTimeMillis() + 1000), null)
println "acknowledged up to now: " + list("?issueKey=PRJ-2")[0].acknowledged
jira.rest("admin", "POST", "/logs/acknowledge", null)
println "all acknowledged: " + list("?successes=true").every { it.acknowledged }

// the logs page: daily aggregates
println "ExecutionLogsPage: " + jira.action("admin", "JMWEExecutionLogs", [:]).action.dailyAggregates.collect { it.formattedDate + " F" + it.failureCount + " W" + it.warningCount + " S" + it.successCount }

// the logs storage preferences: at most 3 logs per extension, of which at most 1 failure
jira.restForm("admin", "/prefs/logsStorage", [maxLogs: 3, maxErrorLogs: 1, warningWebhookUrl: "", failureWebhookUrl: "",
        logType: "ERRORS_ONLY", logFrequency: "DAILY"])
def flaky = null
(1..5).each { i -> flaky = runModule("com.fenvedex.jmwe.plugins.functions.SetFieldValueFunction", "PRJ-3", "bob") { lm -> if (i % 2) throw new RuntimeException("run " + i) } }
println "kept after 5 runs (maxLogs 3, maxErrorLogs 1): " + logsService.findLogsByCorrelationId(flaky).collect { "$it.outcome $it.message" }

// delete by outcome
jira.rest("admin", "DELETE", "/logs?successes=true", null)
println "after deleting successes: " + list("?successes=true").collect { it.outcome }.unique()

// J58: the scheduled e-mail of the failures and warnings, to the recipient users and groups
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

// J59: the cluster messaging component is registered; a single node reads the Jira log extract locally
println "LogsClusterMessagingService: " + (jira.component(LogsClusterMessagingService) != null) + ", clustered: " + jira.cluster.clustered
def warning = list("?issueKey=PRJ-2")[0]
println "node of the log: " + warning.nodeId + ", extract: " + jira.rest("admin", "GET", "/logs/" + warning.correlationId + "/" + warning.id + "/jira-log", null).status

// J60: a log row written before the log table had issue key, user key and extension name, then the upgrade task
def old = jira.ao.create(ExecutionLog, [CORRELATION_ID: "old", EXECUTED_AT: new Date(), OUTCOME: ExecutionOutcome.FAILURE,
        EXECUTION_LOCATION: '[{"locationType":"MAIN","issueKey":"OLD-7","userKey":"bob","workflowExtensionName":"CopyValueFromOtherFieldPostFunction"}]'])
jira.ao.modelVersion = ModelVersion.initial()
jira.upgradeActiveObjects()
old = jira.ao.find(ExecutionLog, "CORRELATION_ID = ?", "old")[0]
println "upgraded to model " + jira.ao.modelVersion + ": " + [old.issueKey, old.userKey, old.extensionName]
println "GET /logs?issueKey=OLD-7: " + list("?issueKey=OLD-7").collect { it.executionLocation[0].workflowExtensionName }
