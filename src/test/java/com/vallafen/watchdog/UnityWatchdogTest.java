/*
 * Exercises UnityWatchdog's init, stop and test trigger while the main looper counts as blocked
 * whenever the test isn't idling it. The watchdog's background thread therefore sees an
 * unresponsive UI thread. Reports are caught by replacing the default uncaught-exception handler
 * with one that queues (thread, error) pairs. Tests wait on that queue or scan ShadowLog for
 * Watchdog messages. init is expected to return 0 and add one ProcessLifecycleOwner observer,
 * which stop removes, with idle() after each so posted work runs. tearDown stops the watchdog,
 * drains the looper, ends the activity and restores the previous handler.
 */
package com.vallafen.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.github.anrwatchdog.ANRError;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** A main looper that the test doesn't idle counts as blocked. */
@RunWith(RobolectricTestRunner.class)
public class UnityWatchdogTest {
    /**
     * Filled from the watchdog's thread through the default handler and read on the test thread,
     * hence a blocking queue with timed polls.
     */
    private final LinkedBlockingQueue<Object[]> reports = new LinkedBlockingQueue<>();
    /**
     * Under Robolectric the main looper's thread is the test thread itself, which is what reports
     * are compared against.
     */
    private final Thread mainThread = Looper.getMainLooper().getThread();
    private Thread.UncaughtExceptionHandler previousHandler;
    private ActivityController<UnityPlayerActivity> activity;

    @Before
    public void setUp() {
        // Sets up ProcessLifecycleOwner so its lifecycle registry exists before observer counts
        // are read.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> reports.add(new Object[] {thread, error}));
    }

    @After
    public void tearDown() {
        // Stopping and then idling lets posted observer removal finish, so the next test starts
        // from the same observer count.
        UnityWatchdog.stop();
        idle();
        activity.pause().stop().destroy();
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int observers() {
        return ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).getObserverCount();
    }

    /**
     * Gives null once ms passes without a report, which the tests use to check that none was made.
     */
    private Object[] awaitReport(long ms) throws InterruptedException {
        return reports.poll(ms, TimeUnit.MILLISECONDS);
    }

    /** Waits up to 5 s without serving the main looper. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 checks 50 ms apart, about 5 s; the sleep is on the test thread, so the main
        // looper stays unserved and still looks blocked.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    private void assertMainThreadAnr(Object[] report) {
        assertSame(mainThread, report[0]);
        assertTrue(report[1] instanceof ANRError);
    }

    @Test
    public void initReportsABlockedMainThread() throws Exception {
        int before = observers();
        // From these tests, the first argument is the block time in seconds (1 gives the "blocked
        // for 1s" log) and the last decides whether a foreground ANR reaches the handler.
        assertEquals(0, UnityWatchdog.init(1, 0, false, true));
        idle();
        // One observer is added, and only after idle() runs the posted work.
        assertEquals(before + 1, observers());
        assertMainThreadAnr(awaitReport(5000));
    }

    @Test
    public void repeatInitKeepsTheFirstSettings() throws Exception {
        UnityWatchdog.init(1, 0, false, true);
        // The second call still returns 0, but its 10 s time and false flag don't apply: the
        // report still comes within 5 s.
        assertEquals(0, UnityWatchdog.init(10, 0, false, false));
        idle();
        assertMainThreadAnr(awaitReport(5000));
    }

    @Test
    public void withoutCrashOnAnrAForegroundAnrIsOnlyLogged() throws Exception {
        UnityWatchdog.init(1, 0, false, false);
        idle();
        assertTrue(waitFor(() -> logged("ANR detected: UI thread blocked for 1s")));
        // With the last flag false, 500 ms pass with no report and the process isn't killed.
        assertNull(awaitReport(500));
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void stopEndsTheWatchdogAndInitStartsAnew() throws Exception {
        int before = observers();
        UnityWatchdog.init(1, 0, false, true);
        idle();
        UnityWatchdog.stop();
        idle();
        // After stop the observer is gone, and 2.5 s pass, well over the 1 s block time, with no
        // report.
        assertEquals(before, observers());
        assertNull(awaitReport(2500));
        assertEquals(0, UnityWatchdog.init(1, 0, false, true));
        idle();
        assertMainThreadAnr(awaitReport(5000));
    }

    @Test
    public void inTheBackgroundTheProcessIsKilledEvenWithoutCrashOnAnr() throws Exception {
        UnityWatchdog.init(1, 0, false, false);
        idle();
        // ProcessLifecycleOwner sends its stop event only after a 700 ms delay, so idling 1 s
        // moves the process to the background.
        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // In the background the process is killed rather than reported, even though the last flag
        // is false.
        assertTrue(waitFor(() -> ShadowProcess.wasKilled(android.os.Process.myPid())));
        assertTrue(reports.isEmpty());
        // Brought back so tearDown's pause, stop and destroy start from the resumed state.
        activity.restart().resume();
    }

    @Test
    public void reportIsPostponedInsideTheGracePeriod() throws Exception {
        // Grace period 1 with the third flag true: the first detection is logged as postponed, and
        // the report comes only after the clock moves 1 s.
        UnityWatchdog.init(1, 1, true, true);
        idle();
        assertTrue(waitFor(() -> logged("ANR interceptor: postpone")));
        assertTrue(reports.isEmpty());
        // Moves Robolectric's clock without serving the looper, which stays blocked.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertMainThreadAnr(awaitReport(5000));
    }

    private static boolean logged(String prefix) {
        return ShadowLog.getLogsForTag("Watchdog").stream().anyMatch(log -> log.msg.startsWith(prefix));
    }

    @Test
    public void triggerBlocksTheUnityActivityUntilReported() throws Exception {
        // This handler also interrupts the reporting thread, which is the main, test thread; the
        // trigger's block is expected to end on that interrupt.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            reports.add(new Object[] {thread, error});
            thread.interrupt();
        });
        UnityWatchdog.init(1, 0, false, true);
        idle();
        UnityWatchdogTestTrigger.triggerTestANR();
        // Checks the flag and clears it, so the interrupt can't leak into later tests.
        assertTrue(Thread.interrupted());
        // poll without waiting: the report was queued before the trigger returned.
        assertMainThreadAnr(reports.poll());
    }

    @Test
    public void triggerWithoutUnityActivityLogsAndReturns() {
        // setUp made the activity current through the stub's onCreate; clearing it makes the
        // trigger log and return instead of blocking.
        UnityPlayer.currentActivity = null;
        UnityWatchdogTestTrigger.triggerTestANR();
        assertTrue(logged("triggerTestANR: no Unity activity"));
    }
}
