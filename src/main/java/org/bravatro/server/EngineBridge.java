/*
 * Exposes the native engine's start, stop, status and memory-trim calls through one shared
 * instance. The library loads when the class initializes, so it is loaded before any native call
 * can run.
 */
package org.bravatro.server;

/**
 * JNI bridge to the native engine in the "bravatro" library.
 * All native methods are declared on a single holder.
 */
public final class EngineBridge {

    public static final EngineBridge INSTANCE = new EngineBridge();

    static {
        // If the library cannot be found, this throws UnsatisfiedLinkError during class
        // initialization.
        System.loadLibrary("bravatro");
    }

    private EngineBridge() {}

    /** Start the engine and return the native result code. */
    public native int nativeStart(String configJson);

    /** Stop the engine. */
    public native void nativeStop();

    /** Current engine status as a JSON string. */
    public native String nativeStatusJson();

    /** Memory-pressure hint forwarded from Service.onTrimMemory. */
    public native void nativeTrimMemory(boolean aggressive);
}
