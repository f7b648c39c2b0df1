/*
 * Static access to the cache settings. init stores the application context, and each query reads
 * the default SharedPreferences for that context, so init must run before isCacheEnabled or
 * isAutoDownloadEnabled. Only isNetworkAvailable copes with a missing context.
 */
package com.mivorio.dev841869.app995612;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * The audio cache settings, read from the default preferences of the application context given
 * to init.
 */
public final class CachePreferences {

    /** Keep downloaded tracks in the cache; true unless set. */
    public static final String KEY_CACHE_ENABLED = "cache_enabled";
    /** Download queued tracks by themselves; false unless set. */
    public static final String KEY_AUTO_DOWNLOAD = "auto_download";

    /** The application context; null until init. */
    static Context context;

    private CachePreferences() {
    }

    public static void init(Context appContext) {
        // Keeping the application context rather than the one passed in avoids holding a
        // short-lived context such as an Activity.
        context = appContext.getApplicationContext();
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * True when a network is connected, and when that cannot be told (no context yet, no
     * connectivity service).
     */
    public static boolean isNetworkAvailable() {
        if (context == null) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return true;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the result is null, which counts as not available.
        return info != null && info.isConnected();
    }

    /** The cache is switched on and the shared storage is mounted. */
    public static boolean isCacheEnabled() {
        // Both conditions must hold: a true preference with unmounted storage still returns false.
        return getPreferences().getBoolean(KEY_CACHE_ENABLED, true)
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Automatic downloads are switched on and a network is there for them. */
    public static boolean isAutoDownloadEnabled() {
        // Because of the short-circuit &&, the network is checked only when the preference is
        // true.
        return getPreferences().getBoolean(KEY_AUTO_DOWNLOAD, false) && isNetworkAvailable();
    }
}
