package com.parse;

/** Lets tests reset the Parse SDK, so that each test's application initialises it afresh. */
public final class ParseTestHooks {
    private ParseTestHooks() {
    }

    public static void reset() {
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
