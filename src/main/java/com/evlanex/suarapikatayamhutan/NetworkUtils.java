/*
 * Every method reads the one static context, so calls made before init see no network, keep_cache
 * as true and auto_download as false.
 */
package com.evlanex.suarapikatayamhutan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Network state and the cache settings. init must run first (AudioCacheService.onCreate calls
 * it); before that there is no network and the settings have their defaults.
 */
public final class NetworkUtils {

    private static Context context;

    private NetworkUtils() {
    }

    public static void init(Context context) {
        // Only the application context is kept, so the static field holds no Activity or Service
        // that called init.
        NetworkUtils.context = context.getApplicationContext();
    }

    /** True when the active network is connected. */
    public static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no manager or no active network, the answer is false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** The "keep_cache" setting: downloaded files are kept (default true). */
    public static boolean isKeepCacheEnabled() {
        // With no context, true is returned without reading the preferences.
        return context == null || PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keep_cache", true);
    }

    /** The "auto_download" setting: queued items are fetched (default false). */
    public static boolean isAutoDownloadEnabled() {
        // With no context, false is returned without reading the preferences.
        return context != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_download", false);
    }
}
