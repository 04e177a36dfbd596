/*
 * Lays out one ad in a full-screen host. The constructor adds a FrameLayout container to the given
 * group, can put a background layer beneath it, and creates the AdDisplayView that shows the
 * creative. As the LayoutListener, the layouter turns close, pause, resume, start and event calls
 * into calls on the AdController reached through the FullscreenController; pause, resume and start
 * act only while that controller is not closed and a fullscreen controller is active.
 * createLayoutParams sizes the ad to fit its parent at the configured aspect ratio, and addButtons
 * places one optional button or creative view from the settings' slot in the container.
 */
package com.elvovia.ad.internal.layouter;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovia.ad.AdController;
import com.elvovia.ad.AdLogger;
import com.elvovia.ad.AdPlaybackTask;
import com.elvovia.ad.AdTypeMapper;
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
import com.elvovia.ad.internal.view.AdDisplayView;
import com.elvovia.ad.internal.view.AdViewGroup;
import com.elvovia.ad.internal.view.BaseAdView;
import com.elvovia.ad.internal.view.ViewUtils;
import com.elvovia.ad.internal.viewability.ViewabilityTracker;

import java.util.HashSet;

public final class FullscreenAdLayouter implements LayoutListener {
    /**
     * Source of the AdController that the listener callbacks forward to, and of the closed flag
     * checked before pause, resume and start act.
     */
    public final FullscreenController fullscreenController;
    public final FrameLayout container;
    public final AdDisplayView adView;
    /**
     * Views added by addButtons, kept so the next call can detach them before adding a fresh one.
     */
    public final HashSet<View> attachedViews = new HashSet<>();
    public ImageView backgroundImage;
    public final Activity activity;
    public final ResourceCache resourceCache;
    public final AdSettings adSettings;
    public final AdInstance adInstance;
    public final ViewContext viewContext;

    public FullscreenAdLayouter(
            AdViewGroup adViewGroup,
            Activity activity,
            ViewContext viewContext,
            AdInstance adInstance,
            BaseAdView baseAdView,
            AdContext adContext,
            AdSettings adSettings,
            FullscreenController fullscreenController,
            ViewabilityTracker viewabilityTracker,
            LayoutCallback layoutCallback) {
        this.container = new FrameLayout(activity);
        this.activity = activity;
        this.adSettings = adSettings;
        this.viewContext = viewContext;
        this.fullscreenController = fullscreenController;
        // This layouter is passed to the display view as one of its constructor arguments.
        this.adView =
                new AdDisplayView(
                        activity,
                        adInstance,
                        baseAdView,
                        this,
                        adContext,
                        null,
                        viewabilityTracker,
                        adSettings.displaySettings,
                        layoutCallback);
        this.backgroundImage = new ImageView(activity);
        this.resourceCache = adContext.resourceCache;
        this.adInstance = adInstance;
        // The container is added to the group first; the optional background layer goes beneath it.
        adViewGroup.addView(this.container);
        // loadBackground may return null; then no background layer is added and the group gets
        // only the container.
        BitmapDrawable background = BackgroundImageLoader.loadBackground(adContext.background, activity.getResources(), adInstance);
        if (background != null) {
            FrameLayout backgroundLayout = new FrameLayout(activity);
            // The layer is made non-clickable and non-focusable so it does not consume clicks or
            // take focus.
            backgroundLayout.setClickable(false);
            backgroundLayout.setFocusable(false);
            backgroundLayout.setBackground(background);
            // Inserting at the container's current index moves the container one place up, so the
            // background is drawn first and sits behind it.
            adViewGroup.addView(backgroundLayout, adViewGroup.indexOfChild(this.container));
        }
    }

    /**
     * Fits the ad into a parentWidth by parentHeight box at the custom layout's width-to-height
     * ratio, centred, with integer division rounding down; with no custom layout config the result
     * is 0 by 0. The test cross-multiplies the two ratios, so nothing is divided before a branch
     * is chosen, but the chosen branch divides by config.width or config.height, which must
     * therefore be non-zero.
     */
    public final FrameLayout.LayoutParams createLayoutParams(int parentWidth, int parentHeight) {
        CustomLayoutConfig config = this.adView.getCustomLayoutConfig();
        if (config == null) {
            return new FrameLayout.LayoutParams(0, 0);
        } else if (config.height * parentWidth < config.width * parentHeight) {
            int width = parentWidth;
            int height = (config.height * parentWidth) / config.width;
            return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        } else {
            // Example: a 9 by 16 config in a 1920 by 1080 parent gives 16*1920 = 30720, not less
            // than 9*1080 = 9720, so the ad takes the full height: 9*1080/16 = 607 by 1080. Equal
            // ratios also land here and fill both sides.
            int width = (config.width * parentHeight) / config.height;
            int height = parentHeight;
            return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
        }
    }

    @Override
    public final void close() {
        // Closing is delegated entirely to the AdController; the closed flag is not checked here.
        this.fullscreenController.adController.close();
    }

    @Override
    public final void pause() {
        // Does nothing once the fullscreen controller is closed or while the AdController has no
        // active fullscreen controller.
        if (!fullscreenController.closed.get()) {
            AdController controller = fullscreenController.adController;
            FullscreenController activeFullscreen = controller.fullscreenController;
            if (activeFullscreen != null) {
                activeFullscreen.onPause();
                // The position is read before the view is paused, so the listener is told where
                // playback stood when it stopped, together with the current playback state.
                int currentPositionMs = controller.adView.getCurrentPositionMs();
                controller.adView.pause();
                controller.playbackListener.onPaused(currentPositionMs, controller.playbackState);
            }
        }
    }

    @Override
    public final void resume() {
        // The flag is read once up front; the notice below is logged on every call, even when the
        // controller is already closed.
        boolean playInFullscreen = this.adSettings.playInFullscreen;
        // Writes one INFO line to each of the ad instance's log entries.
        for (AdLogEntry entry : fullscreenController.adInstance.logEntries) {
            AdLogger.log(Log.INFO, entry.source,
                    "PLAY_IN_FULLSCREEN feature is currently not supported (ResizableFullScreen).", entry.globalInfo);
        }
        if (!fullscreenController.closed.get()) {
            AdController controller = fullscreenController.adController;
            if (controller.fullscreenController != null) {
                // Fullscreen is left first; playback is restarted only when playInFullscreen is
                // set.
                controller.exitFullscreen();
                if (playInFullscreen) {
                    // Posting to the controller's handler runs the playback task later on that
                    // handler's thread instead of inside this call.
                    controller.handler.post(new AdPlaybackTask(controller));
                }
            }
        }
    }

    /**
     * Click listener that addButtons installs on the view it adds; the click is forwarded to the
     * ad instance.
     */
    public final void onViewClicked(View view) {
        // A throwable from onClick is caught and logged as an error to every log entry. It never
        // reaches the view's click dispatch.
        try {
            this.adInstance.onClick();
        } catch (Throwable e) {
            String stackTraceString = Log.getStackTraceString(e);
            for (AdLogEntry entry : this.adInstance.logEntries) {
                AdLogger.log(Log.ERROR, entry.source, stackTraceString, entry.globalInfo);
            }
        }
    }

    @Override
    public final void onStart() {
        // Same steps as resume without the log notice: if not closed and a fullscreen controller
        // is active, exit fullscreen and, when playInFullscreen is set, post a playback task.
        boolean playInFullscreen = this.adSettings.playInFullscreen;
        if (!fullscreenController.closed.get()) {
            AdController controller = fullscreenController.adController;
            if (controller.fullscreenController != null) {
                controller.exitFullscreen();
                if (playInFullscreen) {
                    controller.handler.post(new AdPlaybackTask(controller));
                }
            }
        }
    }

    @Override
    public final void onEvent(AdEvent event) {
        AdController controller = this.fullscreenController.adController;
        // Each event is tagged with the display view's current playback position in milliseconds
        // at the moment it arrives.
        controller.onEvent(controller.adView.getCurrentPositionMs(), event);
    }

    /**
     * Rebuilds the overlay from the settings' slot on each call, so repeated calls replace the
     * previous view instead of stacking them; widthDp is the base width that the slot's fractions
     * scale.
     */
    public final void addButtons(int widthDp) {
        // Every view from the previous call is detached first, and the set is then emptied so only
        // the new view is tracked.
        for (View child : this.attachedViews) {
            ViewUtils.removeFromParent(child);
        }
        this.attachedViews.clear();
        FullscreenSlot slot = this.adSettings.slot;
        // With no slot, a content type that maps to neither 0 nor 1, or a missing button or
        // creative, the old view is still removed but nothing is added.
        if (slot != null) {
            View childView = null;
            FullscreenContent content = slot.content;
            // Mapped type 0 builds a text button from the slot's button; 1 asks the resource cache
            // for a view of the creative.
            switch (AdTypeMapper.map(content.type)) {
                case 0: {
                    FullscreenButton button = content.button;
                    if (button != null) {
                        TextView textView = new TextView(activity);
                        textView.setText(button.text);
                        textView.setTextColor(ViewUtils.parseColor(button.textColor));
                        GradientDrawable background = new GradientDrawable();
                        background.setColor(ViewUtils.parseColor(button.backgroundColor));
                        // Corner radius and stroke width are raw pixel values, and the stroke
                        // reuses the text colour so the outline matches the label.
                        background.setCornerRadius(5);
                        background.setStroke(1, ViewUtils.parseColor(button.textColor));
                        ViewUtils.setBackground(textView, background);
                        textView.setGravity(Gravity.CENTER);
                        childView = textView;
                    }
                } break;
                case 1: {
                    AdCreative creative = content.creative;
                    if (creative != null) {
                        childView = resourceCache.createView(activity, creative);
                    }
                } break;
                default:
                    break;
            }
            if (childView != null) {
                childView.setOnClickListener(this::onViewClicked);
                int width, height;
                FullscreenPosition pos = slot.position;
                // Orientation is read from the view context's current configuration, so the
                // portrait or landscape fractions are chosen at call time.
                if (this.viewContext.context.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT) {
                    // Width is a fraction of widthDp and height a fraction of that width, each cut
                    // to an int. Example: widthDp 360, portraitWidth 0.5 and portraitHeight 0.25
                    // give width 180 and height 45.
                    width = (int) (widthDp * pos.portraitWidth);
                    height = (int) (width * pos.portraitHeight);
                } else {
                    width = (int) (widthDp * pos.landscapeWidth);
                    height = (int) (width * pos.landscapeHeight);
                }
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                // A gravity code outside the nine listed cases leaves the params with their
                // default gravity.
                switch (AdTypeMapper.map(slot.gravity)) {
                    case 1: { // TOP_LEFT
                        lp.gravity = Gravity.TOP | Gravity.LEFT;
                    } break;
                    case 6: { // MIDDLE_LEFT
                        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                    } break;
                    case 3: { // BOTTOM_LEFT
                        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    } break;
                    case 5: { // TOP_CENTER
                        lp.gravity = Gravity.TOP | Gravity.CENTER;
                    } break;
                    case 7: { // CENTER
                        lp.gravity = Gravity.CENTER;
                    } break;
                    case 9: { // BOTTOM_CENTER
                        lp.gravity = Gravity.BOTTOM | Gravity.CENTER;
                    } break;
                    case 2: { // TOP_RIGHT
                        lp.gravity = Gravity.TOP | Gravity.RIGHT;
                    } break;
                    case 8: { // MIDDLE_RIGHT
                        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                    } break;
                    case 4: { // BOTTOM_RIGHT
                        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                    } break;
                    default:
                        break;
                }
                // The view is recorded before it is attached so the next addButtons call can
                // remove it.
                this.attachedViews.add(childView);
                childView.setLayoutParams(lp);
                this.container.addView(childView);
            }
        }
    }
}
