/*
 * Stand-in for the offer-wall SDK's storage helper.
 */
package com.fenreren;

import android.os.Environment;

public class StorageHelper {
    /**
     * The external storage's path, or null when it is not mounted.
     */
    public static String getSdCardPath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
