package com.fenrato.testing;

import android.os.Build;

/**
 * Facts about the device the app runs on.
 */
public class SystemUtils {

    public int getAPILevel() {
        // For example, 28 on Android 9.
        return Build.VERSION.SDK_INT;
    }
}
