package com.lanrator.securelibrary;

/**
 * Singleton front for the native 'secure' library. The static initializer loads it before any
 * native method can be called, so a missing library fails class loading.
 */
public class Wrapper {
    private static Wrapper wrapper = new Wrapper();
    private static boolean isValid = false;

    /**
     * A native method that is implemented by the 'secure' native library.
     */
    private native String stringFromJNI();

    private native String[] getSignature();

    /**
     * Static Initializer block to load native library included in this library
     */
    static {
        System.loadLibrary("secure");
    }

    /**
     * Private Constructor to make this Class Singleton
     */
    private Wrapper() {

    }

    public static String getStringFromJNI() {
        return wrapper.stringFromJNI();
    }

    public static String[] getSignatures() { return wrapper.getSignature(); }

    public static boolean isCertValid() {
        // Stays false until native code calls jniCallBack; nothing here triggers that check.
        return isValid;
    }

    //Called from native code to report whether the certificate is valid
    private static void jniCallBack(boolean valid) {
        // Invoked only from native code, so the name and (Z)V signature must not change or the
        // native lookup fails.
        isValid = valid;
    }

}
