package ru.weltarel.wolfy.tv.appcore.diagnostics;

/**
 * Class that capture unhandled exceptions
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Every uncaught exception is reported as FATAL with the text "Critical error", then
        // handed to the handler that was the default before this one.
        ErrorReporter.captureCritical(e);
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        }
    }
}
