/*
 * Runs a background ANR watchdog over the main thread and decides, for each detected stall,
 * whether to postpone it, log it, pass it to the default uncaught exception handler, or kill the
 * process. init stores the flags, posts registration of a process lifecycle observer to the main
 * thread, and starts the watchdog thread; stop interrupts that thread and posts removal of the
 * observer. The observer sets isAppInForeground and lastResumeTime, which the interceptor and
 * listener read on the watchdog thread, so these fields are volatile.
 */
package com.vallafen.watchdog;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.github.anrwatchdog.ANRWatchDog;

/**
 * ANR Watchdog with Lifecycle awareness
 *
 * This watchdog uses ProcessLifecycleOwner to track whether the application is in
 * foreground. After the application returns to foreground, ANR reports are postponed
 * for a grace period. An ANR detected in background ends the process.
 */
public final class UnityWatchdog {
    private static final String TAG = "Watchdog";

    /**
     * Set once per init and only read by the observer's log; the interceptor uses its own captured
     * copy of the grace period.
     */
    private static int resumeGracePeriodMs;

    private static volatile boolean crashOnAnr;
    private static volatile boolean verbose;

    /**
     * Elapsed-realtime stamp of the latest onStart or observer registration, from which the grace
     * window is measured.
     */
    private static volatile long lastResumeTime;

    // true when ProcessLifecycleOwner reports app in foreground (after onStart)
    private static volatile boolean isAppInForeground;

    private static volatile ANRWatchDog watchDog;
    private static volatile DefaultLifecycleObserver lifecycleObserver;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cleared by stop only when a watchdog exists, so a later init starts afresh.
     */
    private static boolean wasInit = false;

    /**
     * Private constructor to prevent instantiation.
     * All methods are static.
     */
    private UnityWatchdog() {
        // Utility class
    }

    private static void log(String message) {
        if (verbose) {
            Log.d(TAG, message);
        }
    }

    private static void logW(String message) {
        Log.w(TAG, message);
    }

    private static void logE(String message) {
        Log.e(TAG, message);
    }

    /**
     * Starts the ANR watchdog (once).
     *
     * @param timeoutSeconds ANR timeout in seconds (at least 1 second is used)
     * @param resumeGraceSeconds grace period after resume when ANR still postponed
     * @param verbose enable verbose logging
     * @param crashOnAnr whether to crash on ANR detection
     * @return 0 on success, non-zero on failure
     */
    public static int init(int timeoutSeconds, int resumeGraceSeconds, boolean verbose, boolean crashOnAnr) {
        // A repeated call reports success but ignores its new arguments.
        if (wasInit) {
            log("initWithLifecycle: already initialized");
            return 0;
        }
        UnityWatchdog.verbose = verbose;
        UnityWatchdog.crashOnAnr = crashOnAnr;
        // Treated as foreground until the observer reports otherwise, because observer
        // registration is posted and may run later.
        isAppInForeground = true;

        try {
            initInternal(timeoutSeconds, resumeGraceSeconds);
            // Set only after initInternal returns, so a call that throws leaves init retryable.
            wasInit = true;
            return 0;
        } catch (Exception e) {
            logE("initWithLifecycle: exception: " + e.getMessage());
            return 1;
        }
    }

    private static void initInternal(int timeoutSeconds, int resumeGraceSeconds) {
        log("init: timeoutSeconds=" + timeoutSeconds + ", resumeGraceSeconds=" + resumeGraceSeconds
                + ", verbose=" + verbose + ", crashOnAnr=" + crashOnAnr);
        // A timeout of 0 or less becomes 1000 ms; 5 seconds gives 5000 ms.
        int timeoutMs = Math.max(1000, timeoutSeconds * 1000);
        // A negative grace becomes 0, which selects the interceptor that never postpones.
        resumeGracePeriodMs = Math.max(0, resumeGraceSeconds * 1000);

        // Lifecycle observers must be added on the main thread, so registration is posted, which
        // lets init be called from any thread.
        mainHandler.post(() -> {
            if (lifecycleObserver == null) {
                lifecycleObserver = new ProcessLifecycleObserver();
                ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
                lastResumeTime = SystemClock.elapsedRealtime();
            } else {
                log("init: lifecycleObserver already registered");
            }
        });

        startWatchdog(timeoutMs, resumeGracePeriodMs);
    }

    private static void startWatchdog(final int timeoutMs, final int resumeGraceMs) {
        // Reports carry only the main thread's stack, and with setIgnoreDebugger(false) stalls are
        // not reported while a debugger is attached.
        ANRWatchDog dog = new ANRWatchDog(timeoutMs)
        .setReportMainThreadOnly()
        .setANRListener(error -> {
            // A background ANR never reaches the default exception handler: it kills the process.
            if (!isAppInForeground) {
                logW("ANR detected in background: exiting gracefully (no crash report)");

                // With crashOnAnr off, the error is logged before the kill; with it on, only the
                // warning precedes the kill.
                if (!crashOnAnr) {
                    logE("ANR detected: UI thread blocked for " + (timeoutMs / 1000) + "s");
                }

                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }

            if (!crashOnAnr) {
                logE("ANR detected: UI thread blocked for " + (timeoutMs / 1000) + "s");
                return;
            }

            // The ANRError is handed to the default handler as if thrown on the main thread, so
            // any crash reporter installed there records it.
            Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            if (defaultUncaughtExceptionHandler != null) {
                defaultUncaughtExceptionHandler.uncaughtException(Looper.getMainLooper().getThread(), error);
                return;
            }

            logE("Default exception handler is null");
            android.os.Process.killProcess(android.os.Process.myPid());
        })
        .setIgnoreDebugger(false);

        if (resumeGraceMs > 0) {
            // The returned value is how many ms to postpone the report, and 0 reports at once.
            // With a 10000 ms grace and onStart 3000 ms ago, this returns 7000.
            dog.setANRInterceptor(elapsedMs -> {
                if (!isAppInForeground) {
                    log("ANR interceptor: app in background, report so listener can exit gracefully");
                    // No postponing in background, so the listener can end the process promptly.
                    return 0L;
                }
                long elapsed = SystemClock.elapsedRealtime() - lastResumeTime;

                if (elapsed < resumeGraceMs) {
                    long postponeMs = resumeGraceMs - elapsed;
                    log("ANR interceptor: postpone (in grace period), elapsed=" + elapsed + "ms, postponeMs=" + postponeMs);
                    return postponeMs;
                }

                log("ANR interceptor: grace period ended, report ANR");
                return 0L;
            });
        } else {
            // With no grace period, every detection is reported immediately; this branch only
            // logs.
            dog.setANRInterceptor(elapsedMs -> {
                if (!isAppInForeground) {
                    log("ANR interceptor: app in background, report so listener can exit gracefully");
                }
                return 0L;
            });
        }

        watchDog = dog;
        watchDog.start();
    }

    /**
     * Stops the watchdog and removes the lifecycle observer.
     */
    public static void stop() {
        ANRWatchDog dog = watchDog;
        if (dog != null) {
            log("stopping watchdog");
            // Interrupting ends the watchdog thread; the flag reset allows a new init.
            dog.interrupt();
            watchDog = null;
            wasInit = false;
        }

        // Removal is posted to the main thread for the same reason as registration, and is
        // attempted even when no watchdog was running.
        mainHandler.post(() -> {
            if (lifecycleObserver != null) {
                log("removing ProcessLifecycleObserver");
                ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
                lifecycleObserver = null;
            }
        });
    }

    private static final class ProcessLifecycleObserver implements DefaultLifecycleObserver {
        @Override
        public void onCreate(LifecycleOwner owner) {}

        @Override
        public void onStart(LifecycleOwner owner) {
            log("ProcessLifecycle onStart: app in foreground, watchdog will report ANR (graceMs=" + resumeGracePeriodMs + ")");
            // Each return to foreground restarts the grace window.
            lastResumeTime = SystemClock.elapsedRealtime();
            isAppInForeground = true;
        }

        @Override
        public void onResume(LifecycleOwner owner) {}

        @Override
        public void onPause(LifecycleOwner owner) {}

        @Override
        public void onStop(LifecycleOwner owner) {
            logW("ProcessLifecycle onStop: app in background, watchdog continues running but will not crash on ANR");
            // From now on the interceptor reports at once and the listener kills the process
            // instead of raising a crash.
            isAppInForeground = false;
        }

        @Override
        public void onDestroy(LifecycleOwner owner) {}
    }
}
