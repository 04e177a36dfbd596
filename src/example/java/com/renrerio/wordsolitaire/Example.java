/*
 * Runs as one Robolectric test: it builds the player activity, asks the store country resolver for
 * a code, starts and stops the watchdog around a test ANR trigger, then builds one fullscreen ad
 * by hand and drives its layouter through layout, a click, a rotation, pause, resume, an event and
 * close, printing what each step gives back. Work posted to the main looper waits until idle() or
 * idleFor runs it, so an idle sits between a call and the print that reads its result. adLogsShown
 * is the only state carried between steps.
 */
package com.renrerio.wordsolitaire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.elvovia.ad.AdController;
import com.elvovia.ad.internal.AdEvent;
import com.elvovia.ad.internal.AdLogEntry;
import com.elvovia.ad.internal.ViewContext;
import com.elvovia.ad.internal.ad.AdCreative;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayoutConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenButton;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenContent;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenPosition;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenSlot;
import com.elvovia.ad.internal.cache.ResourceCache;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.fullscreen.FullscreenController;
import com.elvovia.ad.internal.hub.ad_instance.AdInstance;
import com.elvovia.ad.internal.layouter.AdSettings;
import com.elvovia.ad.internal.layouter.FullscreenAdLayouter;
import com.elvovia.ad.internal.view.AdViewGroup;
import com.elvovia.ad.internal.view.CreativeAdView;
import com.elvovia.ad.internal.viewability.ViewabilityTracker;
import com.unity3d.player.UnityPlayerActivity;
import com.vallafen.storecountryresolver.StoreCountryResolverBridge;
import com.vallafen.watchdog.UnityWatchdog;
import com.vallafen.watchdog.UnityWatchdogTestTrigger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The start: under Robolectric it does the hosts' part (Unity's scripts calling the plug-ins, the
 * game calling the ad library) and prints what each call gave back. The README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Count of "ad"-tagged log lines already printed, so each printAdLog call shows only the newer
     * ones.
     */
    private int adLogsShown;

    @Test
    public void run() {
        // Android's part for lifecycle-process, then Unity's player activity.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // setup() takes the activity through create, start and resume before anything uses it.
        Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        // A bare PackageInfo under this name is installed in the shadow package manager before the
        // resolver runs.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(unity.getPackageManager()).installPackage(store);
        StoreCountryResolverBridge.getStoreCountryCode(unity, (code, status, response, message) ->
                System.out.println("store country: code=" + code + " status=" + status
                        + " billingResponseCode=" + response + " message='" + message + "'"));
        idle();

        // Any thread without its own handler now prints its uncaught error and thread name, and
        // that thread is then interrupted.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            System.out.println("crash handler: " + error + " for thread '" + thread.getName() + "'");
            thread.interrupt();
        });
        System.out.println("UnityWatchdog.init(1, 0, false, true) -> " + UnityWatchdog.init(1, 0, false, true));
        idle();
        UnityWatchdogTestTrigger.triggerTestANR();
        // Thread.interrupted() reports and clears this thread's interrupt flag, which the crash
        // handler sets if it ran on this thread.
        System.out.println("triggerTestANR returned, interrupted=" + Thread.interrupted());
        UnityWatchdog.stop();
        idle();
        System.out.println("UnityWatchdog.stop()");

        showAd(unity);
    }

    private void showAd(Activity activity) {
        AdInstance adInstance = new AdInstance();
        adInstance.context = activity;
        adInstance.clickUrl = "https://ads.example/landing";
        AdLogEntry logEntry = new AdLogEntry();
        // The source becomes the log tag and globalInfo the bracketed prefix, so this ad logs
        // "[example-ad] ..." under tag "ad", which is what printAdLog reads.
        logEntry.source = "ad";
        logEntry.globalInfo = "example-ad";
        adInstance.logEntries.add(logEntry);
        AdContext adContext = new AdContext();
        adContext.resourceCache = new ResourceCache();
        // Keyed by creative.url below, because ResourceCache.createView looks the bitmap up by
        // that address; any other key leaves the image view empty.
        adContext.resourceCache.images.put("creative.png", Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        ByteArrayOutputStream background = new ByteArrayOutputStream();
        // AdContext.background holds encoded bytes that BitmapFactory decodes, so a real PNG is
        // written; PNG ignores the quality value 100.
        Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, background);
        adContext.background = background.toByteArray();

        AdController controller = new AdController();
        controller.playbackListener = (positionMs, state) ->
                System.out.println("listener onPaused(" + positionMs + ", " + state + ")");
        // Linked both ways: FullscreenController.onPause reads adInstance, and
        // AdController.exitFullscreen reaches the session through fullscreenController.
        FullscreenController fullscreen = new FullscreenController();
        fullscreen.adController = controller;
        fullscreen.adInstance = adInstance;
        controller.fullscreenController = fullscreen;
        AdCreative creative = new AdCreative();
        creative.url = "creative.png";
        // Its constructor calls adContext.resourceCache.createView, so resourceCache must already
        // be set.
        CreativeAdView adView = new CreativeAdView(activity, adContext, controller, adInstance, creative);
        controller.adView = adView;

        AdSettings settings = new AdSettings();
        settings.displaySettings = new CustomLayoutConfig();
        // A 16:9 ratio fitted into 1080 by 1920 gives 1080 by 607, since 1080 × 9 / 16 = 607.5 is
        // cut to 607.
        settings.displaySettings.width = 16;
        settings.displaySettings.height = 9;
        settings.playInFullscreen = true;
        FullscreenSlot slot = new FullscreenSlot();
        // AdTypeMapper gives 9 for bottom_center, and the layouter test expects gravity BOTTOM |
        // CENTER for it.
        slot.gravity = "bottom_center";
        slot.position = new FullscreenPosition();
        slot.position.portraitWidth = 0.5f;
        slot.position.portraitHeight = 0.25f;
        slot.position.landscapeWidth = 0.25f;
        slot.position.landscapeHeight = 0.5f;
        slot.content = new FullscreenContent();
        slot.content.type = "button";
        slot.content.button = new FullscreenButton();
        slot.content.button.text = "Install";
        slot.content.button.textColor = "#FFFFFF";
        slot.content.button.backgroundColor = "#1E88E5";
        settings.slot = slot;

        AdViewGroup group = new AdViewGroup(activity);
        ViewContext viewContext = new ViewContext();
        viewContext.context = RuntimeEnvironment.getApplication();
        // As the layouter test shows, the constructor adds the container to group, with a
        // non-clickable background layer beneath it when the background bytes decode.
        FullscreenAdLayouter layouter = new FullscreenAdLayouter(group, activity, viewContext, adInstance, adView,
                adContext, settings, fullscreen, new ViewabilityTracker(adView), null);
        // The ad view goes in first, so the slot view that addButtons adds becomes child 1, which
        // the click below relies on.
        layouter.container.addView(layouter.adView, layouter.createLayoutParams(1080, 1920));
        activity.setContentView(group);
        // At width 360 the portrait fractions give a 180 by 45 slot in the layouter test.
        layouter.addButtons(360);
        idle();
        // When a background layer is present, it is child 0, beneath the container.
        System.out.println("ad group: " + group.getChildCount() + " layers, background layer "
                + (group.getChildCount() > 1 ? group.getChildAt(0).getBackground().getClass().getSimpleName() : "none"));
        printContainer(layouter);

        layouter.container.getChildAt(1).performClick();
        // The shadow application records the started ACTION_VIEW intent, and its data string is
        // clickUrl.
        System.out.println("click opened: " + shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

        // Adds the landscape qualifier, so the next addButtons runs in landscape, where the test's
        // slot uses the landscape fractions.
        RuntimeEnvironment.setQualifiers("+land");
        slot.content.type = "creative";
        slot.content.creative = creative;
        slot.gravity = "middle_right";
        // The layouter test shows that a second addButtons detaches the previous slot view, so the
        // creative image replaces the button.
        layouter.addButtons(640);
        System.out.println("after a rotation to landscape:");
        printContainer(layouter);

        // Advances the main looper's clock by 1.5 seconds, running the tasks that fall due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        System.out.println("pause():");
        layouter.pause();
        printAdLog();
        // The idle() after resume runs any posted playback start before closed and playing are
        // printed.
        layouter.resume();
        idle();
        System.out.println("resume(): fullscreen closed=" + fullscreen.closed.get() + ", playing=" + adView.playing);
        printAdLog();
        AdEvent event = new AdEvent();
        event.name = "impression";
        System.out.println("onEvent(impression):");
        // Logs "[example-ad] impression at N ms" under tag "ad", where N is the view's current
        // position.
        layouter.onEvent(event);
        printAdLog();
        // CreativeAdView.stop pauses and then zeroes the position, so once close stops the view,
        // the line below shows 0 ms.
        layouter.close();
        System.out.println("close(): playing=" + adView.playing + ", position=" + adView.getCurrentPositionMs() + " ms");
    }

    private static void printContainer(FullscreenAdLayouter layouter) {
        for (int i = 0; i < layouter.container.getChildCount(); i++) {
            View child = layouter.container.getChildAt(i);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
            System.out.println("  " + child.getClass().getSimpleName()
                    + (child instanceof TextView ? " '" + ((TextView) child).getText() + "'" : "")
                    + " " + lp.width + "x" + lp.height + " gravity=0x" + Integer.toHexString(lp.gravity));
        }
    }

    private void printAdLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ad");
        // ShadowLog keeps every line for the tag in order, and the loop resumes where the last
        // call stopped.
        for (; adLogsShown < logs.size(); adLogsShown++) {
            System.out.println("  ad log: " + logs.get(adLogsShown).msg);
        }
    }

    /**
     * Runs every main-looper task due at the current clock time; Robolectric leaves posted work
     * queued until then.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
