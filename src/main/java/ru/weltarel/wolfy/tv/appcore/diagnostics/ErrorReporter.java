/*
 * Static error reporting shared by the whole app: every method works on class-level state that
 * init sets up, so init must run first. init takes the server base address from the DSN, starts
 * Sentry, reads the app label and version, and probes whether the server answers. capture calls go
 * through report, which before initialization writes only to LogCat. After initialization, report
 * either logs locally or, for FATAL, ERROR and WARNING, builds a Sentry event tagged with device,
 * network, app and client-session data. Each send probes reachability again and silently drops the
 * event when the server doesn't answer.
 */
package ru.weltarel.wolfy.tv.appcore.diagnostics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.joshdholtz.sentry.Sentry;
import com.joshdholtz.sentry.Sentry.SentryEventBuilder;
import com.joshdholtz.sentry.Sentry.SentryEventBuilder.SentryEventLevel;
import com.joshdholtz.sentry.Sentry.SentryEventCaptureListener;

import ru.weltarel.wolfy.tv.appcore.R;
import ru.weltarel.wolfy.tv.appcore.model.ClientSession;

/**
 * Common class that provides error reporting. The report sending system is Sentry; when it
 * isn't initialized or its server can't be reached, errors are only written to android LogCat.
 */
public class ErrorReporter {

    /**
     * Set by init and null until then. It is read when building event tags and when probing the
     * network.
     */
    private static Context appContext;

    /**
     * True only after Sentry.init returned without throwing; until then report writes to LogCat
     * only.
     */
    private static boolean initialized = false;
    /**
     * Gates local logging and stack-trace printing, but not the sending of events.
     */
    private static boolean enabled = true;
    /**
     * Result of the last probe, written by the probe thread. Events are sent only while it is
     * true.
     */
    private static boolean reachable = false;
    private static String appRevision = null;
    private static String releaseName = "";
    private static String appVersion = "";
    private static String appName =  "";
    /**
     * While this is null, updateOnlineStatus does nothing and reachable stays false.
     */
    private static String serverUrl = null;
    private static int serverPort = 80;

    public static void init(Context context, final String sentryDSN) {
        appContext = context.getApplicationContext();

        try {
            Sentry.debug = true;

            // The base address keeps only the scheme, the host and an explicit port, dropping user
            // info and path. Uri.getPort gives -1 when the DSN has no port, so the suffix is then
            // left out and serverPort stays 80.
            Uri sentryDsnUri = Uri.parse(sentryDSN);
            String sentryPortSuffix = "";
            if (sentryDsnUri.getPort() >= 0) {
                sentryPortSuffix = ":" + sentryDsnUri.getPort();
                serverPort = sentryDsnUri.getPort();
            }

            serverUrl = sentryDsnUri.getScheme() + "://" + sentryDsnUri.getHost() + sentryPortSuffix;

            // If parsing or Sentry.init throws, initialized stays false. serverUrl is already set
            // when the failure comes from Sentry.init itself.
            Sentry.init(context, sentryDSN, false);
            initialized = true;
        } catch (Exception e) {
            Log.e("Sentry", "init err", e);
        }

        if (appContext != null) {
            try {
                // If reading the label or the package info fails, appVersion comes from
                // ClientSession instead, and appName keeps whatever was assigned before the
                // failure.
                String packageName = appContext.getApplicationInfo().packageName;
                appName = getApplicationLabel(appContext, packageName);

                appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
            } catch (Exception e) {
                appVersion = ClientSession.getVersionName();
            }
        }

        // The dist attached to events is the version without its last dot-separated part; for
        // example, "2.5.1" becomes "2.5".
        final String trimmedVersion = trimLastSegment(appVersion);

        // The release keeps the full version. For example, label "My App" and version "2.5.1" give
        // "My App 2.5.1", which sendEvent sends as "My_App_2.5.1".
        releaseName = appName + " " + appVersion;

        // The listener runs on each capture and stamps the dist onto the builder before the event
        // goes out.
        Sentry.setCaptureListener(new SentryEventCaptureListener() {
            @Override
            public SentryEventBuilder beforeCapture(SentryEventBuilder builder) {
                builder.setDist(trimmedVersion);
                return builder;
            }
        });

        // init does not return until this first reachability probe has finished.
        updateOnlineStatus();
    }

    /**
     * The revision is assigned only after init returns, so it affects later events and not init
     * itself.
     */
    public static void initWithRevision(Context context, final String sentryDSN, String appRevision) {
        ErrorReporter.init(context, sentryDSN);
        ErrorReporter.appRevision = appRevision;
    }

    private static String getApplicationLabel(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo info = null;
        try {
            info = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // falls back to the logger name resource
        }
        // When the package isn't found, the logger-name string resource is used as the app name.
        return (String) (info != null ? packageManager.getApplicationLabel(info)
                : context.getString(R.string.sentryExtraLoggerName));
    }

    /**
     * Cuts at the last dot; a version without a dot, such as "7", is returned unchanged.
     */
    private static String trimLastSegment(String version) {
        int lastIndexOf = version.lastIndexOf(".");
        if (lastIndexOf >= 0) {
            return version.substring(0, lastIndexOf);
        }
        return version;
    }

    /**
     * No-op while serverUrl is null. Otherwise the probe runs on its own thread and the caller
     * waits for it. An exception other than those isNetworkAvailable handles leaves reachable at
     * its previous value.
     */
    private static void updateOnlineStatus() {
        if (serverUrl != null) {
            // The HTTP request runs on a separate thread because Android refuses network access on
            // the main thread, but join still makes the call synchronous.
            Thread probe = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ErrorReporter.reachable = isNetworkAvailable(ErrorReporter.appContext);
                    } catch (Exception e) {
                        // NOP
                    }
                }
            });
            probe.start();
            try {
                probe.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag. In this case reachable may not yet reflect this
                // probe.
                Thread.currentThread().interrupt();
            }
        }
    }

    public enum LogLevel {

        FATAL("fatal"), ERROR("error"), WARNING("warning"), INFO("info"), DEBUG("debug");
        private final String label;

        LogLevel(String label) {
            this.label = label;
        }
    }

    public static void logInfo(String text) {
        log(text, LogLevel.INFO);
    }

    public static void logError(String text) {
        log(text, LogLevel.ERROR);
    }

    public static void log(String text, LogLevel level) {
        // INFO messages are written even while reporting is disabled; other levels only while
        // enabled. Null text is logged as "null", tagged with appName, which is empty before init.
        if (enabled || LogLevel.INFO == level) {
            String msg = text != null ? text : "null";

            switch (level) {
                case DEBUG:
                    Log.d(appName, msg);
                    break;

                case INFO:
                    Log.i(appName, msg);
                    break;

                case WARNING:
                    Log.w(appName, msg);
                    break;

                case ERROR:
                    Log.e(appName, msg);
                    break;

                case FATAL:
                    Log.wtf(appName, msg);
                    break;
            }
        }
    }

    public static void captureCritical(Throwable e) {
        capture(e, LogLevel.FATAL, "Critical error");
    }

    public static void captureFatal(Throwable e, String text) {
        capture(e, LogLevel.FATAL, text);
    }

    public static void capture(Throwable e, LogLevel level) {
        capture(e, level, "Critical error");
    }

    /**
     * Maps each LogLevel to the Sentry level of the same name. The shorter overloads supply
     * "Critical error" as the text.
     */
    public static void capture(Throwable e, LogLevel level, String text) {
        switch (level) {
            case FATAL:
                report(e, SentryEventLevel.FATAL, text);
                break;
            case ERROR:
                report(e, SentryEventLevel.ERROR, text);
                break;
            case WARNING:
                report(e, SentryEventLevel.WARNING, text);
                break;
            case INFO:
                report(e, SentryEventLevel.INFO, text);
                break;
            default:
                report(e, SentryEventLevel.DEBUG, text);
                break;
        }
    }

    /**
     * A null throwable is ignored entirely.
     */
    private static void report(Throwable e, SentryEventLevel level, String text) {
        if (e != null) {
            String msg = e.getMessage();

            // Before init nothing is sent; a single LogCat line such as "Critical error:timeout ;
            // Load failed" is written, with a null message replaced by "Critical error".
            if (!ErrorReporter.initialized) {
                if (msg == null) {
                    msg = "Critical error";
                }
                Log.e(appName, "Critical error:" + msg + " ; " + text);
            } else {
                // Only FATAL, ERROR and WARNING reach sendEvent, and WARNING sends without
                // printing a stack trace. INFO and DEBUG are only logged locally and then return.
                switch (level) {
                    case FATAL:
                    case ERROR:
                        if (ErrorReporter.enabled){
                            e.printStackTrace();
                        }
                        break;
                    case WARNING:
                        break;
                    case INFO:
                        // A null exception message shows up as "text:null".
                        log(text + ":" + msg, LogLevel.INFO);
                        return;
                    case DEBUG:
                        logError(text + ":" + msg);
                        if (ErrorReporter.enabled){
                            e.printStackTrace();
                        }
                        return;
                    default:
                        logError(text + ":" + msg);
                        return;
                }

                // After sending, the text is also logged at ERROR level; that log line is
                // suppressed while disabled, but the event is sent either way.
                sendEvent(e, level, text);
                logError(text + ":" + msg);
            }
        }
    }

    /**
     * This does not stop events from reaching Sentry.
     */
    public static void setEnabled(boolean enabled) {
        ErrorReporter.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Reachability is probed again before each event, costing a network round trip that the
     * calling thread waits for. When unreachable, the event is dropped without notice.
     */
    private static void sendEvent(Throwable e, SentryEventLevel level, String text) {
        // NOP if the sentry server isn't reachable
        updateOnlineStatus();

        if (!reachable) {
            return;
        }

        Map<String, String> tags = new HashMap<>();

        // From Lollipop on this lists every supported ABI; before that it gives the single primary
        // ABI.
        String abi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? Arrays.toString(Build.SUPPORTED_ABIS) : String.valueOf(Build.CPU_ABI);
        tags.put(appContext.getString(R.string.sentryExtraCpuAbi), abi);
        tags.put(appContext.getString(R.string.sentryExtraDevice), String.valueOf(Build.DEVICE));
        tags.put(appContext.getString(R.string.sentryExtraProductName), Build.MANUFACTURER + " " + Build.PRODUCT);
        tags.put(appContext.getString(R.string.sentryExtraModelName), String.valueOf(Build.MODEL));

        Map<String, String> eventExtras = new HashMap<>();

        // Stays null when the session's client id is -1; in that case the user extra reads
        // "id:null" and no user block is attached.
        String clientSessionId = null;

        if (appContext != null) {
            String networkType = NetworkStatus.getConnectionType(appContext);
            tags.put(appContext.getString(R.string.sentryExtraConnectionType), networkType);
            tags.put(appContext.getString(R.string.sentryExtraAppName), appName);

            // Any failure while reading session data is swallowed. Entries added before the
            // failure are kept and the rest of this block is skipped.
            try {
                eventExtras.put(appContext.getString(R.string.sentryExtraPackageName), appContext.getPackageName());

                int clientId = ClientSession.getClientId();
                if (clientId != -1) {
                    clientSessionId = String.valueOf(clientId);
                    tags.put(appContext.getString(R.string.sentryExtraClientId), clientSessionId);
                }

                eventExtras.put("sentry:user", "id:" + clientSessionId);

                tags.put(appContext.getString(R.string.sentryExtraIp), ClientSession.getIpAddress());
            } catch (Exception e1) {
                // NOP
            }

            eventExtras.put(appContext.getString(R.string.sentryExtraAppVersion), appVersion);
            eventExtras.put(appContext.getString(R.string.sentryExtraAndroidApiLevel), String.valueOf(Build.VERSION.SDK_INT));

            tags.put(appContext.getString(R.string.sentryExtraAndroidReleaseVersion), String.valueOf(Build.VERSION.RELEASE));
            if (appRevision != null) {
                eventExtras.put(appContext.getString(R.string.sentryExtraAppRevision), appRevision);
            }
        }

        // Whitespace in the release name becomes underscores, and the event is timestamped at send
        // time.
        SentryEventBuilder eventBuilder = new SentryEventBuilder(e, level)
                .setRelease(releaseName.replaceAll("\\s", "_")).setMessage(text).setTags(tags)
                .setTimestamp(System.currentTimeMillis()).setExtra(eventExtras);

        // The client id serves as both the user id and the username.
        if (clientSessionId != null) {
            Map<String, String> user = new HashMap<>();
            user.put("id", clientSessionId);
            user.put("username", clientSessionId);
            eventBuilder.setUser(user);
        }

        Sentry.captureEvent(eventBuilder);
    }

    /**
     * Reports true only when a connected active network exists and a request to serverUrl answers
     * 200 or 302. Any other code, such as 404, or an I/O failure gives false. Only a 3 s connect
     * timeout is set, so reading the response can take longer.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            try {
                URL url = new URL(serverUrl);
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setConnectTimeout(3000);
                urlc.connect();

                int responseCode = urlc.getResponseCode();
                urlc.disconnect();
                return (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_MOVED_TEMP);
            } catch (MalformedURLException e1) {
                return false;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

}
