package com.fenvedex.groovy;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * A logger that can prefix every log it receives.
 */
public class AugmentedLogger implements Logger {
    /**
     * Every call is forwarded here with the prefix prepended. The prefix never reaches the
     * recorded copy.
     */
    private final Logger _delegate;
    private final String prefix;
    /**
     * Null unless recording is on. Each logging method checks it before appending.
     */
    private StringLogger stringLogger;

    /**
     * A null prefix throws here. A missing trailing space is added, so "[sync]" becomes "[sync] "
     * and the message follows after one space. A prefix that already ends in a space is kept as
     * is.
     */
    public AugmentedLogger(Logger logger, String prefix) {
        this._delegate = logger;
        if (!prefix.endsWith(" ")) {
            prefix = prefix + " ";
        }
        this.prefix = prefix;
        this.stringLogger = null;
    }

    /**
     * Enabling starts a fresh, empty buffer even if one already exists, so anything recorded
     * before is lost. Disabling drops the buffer as well.
     */
    public void setRecordLogs(boolean enabled) {
        if (enabled) {
            this.stringLogger = new StringLogger();
        } else {
            this.stringLogger = null;
        }
    }

    public String getName() {
        return delegate().getName();
    }

    public boolean isTraceEnabled() {
        return delegate().isTraceEnabled();
    }

    /**
     * Recording happens whether or not the delegate has TRACE enabled, so getLogs can hold lines
     * that the real log filtered out.
     */
    public void trace(String msg) {
        delegate().trace(prefix + msg);
        if (this.stringLogger != null) {
            this.stringLogger.log(Level.TRACE, msg);
        }
    }

    /**
     * The prefix is joined to the format pattern itself, so any "{}" inside the prefix acts as a
     * placeholder for the delegate. The recorded copy is formatted from the bare pattern with
     * slf4j's MessageFormatter: "took {} ms" with 12 records "took 12 ms".
     */
    public void trace(String format, Object arg) {
        delegate().trace(prefix + format, arg);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.format(format, arg);
            this.stringLogger.log(Level.TRACE, ft.getMessage());
        }
    }

    public void trace(String format, Object arg1, Object arg2) {
        delegate().trace(prefix + format, arg1, arg2);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.format(format, arg1, arg2);
            this.stringLogger.log(Level.TRACE, ft.getMessage());
        }
    }

    /**
     * arrayFormat handles any number of arguments. The same forward-then-record pattern repeats
     * for every level below.
     */
    public void trace(String format, Object... arguments) {
        delegate().trace(prefix + format, arguments);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.arrayFormat(format, arguments);
            this.stringLogger.log(Level.TRACE, ft.getMessage());
        }
    }

    /**
     * Only the message is recorded. The throwable and its stack trace go to the delegate alone.
     */
    public void trace(String msg, Throwable t) {
        delegate().trace(prefix + msg, t);
        if (this.stringLogger != null) {
            this.stringLogger.log(Level.TRACE, msg);
        }
    }

    public boolean isTraceEnabled(Marker marker) {
        return delegate().isTraceEnabled(marker);
    }

    /**
     * Markers are passed to the delegate but not recorded; the buffer keeps just the level and the
     * message.
     */
    public void trace(Marker marker, String msg) {
        delegate().trace(marker, prefix + msg);
        if (this.stringLogger != null) {
            this.stringLogger.log(Level.TRACE, msg);
        }
    }

    public void trace(Marker marker, String format, Object arg) {
        delegate().trace(marker, prefix + format, arg);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.format(format, arg);
            this.stringLogger.log(Level.TRACE, ft.getMessage());
        }
    }

    public void trace(Marker marker, String format, Object arg1, Object arg2) {
        delegate().trace(marker, prefix + format, arg1, arg2);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.format(format, arg1, arg2);
            this.stringLogger.log(Level.TRACE, ft.getMessage());
        }
    }

    public void trace(Marker marker, String format, Object... arguments) {
        delegate().trace(marker, prefix + format, arguments);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.arrayFormat(format, arguments);
            this.stringLogger.log(Level.TRACE, ft.getMessage());
        }
    }

    public void trace(Marker marker, String msg, Throwable t) {
        delegate().trace(marker, prefix + msg, t);
        if (this.stringLogger != null) {
            this.stringLogger.log(Level.TRACE, msg);
        }
    }


    /**
     * Each debug overload mirrors its trace counterpart and differs only in the level handed to
     * the delegate and the buffer.
     */
    public boolean isDebugEnabled() {
        return delegate().isDebugEnabled();
    }

    public void debug(String msg) {
        delegate().debug(prefix + msg);
        if (this.stringLogger != null) {
            this.stringLogger.log(Level.DEBUG, msg);
        }
    }

    public void debug(String format, Object arg) {
        delegate().debug(prefix + format, arg);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.format(format, arg);
            this.stringLogger.log(Level.DEBUG, ft.getMessage());
        }
    }

    public void debug(String format, Object arg1, Object arg2) {
        delegate().debug(prefix + format, arg1, arg2);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.format(format, arg1, arg2);
            this.stringLogger.log(Level.DEBUG, ft.getMessage());
        }
    }

    public void debug(String format, Object... arguments) {
        delegate().debug(prefix + format, arguments);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.arrayFormat(format, arguments);
            this.stringLogger.log(Level.DEBUG, ft.getMessage());
        }
    }

    /**
     * As with trace, the throwable reaches the delegate only; the buffer gets the bare message.
     */
    public void debug(String msg, Throwable t) {
        delegate().debug(prefix + msg, t);
        if (this.stringLogger != null) {
            this.stringLogger.log(Level.DEBUG, msg);
        }
    }

    public boolean isDebugEnabled(Marker marker) {
        return delegate().isDebugEnabled(marker);
    }

    public void debug(Marker marker, String msg) {
        delegate().debug(marker, prefix + msg);
        if (this.stringLogger != null) {
            this.stringLogger.log(Level.DEBUG, msg);
        }
    }

    public void debug(Marker marker, String format, Object arg) {
        delegate().debug(marker, prefix + format, arg);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.format(format, arg);
            this.stringLogger.log(Level.DEBUG, ft.getMessage());
        }
    }

    public void debug(Marker marker, String format, Object arg1, Object arg2) {
        delegate().debug(marker, prefix + format, arg1, arg2);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.format(format, arg1, arg2);
            this.stringLogger.log(Level.DEBUG, ft.getMessage());
        }
    }

    public void debug(Marker marker, String format, Object... arguments) {
        delegate().debug(marker, prefix + format, arguments);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.arrayFormat(format, arguments);
            this.stringLogger.log(Level.DEBUG, ft.getMessage());
        }
    }

    public void debug(Marker marker, String msg, Throwable t) {
        delegate().debug(marker, prefix + msg, t);
        if (this.stringLogger != null) {
            this.stringLogger.log(Level.DEBUG, msg);
        }
    }

    /**
     * The info overloads have the same shape as trace and record at INFO.
     */
    public boolean isInfoEnabled() {
        return delegate().isInfoEnabled();
    }

    public void info(String msg) {
        delegate().info(prefix + msg);
        if (this.stringLogger != null) {
            this.stringLogger.log(Level.INFO, msg);
        }
    }

    public void info(String format, Object arg) {
        delegate().info(prefix + format, arg);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.format(format, arg);
            this.stringLogger.log(Level.INFO, ft.getMessage());
        }
    }

    public void info(String format, Object arg1, Object arg2) {
        delegate().info(prefix + format, arg1, arg2);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.format(format, arg1, arg2);
            this.stringLogger.log(Level.INFO, ft.getMessage());
        }
    }

    public void info(String format, Object... arguments) {
        delegate().info(prefix + format, arguments);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.arrayFormat(format, arguments);
            this.stringLogger.log(Level.INFO, ft.getMessage());
        }
    }

    public void info(String msg, Throwable t) {
        delegate().info(prefix + msg, t);
        if (this.stringLogger != null) {
            this.stringLogger.log(Level.INFO, msg);
        }
    }

    public boolean isInfoEnabled(Marker marker) {
        return delegate().isInfoEnabled(marker);
    }

    public void info(Marker marker, String msg) {
        delegate().info(marker, prefix + msg);
        if (this.stringLogger != null) {
            this.stringLogger.log(Level.INFO, msg);
        }
    }

    public void info(Marker marker, String format, Object arg) {
        delegate().info(marker, prefix + format, arg);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.format(format, arg);
            this.stringLogger.log(Level.INFO, ft.getMessage());
        }
    }

    public void info(Marker marker, String format, Object arg1, Object arg2) {
        delegate().info(marker, prefix + format, arg1, arg2);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.format(format, arg1, arg2);
            this.stringLogger.log(Level.INFO, ft.getMessage());
        }
    }

    public void info(Marker marker, String format, Object... arguments) {
        delegate().info(marker, prefix + format, arguments);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.arrayFormat(format, arguments);
            this.stringLogger.log(Level.INFO, ft.getMessage());
        }
    }

    public void info(Marker marker, String msg, Throwable t) {
        delegate().info(marker, prefix + msg, t);
        if (this.stringLogger != null) {
            this.stringLogger.log(Level.INFO, msg);
        }
    }


    /**
     * The warn overloads have the same shape as trace and record at WARN.
     */
    public boolean isWarnEnabled() {
        return delegate().isWarnEnabled();
    }

    public void warn(String msg) {
        delegate().warn(prefix + msg);
        if (this.stringLogger != null) {
            this.stringLogger.log(Level.WARN, msg);
        }
    }

    public void warn(String format, Object arg) {
        delegate().warn(prefix + format, arg);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.format(format, arg);
            this.stringLogger.log(Level.WARN, ft.getMessage());
        }
    }

    public void warn(String format, Object arg1, Object arg2) {
        delegate().warn(prefix + format, arg1, arg2);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.format(format, arg1, arg2);
            this.stringLogger.log(Level.WARN, ft.getMessage());
        }
    }

    public void warn(String format, Object... arguments) {
        delegate().warn(prefix + format, arguments);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.arrayFormat(format, arguments);
            this.stringLogger.log(Level.WARN, ft.getMessage());
        }
    }

    public void warn(String msg, Throwable t) {
        delegate().warn(prefix + msg, t);
        if (this.stringLogger != null) {
            this.stringLogger.log(Level.WARN, msg);
        }
    }

    public boolean isWarnEnabled(Marker marker) {
        return delegate().isWarnEnabled(marker);
    }

    public void warn(Marker marker, String msg) {
        delegate().warn(marker, prefix + msg);
        if (this.stringLogger != null) {
            this.stringLogger.log(Level.WARN, msg);
        }
    }

    public void warn(Marker marker, String format, Object arg) {
        delegate().warn(marker, prefix + format, arg);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.format(format, arg);
            this.stringLogger.log(Level.WARN, ft.getMessage());
        }
    }

    public void warn(Marker marker, String format, Object arg1, Object arg2) {
        delegate().warn(marker, prefix + format, arg1, arg2);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.format(format, arg1, arg2);
            this.stringLogger.log(Level.WARN, ft.getMessage());
        }
    }

    public void warn(Marker marker, String format, Object... arguments) {
        delegate().warn(marker, prefix + format, arguments);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.arrayFormat(format, arguments);
            this.stringLogger.log(Level.WARN, ft.getMessage());
        }
    }

    public void warn(Marker marker, String msg, Throwable t) {
        delegate().warn(marker, prefix + msg, t);
        if (this.stringLogger != null) {
            this.stringLogger.log(Level.WARN, msg);
        }
    }


    /**
     * The error overloads have the same shape as trace and record at ERROR.
     */
    public boolean isErrorEnabled() {
        return delegate().isErrorEnabled();
    }

    public void error(String msg) {
        delegate().error(prefix + msg);
        if (this.stringLogger != null) {
            this.stringLogger.log(Level.ERROR, msg);
        }
    }

    public void error(String format, Object arg) {
        delegate().error(prefix + format, arg);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.format(format, arg);
            this.stringLogger.log(Level.ERROR, ft.getMessage());
        }
    }

    public void error(String format, Object arg1, Object arg2) {
        delegate().error(prefix + format, arg1, arg2);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.format(format, arg1, arg2);
            this.stringLogger.log(Level.ERROR, ft.getMessage());
        }
    }

    public void error(String format, Object... arguments) {
        delegate().error(prefix + format, arguments);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.arrayFormat(format, arguments);
            this.stringLogger.log(Level.ERROR, ft.getMessage());
        }
    }

    public void error(String msg, Throwable t) {
        delegate().error(prefix + msg, t);
        if (this.stringLogger != null) {
            this.stringLogger.log(Level.ERROR, msg);
        }
    }

    public boolean isErrorEnabled(Marker marker) {
        return delegate().isErrorEnabled(marker);
    }

    public void error(Marker marker, String msg) {
        delegate().error(marker, prefix + msg);
        if (this.stringLogger != null) {
            this.stringLogger.log(Level.ERROR, msg);
        }
    }

    public void error(Marker marker, String format, Object arg) {
        delegate().error(marker, prefix + format, arg);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.format(format, arg);
            this.stringLogger.log(Level.ERROR, ft.getMessage());
        }
    }

    public void error(Marker marker, String format, Object arg1, Object arg2) {
        delegate().error(marker, prefix + format, arg1, arg2);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.format(format, arg1, arg2);
            this.stringLogger.log(Level.ERROR, ft.getMessage());
        }
    }

    public void error(Marker marker, String format, Object... arguments) {
        delegate().error(marker, prefix + format, arguments);
        if (this.stringLogger != null) {
            FormattingTuple ft = MessageFormatter.arrayFormat(format, arguments);
            this.stringLogger.log(Level.ERROR, ft.getMessage());
        }
    }

    public void error(Marker marker, String msg, Throwable t) {
        delegate().error(marker, prefix + msg, t);
        if (this.stringLogger != null) {
            this.stringLogger.log(Level.ERROR, msg);
        }
    }

    /**
     * Returns an empty string, not null, while recording is off, so callers can use the result
     * without a null check.
     */
    public String getLogs() {
        if (this.stringLogger == null) {
            return "";
        } else {
            return this.stringLogger.getLogs();
        }
    }

    /**
     * @return The delegate to use
     */
    Logger delegate() {
        // Package-private, so code in this package can reach the wrapped logger directly and
        // bypass both the prefix and the recording.
        return _delegate;
    }

    // Keeps the unprefixed log lines in memory while recording is enabled.
    private class StringLogger {
        /**
         * Only setRecordLogs replaces or drops this buffer; nothing trims it while recording stays
         * on.
         */
        StringBuilder sb;
        public StringLogger() {
            this.sb = new StringBuilder();
        }

        /**
         * The level name is left-aligned and padded to five characters so messages line up. INFO
         * gives "INFO : done" and ERROR gives "ERROR: done", each ending in a newline.
         */
        public void log(Level level, String msg) {
            this.sb.append(String.format("%-5s: ", level.toString()) + msg + "\n");
        }

        public String getLogs() {
            return this.sb.toString();
        }
    }
}
