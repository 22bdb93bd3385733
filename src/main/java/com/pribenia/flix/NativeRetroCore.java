/*
 * Declares JNI entry points whose bodies live in native code; nativeCreate returns a long handle
 * that every other method takes first, so callers create once, pass that handle to the input,
 * frame, audio and state calls, and finish with nativeDestroy.
 */
package com.pribenia.flix;

public final class NativeRetroCore {
    public native long nativeCreate(
        String romPath,
        String coreLibraryPath,
        String systemDir,
        String saveDir,
        boolean audioEnabled,
        int preferredPixelFormat);
    public native void nativeSetButton(long handle, int retroButton, boolean pressed);
    public native void nativeSetButtonForPlayer(
        long handle,
        int player,
        int retroButton,
        boolean pressed);
    public native int nativeGetFrameWidth(long handle);
    public native int nativeGetFrameHeight(long handle);
    /**
     * The output array is passed with explicit width and height, which can be taken from
     * nativeGetFrameWidth and nativeGetFrameHeight.
     */
    public native int nativeRunFrame(long handle, int[] output, int width, int height);
    public native int nativeGetSampleRate(long handle);
    public native int nativeReadAudio(long handle, short[] output, int maxSamples);
    public native byte[] nativeSerialize(long handle);
    public native boolean nativeUnserialize(long handle, byte[] state);
    public native void nativeReset(long handle);
    public native void nativeDestroy(long handle);
}
