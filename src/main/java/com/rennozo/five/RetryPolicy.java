/*
 * Gives retry delays of 5, 10, 20, then 30 seconds repeatedly, or -1 once stopped; ready restarts
 * the sequence, start also resumes.
 */
package com.rennozo.five;

final class RetryPolicy {
    private int attempts;
    private boolean stopped;
    long nextDelay() {
        if (stopped) return -1;
        long[] delays = {5000, 10000, 20000, 30000};
        int index = Math.min(attempts++, delays.length - 1);
        return delays[index];
    }
    void ready() { attempts = 0; }
    void start() { stopped = false; attempts = 0; }
    void stop() { stopped = true; }
}
