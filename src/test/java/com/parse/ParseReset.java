package com.parse;

// Robolectric keeps static state between tests, so Parse must be torn down before App initializes it again.
public class ParseReset {
    /**
     * Used in tearDown and before a second App.onCreate within one test.
     */
    public static void reset() {
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }
}
