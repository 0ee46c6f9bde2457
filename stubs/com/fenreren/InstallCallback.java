/*
 * Stand-in for the offer-wall SDK's hook through which a finished download reaches the wall.
 */
package com.fenreren;

import android.content.Intent;

import java.io.File;

public interface InstallCallback {
    void install(File file, AppInfo app);

    void startIntent(Intent intent);
}
