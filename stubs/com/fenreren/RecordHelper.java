/*
 * Stand-in for the offer-wall SDK's record of sign-in offers: one record a package.
 */
package com.fenreren;

import java.util.List;

public class RecordHelper {
    public static void save(AppInfo app, List<AppInfo> records) {
        for (AppInfo old : records) {
            if (old.packageName.equals(app.packageName)) {
                records.remove(old);
            }
        }
        records.add(app);
    }
}
