/*
 * Builds a fixed stack-trace string once at class load: a single fake frame, formatted by
 * Log.getStackTraceString, with its final newline removed, for use as STACK_TRACE.
 */
package org.chromium.arc.crash_collector;

import android.util.Log;

public class RedactedException extends Throwable {

    public static final String STACK_TRACE;
    private RedactedException() {
        super("Stack trace redacted by ArcCrashCollector");
    }

    static {
        Throwable e = new RedactedException();
        StackTraceElement[] trace =
                { new StackTraceElement("Redacted", "redacted", "Redacted.java", 1) };
        e.setStackTrace(trace);
        String traceStr = Log.getStackTraceString(e);
        STACK_TRACE = traceStr.substring(0, traceStr.length() - 1 /* drop final '\n' */);
    }

}
