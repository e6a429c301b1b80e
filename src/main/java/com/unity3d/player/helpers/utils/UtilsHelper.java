/*
 * Static helpers over a Context: one asks the package manager whether a package is installed, the
 * other empties the cache folder by recursive deletion.
 */
package com.unity3d.player.helpers.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

public class UtilsHelper {

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // Flags 0 asks for no extra package details. Only NameNotFoundException means the
            // package is absent.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    /**
     * Deletes everything inside the app's cache folder; the folder itself stays.
     */
    public static void ClearCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    /**
     * Deletes depth first, so each folder is already empty when its own delete runs. listFiles
     * gives null for a plain file, which ends the recursion there.
     */
    private static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteContents(child);
            child.delete();
        }
    }
}
