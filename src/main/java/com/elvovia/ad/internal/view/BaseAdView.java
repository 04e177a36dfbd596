/*
 * Base FrameLayout for ad views. It fills itself with a ContentView, ties the ad instance's
 * viewability trackers to window attachment, calls the subclass's start on attach and pause on
 * detach, and, whenever the measure specs change, hands the measured size to the content view's
 * children as layout params. Subclasses supply playback control, readiness and position.
 */
package com.elvovia.ad.internal.view;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.elvovia.ad.AdController;
import com.elvovia.ad.AdLogger;
import com.elvovia.ad.internal.AdLogEntry;
import com.elvovia.ad.internal.ViewabilityItem;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.hub.ad_instance.AdInstance;
import com.elvovia.ad.internal.viewability.ViewabilityListener;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

public abstract class BaseAdView extends FrameLayout {

	public static final int DEFAULT_STATE = 0;

	public final Context context;
	public final ContentView contentView;
	public final AdContext adContext;
	public final AdInstance adInstance;
	public final AdController controller;

	public int lastWidthSpec;
	public int lastHeightSpec;

	public BaseAdView(
			Context context,
			AdContext adContext,
			AdController controller,
			AdInstance adInstance) {
		super(context);
		this.context = context;
		this.adContext = adContext;
		this.controller = controller;
		this.adInstance = adInstance;

		// The content view starts with 0 by 0 child params; onMeasure replaces them with the real
		// size.
		this.contentView = new ContentView(context, new FrameLayout.LayoutParams(0, 0));
		addView(this.contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The attached flag makes this idempotent: an item already marked attached is skipped, and
		// a disabled item is marked attached without its tracker being started.
		for (ViewabilityItem item : this.adInstance.viewabilityItems) {
			if (!item.attached) {
				item.attached = true;
				if (item.enabled) {
					item.tracker.startTracking();
				}
			}
		}
		// start runs only after the enabled trackers have been started.
		start();
	}

	@Override
	public final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		for (ViewabilityItem item : this.adInstance.viewabilityItems) {
			// Read before attached is cleared, so tracking is stopped only for items whose
			// tracking was started on attach.
			boolean didTrack = item.attached && item.enabled;
			if (item.attached) {
				item.attached = false;
				if (didTrack) {
					item.tracker.stopTracking();
				}
			}
		}
		pause();
	}

	public abstract void start();
	public abstract void pause();
	public abstract void resume();
	public abstract void stop();
	public abstract void setActive(boolean active);
	public abstract boolean isReady();
	public abstract int getCurrentPositionMs();
	public abstract void setViewabilityListener(ViewabilityListener viewabilityListener);

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			// A measure spec encodes both mode and size, so a change in either redoes the update,
			// while repeated passes with the same specs skip it.
			if (this.lastWidthSpec != widthMeasureSpec || this.lastHeightSpec != heightMeasureSpec) {
				this.lastWidthSpec = widthMeasureSpec;
				this.lastHeightSpec = heightMeasureSpec;
				int width = MeasureSpec.getSize(widthMeasureSpec);
				int height = MeasureSpec.getSize(heightMeasureSpec);
				// One params object is set on every current child and kept on the content view as
				// childLayoutParams.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
				this.contentView.childLayoutParams = lp;
				for (int i = 0; i < this.contentView.getChildCount(); ++i) {
					this.contentView.getChildAt(i).setLayoutParams(lp);
				}
			}
		} catch (Throwable e) {
			// Failures while updating params are logged to each log entry; super.onMeasure below
			// still runs, so measurement always completes.
			String stackTraceString = Log.getStackTraceString(e);
			for (AdLogEntry entry : this.adInstance.logEntries) {
				AdLogger.log(Log.ERROR, entry.source, stackTraceString, entry.globalInfo);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each touch event is reported to DetectTouchUtils before normal dispatch, and super's
		// result is returned unchanged.
		DetectTouchUtils.viewOnTouch("com.elvovia.ad", this, ev);
		return super.dispatchTouchEvent(ev);
	}
}
