/*
 * Decides once, when the class loads, which debug options are on. The javax.net.debug property is
 * read and lower-cased a single time, so setting it later has no effect. Each option is then
 * looked up as a substring of that text.
 */
package com.ibm.jsse2;

import java.util.Locale;

/**
 * Debug output switches, read from the javax.net.debug system property: a
 * list of option names, or "all" for every option.
 */
final class Debug {

    private static final String args =
            System.getProperty("javax.net.debug", "").toLowerCase(Locale.ENGLISH);

    private Debug() {
    }

    /**
     * Returns a Debug object if the property names the option or "all",
     * null otherwise.
     */
    static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    /** Whether the property names the option or "all". */
    static boolean isOn(String option) {
        return args.contains("all") || args.contains(option.toLowerCase(Locale.ENGLISH));
    }
}
