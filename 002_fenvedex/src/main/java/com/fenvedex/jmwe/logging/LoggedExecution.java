package com.fenvedex.jmwe.logging;

import com.fenvedex.jmwe.logging.models.ExecutionLogModel;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * One run of a workflow extension (condition, validator or post-function) as its execution log records it: a
 * success, a warning when the run warned through its LogManager, or a failure, which the LogManager then reports
 * (rethrown when the preferences or the extension say so). A validator's refusal is its job, not a failure.
 */
public final class LoggedExecution {

    /**
     * The body receives the LogManager already bound to this run's workflow context.
     */
    public interface Run<T> {
        T run(LogManager logManager) throws Exception;
    }

    private LoggedExecution() {
    }

    public static <T> T run(WorkflowContext context, LogManagerFactory logManagerFactory, ExecutionLogsService executionLogsService,
                            T valueOnFailure, Run<T> run) throws WorkflowException {
        // The context is set before the run so that its warnings and errors carry the extension's
        // location.
        LogManager logManager = logManagerFactory.getInstance();
        logManager.setWorkflowExtensionContext(context);
        String correlationId = ExecutionLogUtils.getCorrelationId(context);
        try {
            // addLog is inside the try, so an exception while storing the log is handled as a
            // failure of the run.
            T result = run.run(logManager);
            // Warnings are joined one per line, e.g. ["a", "b"] becomes "a\nb".
            executionLogsService.addLog(logManager.getWarnings().isEmpty()
                    ? ExecutionLogModel.success(correlationId, logManager.getExecutionContext())
                    : ExecutionLogModel.warning(correlationId, logManager.getExecutionContext(), null, String.join("\n", logManager.getWarnings())));
            return result;
        } catch (InvalidInputException e) {
            executionLogsService.addLog(ExecutionLogModel.success(correlationId, logManager.getExecutionContext()));
            throw e;
        } catch (Exception e) {
            // The failure is stored before error() runs, so it is recorded even when error()
            // rethrows.
            executionLogsService.addLog(ExecutionLogModel.failure(correlationId, logManager.getExecutionContext(),
                    ExceptionUtils.getStackTrace(e), e.getMessage()));
            logManager.error(e.getMessage(), null, e);
            // Reached only when error() returns without throwing.
            return valueOnFailure;
        }
    }
}
