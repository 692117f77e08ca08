/*
 * Maps the active network reported by ConnectivityManager to one of five fixed strings, through
 * the deprecated NetworkInfo API that the class-level suppression covers.
 */
package ru.weltarel.wolfy.tv.appcore.diagnostics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the kind of the device's active connection.
 */
@SuppressWarnings("deprecation")
public class NetworkStatus {

    /**
     * "wifi", "mobile", "ethernet" or "other" for a connected network, else "none".
     */
    public static String getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // There may be no active network at all, or one that exists but is not yet connected; both
        // give none.
        if (netInfo == null || !netInfo.isConnected()) {
            return "none";
        }
        switch (netInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            // Listed types other than these three, such as Bluetooth or VPN, give other.
            default:
                return "other";
        }
    }
}
