/*
 * Drives StoreCountryResolverBridge.getStoreCountryCode against the BillingClient stub, which
 * answers on the main looper, and records each callback as a code|status|response|message string.
 * Tests install or omit the store package and change the locale to steer the stub, then idle the
 * looper so queued answers arrive. Success shows as status 0 with the country in code; failures
 * show status 1 with a response code and message, where -1000 covers cancel, replacement and a
 * null activity.
 */
package com.vallafen.storecountryresolver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreCountryResolverBridgeTest {
    /**
     * Shared by every callback that record() makes, so a test with two requests sees both answers
     * in arrival order.
     */
    private final List<String> results = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private StoreCountryResolverCallback record() {
        return (code, status, response, message) -> results.add(code + "|" + status + "|" + response + "|" + message);
    }

    /**
     * Registers the package the stub's startConnection looks up; without it setup fails with
     * response 3.
     */
    private void installStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(store);
    }

    private List<String> resolve() {
        StoreCountryResolverBridge.getStoreCountryCode(activity, record());
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void resolvesTheStoreCountry() {
        installStore();
        assertEquals(List.of("US|0|0|"), resolve());
    }

    @Test
    public void cancelEndsTheLiveRequestOnce() {
        installStore();
        StoreCountryResolverBridge.getStoreCountryCode(activity, record());
        // Cancel comes before idling, and only one result is expected: the cancel.
        StoreCountryResolverBridge.cancelCurrentRequest();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("|1|-1000|Store country request was cancelled"), results);
    }

    @Test
    public void newerRequestReplacesTheLiveOne() {
        installStore();
        // This request stays pending until resolve() starts a second one; the first callback then
        // gets the replacement error ahead of the second one's US answer.
        StoreCountryResolverBridge.getStoreCountryCode(activity, record());
        assertEquals(List.of("|1|-1000|Store country request was replaced by a new request", "US|0|0|"), resolve());
    }

    @Test
    public void nullInputs() {
        // A null callback is expected to report nothing, while a null activity still reports
        // through its callback.
        StoreCountryResolverBridge.getStoreCountryCode(activity, null);
        StoreCountryResolverBridge.getStoreCountryCode(null, record());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("|1|-1000|Unity activity is null"), results);
    }

    @Test
    public void setupFailsWithoutAStoreApp() {
        assertEquals(List.of("|1|3|Billing setup failed: No store app to bill through"), resolve());
    }

    @Test
    public void localeWithoutRegionGivesAnEmptyCountry() {
        // A language with no region gives the stub an empty country, reported as status 1 with
        // response 0; the activity is rebuilt so it picks up the qualifier. US in the other tests
        // comes from Robolectric's default en-US locale.
        RuntimeEnvironment.setQualifiers("fr");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        installStore();
        assertEquals(List.of("|1|0|Billing config country code is empty"), resolve());
    }
}
