/*
 * Logs each uncaught exception under the thread's name. When asked, it then hands the exception on
 * to the handler that was the process default at the moment this object was constructed.
 */
package eu.alvavan.common.android.ui.exception;

import org.slf4j.Logger;

/**
 * Logs an uncaught exception with its stack trace. When forwardToDefault is set, the handler that
 * was the default before this one was created gets the exception afterwards.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Logger logger;
    private final boolean forwardToDefault;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public ExceptionHandler(Logger logger, boolean forwardToDefault) {
        this.logger = logger;
        this.forwardToDefault = forwardToDefault;
        // Read once here, so installing this object as the default afterwards leaves it pointing
        // at the earlier handler rather than at itself.
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        logger.error("Uncaught exception in thread " + t.getName(), e);
        // With forwardToDefault off, or no earlier default, the log entry is the only thing that
        // happens.
        if (forwardToDefault && previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        }
    }
}
