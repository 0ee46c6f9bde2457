/*
 * Stand-in for the offer-wall SDK's tracker of the packages set up through the wall: those the
 * wall page names in its "setups" parameter and those downloaded from it.
 */
package com.fenreren;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PackageTracker {
    private static final List<String> setupPackages = new CopyOnWriteArrayList<String>();

    public static List<String> getSetupPackages() {
        return setupPackages;
    }

    public static void setSetupPackages(String packages) {
        setupPackages.clear();
        setupPackages.addAll(Arrays.asList(packages.split(",")));
    }

    public static void markPackage(String packageName) {
        if (!setupPackages.contains(packageName)) {
            setupPackages.add(packageName);
        }
    }
}
