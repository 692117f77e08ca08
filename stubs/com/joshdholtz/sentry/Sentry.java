/*
 * Stand-in for the Sentry-Android client that ErrorReporter calls (outside code that no registry
 * here serves). Only the members ErrorReporter calls; the served io.sentry:sentry client does the
 * real work.
 */
package com.joshdholtz.sentry;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.Message;
import io.sentry.protocol.User;

public class Sentry {

    /** Debug output of the client, applied when it starts. */
    public static boolean debug;

    private static SentryEventCaptureListener captureListener;

    /** Starts the client on the DSN; the boolean says whether it installs its own crash handler. */
    public static void init(Context context, String dsn, boolean uncaughtExceptionHandler) {
        io.sentry.Sentry.init(options -> {
            options.setDsn(dsn);
            options.setDebug(debug);
            options.setEnableUncaughtExceptionHandler(uncaughtExceptionHandler);
        });
    }

    /** Sets the capture listener, run on each event before it is sent. */
    public static void setCaptureListener(SentryEventCaptureListener captureListener) {
        Sentry.captureListener = captureListener;
    }

    /** Runs the listener, then sends the event and waits until it has gone. */
    public static void captureEvent(SentryEventBuilder builder) {
        if (captureListener != null) {
            builder = captureListener.beforeCapture(builder);
        }
        io.sentry.Sentry.captureEvent(builder.event);
        io.sentry.Sentry.flush(5000);
    }

    public interface SentryEventCaptureListener {
        SentryEventBuilder beforeCapture(SentryEventBuilder builder);
    }

    /** Event builder. */
    public static class SentryEventBuilder {

        public enum SentryEventLevel { FATAL, ERROR, WARNING, INFO, DEBUG }

        private final SentryEvent event;

        public SentryEventBuilder(Throwable throwable, SentryEventLevel level) {
            event = new SentryEvent(throwable);
            event.setLevel(SentryLevel.valueOf(level.name()));
        }

        public SentryEventBuilder setRelease(String release) {
            event.setRelease(release);
            return this;
        }

        public SentryEventBuilder setMessage(String text) {
            Message message = new Message();
            message.setFormatted(text);
            event.setMessage(message);
            return this;
        }

        public SentryEventBuilder setTags(Map<String, String> tags) {
            event.setTags(tags);
            return this;
        }

        public SentryEventBuilder setTimestamp(long timestamp) {
            event.setTimestamp(new Date(timestamp));
            return this;
        }

        public SentryEventBuilder setExtra(Map<String, String> extras) {
            event.setExtras(new HashMap<>(extras));
            return this;
        }

        public SentryEventBuilder setUser(Map<String, String> user) {
            User sentryUser = new User();
            sentryUser.setId(user.get("id"));
            sentryUser.setUsername(user.get("username"));
            event.setUser(sentryUser);
            return this;
        }

        /** The short version, kept on the event as its dist. */
        public SentryEventBuilder setDist(String dist) {
            event.setDist(dist);
            return this;
        }
    }
}
