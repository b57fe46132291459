// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.utils.lang;

public final class SystemClock {

    private SystemClock() {
    }

    /** Current time in milliseconds since the epoch. */
    public static long now() {
        return System.currentTimeMillis();
    }
}
