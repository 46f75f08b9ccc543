package com.parse;

import com.parse.http.ParseNetworkInterceptor;

/** Lets tests reset the Parse SDK, so that each test's application initialises it afresh. */
public final class ParseTestHooks {
    private ParseTestHooks() {
    }

    /** True when no Parse request is running or waiting. */
    public static boolean networkIdle() {
        java.util.concurrent.ThreadPoolExecutor executor = (java.util.concurrent.ThreadPoolExecutor) ParseRequest.NETWORK_EXECUTOR;
        return executor.getActiveCount() == 0 && executor.getQueue().isEmpty();
    }

    public static void reset() {
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
        ParseRequest.setDefaultInitialRetryDelay(ParseRequest.DEFAULT_INITIAL_RETRY_DELAY);
    }

    /**
     * Puts an interceptor between the app's Parse calls and the server, with short retry delays
     * so that a refused connection is reported at once; reset() drops both.
     */
    public static void intercept(ParseNetworkInterceptor interceptor) {
        ParseRequest.setDefaultInitialRetryDelay(10);
        ParsePlugins.get().restClient().addExternalInterceptor(interceptor);
    }
}
