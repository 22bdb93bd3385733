/*
 * Declares the JNI entry points of native code that is given library, ROM, system and save paths
 * at creation. nativeCreate returns a long handle, and every other method except nativeError takes
 * that handle as its first argument, including nativeDestroy.
 */
package com.rennozo.five;

public final class RetroNative {
    public native long nativeCreate(String libraryPath, String romPath, String systemPath, String savePath, boolean enableAudio, int frameRate);
    /**
     * Writes into the caller's array, as nativeReadAudio does with its short buffer and frame
     * count.
     */
    public native int nativeRunFrame(long handle, int[] output, int rotation, int bottomMargin);
    public native int nativeReadAudio(long handle, short[] output, int frames);
    public native void nativeSetButton(long handle, int button, boolean pressed);
    public native void nativeSetAxis(long handle, int index, int value);
    public native void nativeSetPointer(long handle, int x, int y, boolean pressed);
    public native void nativeReset(long handle);
    public native byte[] nativeSerialize(long handle);
    /**
     * Takes back a byte array of the kind nativeSerialize returns and reports the outcome as a
     * boolean.
     */
    public native boolean nativeUnserialize(long handle, byte[] state);
    public native int nativeGetFrameWidth(long handle);
    public native int nativeGetFrameHeight(long handle);
    public native int nativeGetSampleRate(long handle);
    public native double nativeGetFrameRate(long handle);
    public native float nativeGetAspect(long handle);
    public native String nativeError();
    public native void nativeDestroy(long handle);
}
