package ru.weltarel.wolfy.tv.appcore.diagnostics;

/**
 * Class that capture unhandled exceptions
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public CrashHandler() {
        Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Every uncaught exception is reported as FATAL with the text "Critical error".
        ErrorReporter.captureCritical(e);
    }
}
