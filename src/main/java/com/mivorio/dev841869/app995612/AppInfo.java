/*
 * Turns the app's manifest label into text: getAppNameId yields the label's string resource id,
 * and getAppName resolves an id, loading the label through the PackageManager when the id is 0, as
 * it is for a label given as plain text. The four other getters only delegate to getAppName, so
 * all of them return the same string.
 */
package com.mivorio.dev841869.app995612;

import android.content.Context;

/**
 * The app's name, for the text shared when no track is playing.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's label, 0 when the label is plain text. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string with that id, or the app's label when the id is 0. */
    public static String getAppName(Context context, int nameId) {
        if (nameId == 0) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(nameId);
    }

    public static String getSourceName(Context context, int nameId) { return getAppName(context, nameId); }

    public static String getStationName(Context context, int nameId) { return getAppName(context, nameId); }

    public static String getName(Context context, int nameId) { return getAppName(context, nameId); }

    public static String getTitle(Context context, int nameId) { return getAppName(context, nameId); }
}
