/*
 * Drives the library end to end under Robolectric. It starts error reporting with a revision
 * against the dsn system property or a local default, fills the client session and installs
 * CrashHandler as the default handler. It then prints a device id, reports a caught parse error
 * and lets a worker thread die, so that the uncaught exception reaches CrashHandler.
 */
package ru.weltarel.wolfy.tv.appcore;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.weltarel.wolfy.tv.appcore.diagnostics.CrashHandler;
import ru.weltarel.wolfy.tv.appcore.diagnostics.DeviceIds;
import ru.weltarel.wolfy.tv.appcore.diagnostics.ErrorReporter;
import ru.weltarel.wolfy.tv.appcore.model.ClientSession;

/**
 * The library used as an app uses it, with Robolectric as the host:
 * mvn -q test -Dtest=Example [-Ddsn=http://public@127.0.0.1:9000/1]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ErrorReporter.initWithRevision(context, System.getProperty("dsn", "http://public@127.0.0.1:9000/1"), "r42");
        ClientSession.setClientId(1001);
        ClientSession.setIpAddress("127.0.0.1");
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        System.out.println("device id: " + DeviceIds.getOrCreateDeviceId(context,
                context.getSharedPreferences("example", Context.MODE_PRIVATE)));

        try {
            // This fails with a NumberFormatException, so a caught error is reported at ERROR
            // level with its own message.
            Integer.parseInt("twelve");
        } catch (NumberFormatException e) {
            ErrorReporter.capture(e, ErrorReporter.LogLevel.ERROR, "Bad channel number");
        }

        Thread worker = new Thread(() -> {
            throw new IllegalStateException("Playlist is empty");
        });
        worker.start();
        // The uncaught exception is handled on the worker thread before it ends, so join waits for
        // the crash report as well.
        worker.join();
    }
}
