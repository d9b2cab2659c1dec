package com.dalvator.songs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The checks made before downloads. Its callers pass no Context, so AudioCacheService gives it
 * the application context in onCreate.
 */
public final class ConnectivityCheck {
    private static Context appContext;

    private ConnectivityCheck() {
    }

    static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /** A network is connected. */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A Wi-Fi network is connected. */
    @SuppressWarnings("deprecation")
    public static boolean isWifiAvailable() {
        NetworkInfo info = getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /** Queued downloads may run: a network is connected and it is not metered. */
    public static boolean isDownloadAllowed() {
        return isNetworkAvailable() && !getConnectivityManager().isActiveNetworkMetered();
    }

    /** The shared storage is mounted for reading and writing. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
