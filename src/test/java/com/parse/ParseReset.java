package com.parse;

/** Lets the next test's new Application connect to Parse again in the same Robolectric sandbox. */
public class ParseReset {
    /**
     * This class sits in package com.parse to reach these Parse internals.
     */
    public static void reset() {
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
