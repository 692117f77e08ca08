package ru.weltarel.wolfy.tv.appcore.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import ru.weltarel.wolfy.tv.appcore.R;
import ru.weltarel.wolfy.tv.appcore.diagnostics.ErrorReporter.LogLevel;
import ru.weltarel.wolfy.tv.appcore.model.ClientSession;
import sentrystub.SentryServer;

/** Runs in name order: ErrorReporter's state is static, and the first test needs it before init. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {

    /**
     * ErrorReporter logs under this tag once it is initialised; before init, its single line goes
     * under the empty tag.
     */
    private static final String APP = "App Core";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SentryServer server;

    public ErrorReporterTest() throws IOException {
        // Port 0 lets the system choose a free port, which getPort reads back.
        server = new SentryServer(0);
    }

    @After
    public void tearDown() {
        server.stop();
        // -1 is ClientSession's no-client value, so a later test does not carry this test's client
        // id.
        ClientSession.setClientId(-1);
        // One test disables reporting, so it is turned on again for the tests after it.
        ErrorReporter.setEnabled(true);
    }

    private void initAgainstServer() {
        ErrorReporter.init(context, "http://public@127.0.0.1:" + server.getPort() + "/1");
    }

    /**
     * Binds a free port and closes it at once, so the DSN points at a port with nothing listening
     * and sends to it fail.
     */
    private void initAgainstClosedPort() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ErrorReporter.init(context, "http://public@127.0.0.1:" + port + "/1");
    }

    private List<String> logs(int type) {
        // Returns, in order, the messages logged under the app tag at one priority.
        return ShadowLog.getLogsForTag(APP).stream().filter(l -> l.type == type).map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void captureBeforeInitWritesOneLogLine() {
        ErrorReporter.capture(new RuntimeException("boom"), LogLevel.ERROR, "Load failed");
        // A null throwable logs nothing; the count of 1 below holds only the first capture.
        ErrorReporter.capture(null, LogLevel.ERROR);
        assertEquals(1, ShadowLog.getLogsForTag("").size());
        // Before init the line is a fixed prefix, the throwable's message, then " ; " and the
        // extra text.
        assertEquals("Critical error:boom ; Load failed", ShadowLog.getLogsForTag("").get(0).msg);
    }

    @Test
    public void captureErrorReachesServerWithClient() {
        ClientSession.setClientId(5);
        initAgainstServer();
        ErrorReporter.capture(new IllegalStateException("x"), LogLevel.ERROR, "Load failed");

        assertEquals(1, server.events.size());
        SentryEvent event = server.events.get(0);
        assertEquals(SentryLevel.ERROR, event.getLevel());
        assertEquals("Load failed", event.getMessage().getFormatted());
        // Robolectric's default active network is mobile, so the connection-type tag reads mobile.
        assertEquals("mobile", event.getTag(context.getString(R.string.sentryExtraConnectionType)));
        assertEquals("5", event.getTag(context.getString(R.string.sentryExtraClientId)));
        assertEquals("5", event.getUser().getId());
        // After init, the local log line joins the extra text and the throwable's message with a
        // colon.
        assertEquals(List.of("Load failed:x"), logs(Log.ERROR));
    }

    @Test
    public void captureInfoOnlyLogsAndClosedPortDropsEvent() throws IOException {
        initAgainstServer();
        // An INFO capture is only logged; the zero-event check at the end also covers this
        // capture, made while the server was live.
        ErrorReporter.capture(new RuntimeException("note"), LogLevel.INFO);
        assertEquals(List.of("Critical error:note"), logs(Log.INFO));

        // After re-init on a closed port, an ERROR capture is still logged locally but never
        // reaches the server.
        initAgainstClosedPort();
        ErrorReporter.capture(new RuntimeException("lost"), LogLevel.ERROR, "Load failed");
        assertEquals(List.of("Load failed:lost"), logs(Log.ERROR));
        assertEquals(0, server.events.size());
    }

    @Test
    public void captureOnMainThreadProbesServerOffIt() throws IOException {
        initAgainstClosedPort();
        ProxySelector direct = ProxySelector.getDefault();
        // As on a device, network use on the main thread fails.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // This throws only on the main looper thread, so the event arrives only if
                // ErrorReporter does its network work on another thread.
                if (Looper.getMainLooper().isCurrentThread()) {
                    throw new NetworkOnMainThreadException();
                }
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            initAgainstServer();
            ErrorReporter.capture(new RuntimeException("x"), LogLevel.ERROR);
        } finally {
            // The selector is restored in finally, so a failure does not leave the throwing
            // selector in place for later tests.
            ProxySelector.setDefault(direct);
        }
        assertEquals(1, server.events.size());
    }

    @Test
    public void crashHandlerReportsFatalAndPassesOn() {
        initAgainstServer();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // A recording handler is made the default before CrashHandler is built, so the exception
        // it passes on can be checked.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        RuntimeException crash = new RuntimeException("crash");
        try {
            // CrashHandler is called directly on the test thread instead of a dying one, so the
            // results can be asserted afterwards.
            new CrashHandler().uncaughtException(Thread.currentThread(), crash);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }

        assertEquals(1, server.events.size());
        assertEquals(SentryLevel.FATAL, server.events.get(0).getLevel());
        // A crash carries the fixed message Critical error, not the throwable's text.
        assertEquals("Critical error", server.events.get(0).getMessage().getFormatted());
        assertEquals(List.of(crash), passedOn);
    }

    @Test
    public void initWithRevisionStampsReleaseDistAndRevision() {
        ErrorReporter.initWithRevision(context, "http://public@127.0.0.1:" + server.getPort() + "/1", "r7");
        ErrorReporter.capture(new RuntimeException("x"), LogLevel.WARNING);

        SentryEvent event = server.events.get(0);
        // Release is the app name with spaces as underscores followed by a version, and dist is a
        // shorter version. The revision goes into an extra.
        assertEquals("App_Core_1.0.3", event.getRelease());
        assertEquals("1.0", event.getDist());
        assertEquals("r7", event.getExtra(context.getString(R.string.sentryExtraAppRevision)));
    }

    @Test
    public void isNetworkAvailableNeedsNetworkAndServer() throws IOException {
        initAgainstClosedPort();
        // There is a network but nothing listens on the DSN port, and the check fails, so it
        // probes the server and not only the connection.
        assertFalse(ErrorReporter.isNetworkAvailable(context));

        initAgainstServer();
        assertTrue(ErrorReporter.isNetworkAvailable(context));

        // With no active network the check is false even though the server is up.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(ErrorReporter.isNetworkAvailable(context));
    }

    @Test
    public void logWritesEachLevelUnderAppNameAndOnlyInfoWhileDisabled() throws IOException {
        initAgainstClosedPort();
        for (LogLevel level : LogLevel.values()) {
            ErrorReporter.log(level.name(), level);
        }
        // LogLevel values, in declaration order, map to the ASSERT, ERROR, WARN, INFO and DEBUG
        // priorities.
        assertEquals(List.of(Log.ASSERT, Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG),
                ShadowLog.getLogsForTag(APP).stream().map(l -> l.type).collect(Collectors.toList()));

        ErrorReporter.setEnabled(false);
        ErrorReporter.logError("hidden");
        ErrorReporter.logInfo("shown");
        // While disabled, logError writes nothing and logInfo still writes; the INFO and ERROR
        // entries here come from the loop above.
        assertEquals(List.of("INFO", "shown"), logs(Log.INFO));
        assertEquals(List.of("ERROR"), logs(Log.ERROR));
    }
}
