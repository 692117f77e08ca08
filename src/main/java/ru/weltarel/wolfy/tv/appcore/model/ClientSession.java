/*
 * Holds session values in static fields, so every caller in the process reads the last value set
 * from anywhere.
 */
package ru.weltarel.wolfy.tv.appcore.model;

/**
 * The app's client session, filled by the app through the setters.
 */
public class ClientSession {

    private static String versionName = "";
    /** -1 while there is no client. */
    private static int clientId = -1;
    private static String ipAddress = null;

    public static String getVersionName() {
        return versionName;
    }

    public static void setVersionName(String versionName) {
        // Null is stored as the empty string, so getVersionName never returns null, while the IP
        // address stays null until it is set.
        ClientSession.versionName = versionName != null ? versionName : "";
    }

    public static int getClientId() {
        return clientId;
    }

    public static void setClientId(int clientId) {
        ClientSession.clientId = clientId;
    }

    public static String getIpAddress() {
        return ipAddress;
    }

    public static void setIpAddress(String ipAddress) {
        ClientSession.ipAddress = ipAddress;
    }
}
