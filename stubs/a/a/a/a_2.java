/*
 * Stand-in for the Sentry client that ErrorReporter calls under shrunk names (outside code that
 * can't be had under this name). Only the members ErrorReporter calls; the served io.sentry:sentry
 * client does the real work.
 */
package a.a.a;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.Message;
import io.sentry.protocol.User;

public class a_2 {

    /** Debug output of the client, applied when it starts. */
    public static boolean a_5;

    private static g listener;

    /** Starts the client on the DSN; the boolean says whether it installs its own crash handler. */
    public static void a(Context context, String dsn, boolean uncaughtExceptionHandler) {
        Sentry.init(options -> {
            options.setDsn(dsn);
            options.setDebug(a_5);
            options.setEnableUncaughtExceptionHandler(uncaughtExceptionHandler);
        });
    }

    /** Sets the capture listener, run on each event before it is sent. */
    public static void a(g listener) {
        a_2.listener = listener;
    }

    /** Runs the listener, then sends the event and waits until it has gone. */
    public static void a(f builder) {
        if (listener != null) {
            builder = listener.a(builder);
        }
        Sentry.captureEvent(builder.event);
        Sentry.flush(5000);
    }

    public interface g {
        f a(f event);
    }

    public enum h { FATAL, ERROR, WARNING, INFO, DEBUG }

    /** Event builder. */
    public static class f {
        private final SentryEvent event;

        public f(Throwable throwable, h level) {
            event = new SentryEvent(throwable);
            event.setLevel(SentryLevel.valueOf(level.name()));
        }

        public f b(String release) {
            event.setRelease(release);
            return this;
        }

        public f a(String text) {
            Message message = new Message();
            message.setFormatted(text);
            event.setMessage(message);
            return this;
        }

        public f c(Map<String, String> tags) {
            event.setTags(tags);
            return this;
        }

        public f a(long timestamp) {
            event.setTimestamp(new Date(timestamp));
            return this;
        }

        public f b(Map<String, String> extras) {
            event.setExtras(new HashMap<>(extras));
            return this;
        }

        public f a(Map<String, String> user) {
            User sentryUser = new User();
            sentryUser.setId(user.get("id"));
            sentryUser.setUsername(user.get("username"));
            event.setUser(sentryUser);
            return this;
        }

        /** The short version, kept on the event as its dist. */
        public f d(String dist) {
            event.setDist(dist);
            return this;
        }
    }
}
