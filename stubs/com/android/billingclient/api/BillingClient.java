// Stand-in for Google Play Billing's BillingClient (not served here): only what
// StoreCountryResolverBridge reaches by reflection. It answers on the main looper, from the device
// (is a store app installed?) and the activity's locale.
package com.android.billingclient.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public final class BillingClient {
    static final String STORE_PACKAGE = "com.android.vending";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener listener) {
        handler.post(() -> {
            try {
                // Setup succeeds whenever the store package is installed, unlike the real client,
                // which binds to the store's billing service.
                context.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
                connected = true;
                listener.onBillingSetupFinished(new BillingResult(0, ""));
            } catch (PackageManager.NameNotFoundException e) {
                listener.onBillingSetupFinished(new BillingResult(3, "No store app to bill through"));
            }
        });
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        handler.post(() -> {
            if (!connected) {
                listener.onBillingConfigResponse(new BillingResult(-1, "Not connected"), null);
                return;
            }
            // The country comes from the first locale, not from the Play account as in the real
            // client.
            String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
            listener.onBillingConfigResponse(new BillingResult(0, ""), new BillingConfig(country));
        });
    }

    public void endConnection() {
        connected = false;
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context);
        }
    }
}
