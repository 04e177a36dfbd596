// Stand-in for Google Play Billing's PurchasesUpdatedListener (not served here); this stand-in
// makes no purchases, so it never calls it.
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
}
