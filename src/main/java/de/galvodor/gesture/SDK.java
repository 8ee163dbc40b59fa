/*
 * Loads the native SDK library at most once, on class initialisation. It tries the release library
 * first and falls back to the debug one, recording which one loaded in DEBUG_BUILD.
 */
package de.galvodor.gesture;

class SDK {
    static final String TAG = "Galvodor-Gesture-SDK";
    static boolean DEBUG_BUILD;

    private static boolean loaded;

    static {
        loadLibrary();
    }

    static void loadLibrary() {
        if (loaded) {
            return;
        }
        // Set before the attempt, so a failed load is never retried by later calls.
        loaded = true;

        try {
            System.loadLibrary("galvodor-gesture-sdk");
            DEBUG_BUILD = false;
        } catch (UnsatisfiedLinkError e) {
            // Release library not found, try debug build.
            try {
                System.loadLibrary("galvodor-gesture-sdkd");
                DEBUG_BUILD = true;
            } catch (UnsatisfiedLinkError debugError) {
                // The release error is kept as the cause.
                throw new IllegalStateException("Could not find native Galvodor Gesture SDK. Did you build the project?", e);
            }
        }
    }
}
