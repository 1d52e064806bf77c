package com.pelvaro.work.common;

public class JNIUtil
{
    static
    {
        // Loaded on first use of the class. If the library is missing, an UnsatisfiedLinkError is
        // thrown and is64BitDevice cannot be called.
        System.loadLibrary("util-jni");
    }

    /**
     * Private constructor
     */
    private JNIUtil()
    {
        super();
        // Throwing here also blocks creating an instance through reflection.
        throw new IllegalStateException("Utility class");
    }

    /**
     * Test if a device is on 64bit architecture
     * @return true if 64bit, else false
     */
    public static native boolean is64BitDevice();
}
