/*
 * Looks up the store country code through BillingClient, reaching every billing class and method
 * by reflection, so when the library is absent Class.forName fails and the caller gets a failed
 * result. getStoreCountryCode makes a new Resolver the single current request under a lock and
 * calls resolve, which builds a client and connects; a successful setup triggers a billing config
 * query whose reply supplies the country code. Every outcome, cancel included, goes through
 * complete, which acts only on its first call: it ends the connection, clears the current request
 * if it is still this one, and runs the callback.
 */
package com.vallafen.storecountryresolver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class StoreCountryResolverBridge {
    /**
     * Status values sent to the callback; only a non-empty country code is reported with
     * STATUS_SUCCESS.
     */
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_FAILED = 1;
    private static final int BILLING_RESPONSE_OK = 0;
    /**
     * Reported for a service disconnect, where no billing result is available to read a code from.
     */
    private static final int BILLING_RESPONSE_SERVICE_DISCONNECTED = -1;
    /**
     * Used when no code could be read from a billing result, or when the failure came from this
     * class, such as a cancel or a reflection error.
     */
    private static final int BILLING_RESPONSE_UNKNOWN = -1000;

    /**
     * Guards currentResolver; every read and write of that field happens inside this lock.
     */
    private static final Object CURRENT_RESOLVER_LOCK = new Object();

    /**
     * The one request in flight, or null; a new request or cancelCurrentRequest replaces or clears
     * it.
     */
    private static Resolver currentResolver;

    private StoreCountryResolverBridge() {
    }

    /**
     * With a null callback nothing is started and nothing is reported. A null activity is reported
     * at once as a failure with the unknown code and an empty country code.
     */
    public static void getStoreCountryCode(Object activity, StoreCountryResolverCallback callback) {
        if (callback == null) {
            return;
        }

        if (activity == null) {
            callback.onStoreCountryResolved(
                "",
                STATUS_FAILED,
                BILLING_RESPONSE_UNKNOWN,
                "Unity activity is null");
            return;
        }

        Resolver resolver = new Resolver(activity, callback);

        try {
            synchronized (CURRENT_RESOLVER_LOCK) {
                // The older request is cancelled while the lock is held; its completion calls
                // clearCurrentResolver, which takes the same lock again, allowed because Java
                // monitors are reentrant, and clears the field before the new resolver is stored.
                if (currentResolver != null) {
                    currentResolver.cancel("Store country request was replaced by a new request");
                }

                currentResolver = resolver;
            }

            // resolve runs outside the lock. If it throws, the failure is reported through the
            // resolver itself, so a request already completed by a cancel reports nothing more.
            resolver.resolve();
        } catch (Throwable throwable) {
            resolver.completeFailed(
                BILLING_RESPONSE_UNKNOWN,
                "Failed to start BillingClient request: " + getMessage(throwable));
        }
    }

    public static void cancelCurrentRequest() {
        Resolver resolver;

        // The field is taken and cleared under the lock, and the cancel, with its callback, runs
        // after the lock is released.
        synchronized (CURRENT_RESOLVER_LOCK) {
            resolver = currentResolver;
            currentResolver = null;
        }

        if (resolver != null) {
            resolver.cancel("Store country request was cancelled");
        }
    }

    private static void clearCurrentResolver(Resolver resolver) {
        synchronized (CURRENT_RESOLVER_LOCK) {
            // Identity check: a request finishing late must not clear a newer request that has
            // replaced it.
            if (currentResolver == resolver) {
                currentResolver = null;
            }
        }
    }

    /**
     * Builds a proxy for the interface whose every method returns null; used as the purchases
     * listener so purchase updates are ignored.
     */
    private static Object createNoOpProxy(Class<?> interfaceType) {
        return Proxy.newProxyInstance(
            interfaceType.getClassLoader(),
            new Class<?>[]{interfaceType},
            new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    return null;
                }
            });
    }

    private static Object invokeStatic(Class<?> type, String methodName, Object... args) throws Exception {
        return invokeInternal(type, null, methodName, args);
    }

    /**
     * Methods are looked up on the target's runtime class, not on a declared interface.
     */
    private static Object invoke(Object target, String methodName, Object... args) throws Exception {
        return invokeInternal(target.getClass(), target, methodName, args);
    }

    /**
     * Finds a public method, inherited ones included, by name and argument count and calls it on
     * target, or statically when target is null; null args count as zero. An
     * IllegalArgumentException, as from argument types that do not fit, moves on to the next
     * same-named overload, while exceptions thrown by the method itself arrive wrapped in
     * InvocationTargetException and are not caught. When nothing matches, NoSuchMethodException is
     * thrown.
     */
    private static Object invokeInternal(
        Class<?> type,
        Object target,
        String methodName,
        Object... args) throws Exception {
        Method[] methods = type.getMethods();
        int expectedParameterCount = args == null ? 0 : args.length;

        for (Method method : methods) {
            if (!method.getName().equals(methodName) ||
                method.getParameterTypes().length != expectedParameterCount) {
                continue;
            }

            try {
                // setAccessible lets a public method be called even when its declaring class is
                // not public, as a runtime implementation class may be.
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (IllegalArgumentException ignored) {
                // Try another overload with the same method name and parameter count.
            }
        }

        throw new NoSuchMethodException(type.getName() + "." + methodName);
    }

    /**
     * Falls back from the exception's message to its simple class name when the message is null or
     * empty, and to a fixed text for a null throwable.
     */
    private static String getMessage(Throwable throwable) {
        if (throwable == null) {
            return "Unknown error";
        }

        String message = throwable.getMessage();

        if (message != null && message.length() != 0) {
            return message;
        }

        return throwable.getClass().getSimpleName();
    }

    private static final class Resolver {
        private final Object activity;
        private final StoreCountryResolverCallback callback;
        /**
         * Flips to true on the first completion; later successes, failures or cancels are then
         * ignored.
         */
        private final AtomicBoolean completed = new AtomicBoolean(false);

        /**
         * Volatile because it is written by resolve and read by complete, which a cancel can call
         * from another thread.
         */
        private volatile Object billingClient;

        private Resolver(Object activity, StoreCountryResolverCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        /**
         * Order: builder from the activity, a no-op purchases listener, pending purchases enabled,
         * build, then startConnection with a listener proxy. Any reflection failure here is thrown
         * to getStoreCountryCode, which reports it.
         */
        private void resolve() throws Exception {
            Class<?> billingClientType = Class.forName("com.android.billingclient.api.BillingClient");
            Object builder = invokeStatic(billingClientType, "newBuilder", activity);

            Class<?> purchasesUpdatedListenerType = Class.forName("com.android.billingclient.api.PurchasesUpdatedListener");
            invoke(builder, "setListener", createNoOpProxy(purchasesUpdatedListenerType));

            enablePendingPurchases(builder);

            billingClient = invoke(builder, "build");

            Class<?> stateListenerType = Class.forName("com.android.billingclient.api.BillingClientStateListener");
            Object stateListener = Proxy.newProxyInstance(
                stateListenerType.getClassLoader(),
                new Class<?>[]{stateListenerType},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String methodName = method.getName();

                        // A null or missing first argument gives the unknown response code, so
                        // setup then counts as failed.
                        if ("onBillingSetupFinished".equals(methodName)) {
                            Object result = args == null || args.length <= 0 ? null : args[0];
                            int responseCode = getBillingResponseCode(result);
                            String debugMessage = getBillingDebugMessage(result);

                            if (responseCode == BILLING_RESPONSE_OK) {
                                queryBillingConfig();
                            } else {
                                completeFailed(responseCode, "Billing setup failed: " + debugMessage);
                            }

                            return null;
                        }

                        // A disconnect after the request has completed does nothing, since
                        // complete acts only once.
                        if ("onBillingServiceDisconnected".equals(methodName)) {
                            completeFailed(
                                BILLING_RESPONSE_SERVICE_DISCONNECTED,
                                "Billing service disconnected");
                            return null;
                        }

                        // Any other method called on the proxy returns null.
                        return null;
                    }
                });

            invoke(billingClient, "startConnection", stateListener);
            // A cancel from another thread may have completed the request before the client was
            // built or connected; the connection is ended here instead.
            if (completed.get()) {
                invoke(billingClient, "endConnection");
            }
        }

        /**
         * Runs from the setup callback; every error, reflection failures included, is caught and
         * reported with the unknown code instead of being thrown back into the billing library.
         */
        private void queryBillingConfig() {
            try {
                Class<?> paramsType = Class.forName("com.android.billingclient.api.GetBillingConfigParams");
                Object builder = invokeStatic(paramsType, "newBuilder");
                Object params = invoke(builder, "build");

                Class<?> listenerType = Class.forName("com.android.billingclient.api.BillingConfigResponseListener");
                Object listener = Proxy.newProxyInstance(
                    listenerType.getClassLoader(),
                    new Class<?>[]{listenerType},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if (!"onBillingConfigResponse".equals(method.getName())) {
                                return null;
                            }

                            // The listener receives a billing result first and the billing config
                            // second; a missing argument counts as null.
                            Object billingResult = args == null || args.length <= 0 ? null : args[0];
                            Object billingConfig = args == null || args.length <= 1 ? null : args[1];
                            int responseCode = getBillingResponseCode(billingResult);
                            String debugMessage = getBillingDebugMessage(billingResult);

                            if (responseCode != BILLING_RESPONSE_OK) {
                                completeFailed(
                                    responseCode,
                                    "Billing config request failed: " + debugMessage);
                                return null;
                            }

                            if (billingConfig == null) {
                                completeFailed(responseCode, "Billing config is null");
                                return null;
                            }

                            try {
                                Object countryValue = StoreCountryResolverBridge.invoke(billingConfig, "getCountryCode");
                                // The code is trimmed and upper-cased with Locale.ROOT, so " gb "
                                // becomes "GB"; a non-String value becomes empty and is reported
                                // as a failure.
                                String countryCode = countryValue instanceof String
                                    ? ((String) countryValue).trim().toUpperCase(Locale.ROOT)
                                    : "";

                                if (countryCode.length() == 0) {
                                    completeFailed(responseCode, "Billing config country code is empty");
                                    return null;
                                }

                                // On success the billing result's debug message is passed on as
                                // the callback message.
                                completeSuccess(countryCode, responseCode, debugMessage);
                            } catch (Throwable throwable) {
                                completeFailed(
                                    responseCode,
                                    "Failed to read billing config country code: " + getMessage(throwable));
                            }

                            return null;
                        }
                    });

                invoke(billingClient, "getBillingConfigAsync", params, listener);
            } catch (Throwable throwable) {
                completeFailed(
                    BILLING_RESPONSE_UNKNOWN,
                    "Failed to query billing config: " + getMessage(throwable));
            }
        }

        /**
         * Tries the no-argument enablePendingPurchases first; if that call fails for any reason,
         * it builds PendingPurchasesParams, enabling one-time products when that method exists,
         * and passes them instead. Errors from this second path are thrown to the caller.
         */
        private void enablePendingPurchases(Object builder) throws Exception {
            try {
                invoke(builder, "enablePendingPurchases");
            } catch (Throwable ignored) {
                Class<?> paramsType = Class.forName("com.android.billingclient.api.PendingPurchasesParams");
                Object paramsBuilder = invokeStatic(paramsType, "newBuilder");

                try {
                    invoke(paramsBuilder, "enableOneTimeProducts");
                } catch (Throwable ignoredAgain) {
                    // Optional; continue without it.
                }

                Object pendingPurchasesParams = invoke(paramsBuilder, "build");
                invoke(builder, "enablePendingPurchases", pendingPurchasesParams);
            }
        }

        /**
         * Returns the result's response code, or the unknown code when the result is null, the
         * call fails, or the value is not an Integer.
         */
        private int getBillingResponseCode(Object billingResult) {
            if (billingResult == null) {
                return BILLING_RESPONSE_UNKNOWN;
            }

            try {
                Object responseCode = invoke(billingResult, "getResponseCode");

                if (responseCode instanceof Integer) {
                    return (Integer) responseCode;
                }
            } catch (Throwable ignored) {
                // Keep fallback.
            }

            return BILLING_RESPONSE_UNKNOWN;
        }

        /**
         * Returns the debug message, or an empty string when the result is null, the call fails or
         * the value is not a String.
         */
        private String getBillingDebugMessage(Object billingResult) {
            if (billingResult == null) {
                return "";
            }

            try {
                Object debugMessage = invoke(billingResult, "getDebugMessage");
                return debugMessage instanceof String ? (String) debugMessage : "";
            } catch (Throwable ignored) {
                return "";
            }
        }

        /**
         * A cancel is a failure with the unknown code and an empty country code; after it, billing
         * callbacks for this request report nothing.
         */
        private void cancel(String message) {
            complete("", STATUS_FAILED, BILLING_RESPONSE_UNKNOWN, message);
        }

        private void completeSuccess(String countryCode, int responseCode, String message) {
            complete(countryCode, STATUS_SUCCESS, responseCode, message);
        }

        private void completeFailed(int responseCode, String message) {
            complete("", STATUS_FAILED, responseCode, message);
        }

        /**
         * The compareAndSet lets this body run at most once per resolver, whichever thread gets
         * here first.
         */
        private void complete(String countryCode, int status, int responseCode, String message) {
            if (!completed.compareAndSet(false, true)) {
                return;
            }

            try {
                // billingClient is still null if completion comes before build; otherwise the
                // connection is ended, and any error from that is swallowed so the callback still
                // runs.
                if (billingClient != null) {
                    invoke(billingClient, "endConnection");
                }
            } catch (Throwable ignored) {
                // Do not throw from cleanup.
            }

            // A null country code or message is turned into an empty string before the callback.
            clearCurrentResolver(this);
            callback.onStoreCountryResolved(
                countryCode == null ? "" : countryCode,
                status,
                responseCode,
                message == null ? "" : message);
        }
    }
}
