/*
 * Reports true on the third back press when every gap between presses is at most five seconds,
 * then starts over.
 */
package com.rennozo.five;

final class BackPressSequence {

    private static int count;
    private static long last;

    private BackPressSequence() {}

    static boolean press(long timestamp) {
        if (timestamp < last || timestamp - last > 5_000) count = 0;
        last = timestamp;
        count++;
        if (count < 3) return false;
        reset();
        return true;
    }

    static void reset() {
        count = 0;
        last = 0;
    }
}
