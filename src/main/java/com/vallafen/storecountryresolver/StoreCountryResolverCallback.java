/*
 * Receives one store country result: code, status, billing response code, message.
 */
package com.vallafen.storecountryresolver;

public interface StoreCountryResolverCallback {
    void onStoreCountryResolved(
        String countryCode,
        int status,
        int billingResponseCode,
        String message);
}
