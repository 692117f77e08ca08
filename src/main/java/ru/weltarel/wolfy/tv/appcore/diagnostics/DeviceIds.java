/*
 * Produces a per-installation device identifier and caches it in the preferences the caller passes
 * in. getOrCreateDeviceId returns the cached value, or builds a new one through resolveDeviceId,
 * which tries three sources in turn. First, readHardwareId joins a telephony or build serial with
 * ANDROID_ID. Next, readSerialFallback takes the first usable value from four single sources.
 * Last, loadOrCreateUuid returns a random UUID kept in its own preferences file. At each step an
 * empty string or "unknown" counts as missing, so the chain ends with a UUID when nothing else is
 * usable.
 */
package ru.weltarel.wolfy.tv.appcore.diagnostics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Class that provides Device Identifications
 *
 */

@SuppressWarnings("deprecation")
public class DeviceIds {

    /**
     * Method that provides the device identifier. It tries to read the telephony device id
     * (or the device's serial number) and android_id and merge them. If that fails it tries
     * the system serial number properties, the device's serial number, android_id and the
     * telephony device id one by one, and in worst case just generates a UUID that is kept
     * in the application's preferences. The result is stored in the given preferences.
     * @param context Application context
     * @param prefs Shared preferences for storage identification
     * @return Unique device identification
     */
    public static String getOrCreateDeviceId(Context context, SharedPreferences prefs) {
        // The helpers below only ever see the application context, whatever context the caller
        // passed.
        context = context.getApplicationContext();

        final int CURRENT_ID_VERSION = 1;
        final String DEVICE_ID_PREFERENCE = "deviceIdPreference";
        final String DEVICE_ID_VERSION_PREFERENCE = "deviceIdPreferenceVersion";
        String id = prefs.getString(DEVICE_ID_PREFERENCE, null);
        int version = prefs.getInt(DEVICE_ID_VERSION_PREFERENCE, -1);

        // A missing version entry causes any stored id to be thrown away and rebuilt, and the
        // version is written. The stored version is only tested for being negative and never
        // compared with CURRENT_ID_VERSION, so changing that constant alone does not force a
        // rebuild.
        if (version < 0) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt(DEVICE_ID_VERSION_PREFERENCE, CURRENT_ID_VERSION);
            ed.apply();
            id = null;
        }

        // With CURRENT_ID_VERSION fixed at 1, only case 1 runs. resolveDeviceId never returns null
        // because its last fallback creates a UUID, so the value stored here is never null.
        if (id == null) {
            switch (CURRENT_ID_VERSION) {
                case 1:
                    id = resolveDeviceId(context);
                    break;
                default:
                    break;
            }
            // apply() writes in the background, so the id is returned at once, possibly before it
            // reaches disk.
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString(DEVICE_ID_PREFERENCE, id);
            ed.apply();
        }

        return id;
    }

    /**
     * An exception escaping readHardwareId is reported at WARNING level and then treated like an
     * empty result.
     */
    private static String resolveDeviceId(Context context) {
        String devIds = null;

        // For getting device unique ID
        try {
            devIds = readHardwareId(context);
        } catch (Exception e) {
            ErrorReporter.capture(e, ErrorReporter.LogLevel.WARNING);
        }

        // A case-insensitive "unknown" is treated as missing, the same as null or an empty string.
        if (TextUtils.isEmpty(devIds) || "unknown".equalsIgnoreCase(devIds)) {
            devIds = readSerialFallback(context);

            if (TextUtils.isEmpty(devIds) || "unknown".equalsIgnoreCase(devIds)) {
                devIds = loadOrCreateUuid(context);
            }
        }

        return devIds;
    }

    /**
     * Returns null when ANDROID_ID can't be read or no serial is found. Otherwise it returns
     * "serial androidId"; for example, a telephony id X1 and ANDROID_ID a2 give "X1 a2".
     */
    private static String readHardwareId(Context context) {
        String result = null;
        String androidId;
        String deviceSerial = null;

        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
            androidId = null;
        }

        // Any failure here, such as a missing permission or no telephony service, leaves
        // deviceSerial null so that the build serial is tried.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceSerial = telephonyManager.getDeviceId();
        } catch (Exception ignored) {
        }

        if (androidId != null) {
            // The telephony id is preferred, and the build serial is read only when that id is
            // null or exactly "unknown". This test is case-sensitive, unlike the callers' checks.
            if (deviceSerial == null || "unknown".equals(deviceSerial)) {
                // From API 26 the serial comes from Build.getSerial(), which can throw. The
                // failure is logged and deviceSerial keeps its earlier value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        deviceSerial = Build.getSerial();
                    } catch (Exception e) {
                        ErrorReporter.logError("Get serial error : " + e.getMessage());
                    }
                } else {
                    deviceSerial = Build.SERIAL;
                }
            }

            if (deviceSerial == null || "unknown".equals(deviceSerial)) {
                return null;
            }

            // Combine the device id (or serial) with ANDROID_ID, separated by a space
            result = deviceSerial + " " + androidId;
        }
        return result;
    }

    @SuppressLint("HardwareIds")
    private static String readSerialFallback(Context context) {
        // Returns the first non-empty value other than "unknown" from four sources: system
        // properties read by reflection, the build serial, ANDROID_ID, then the telephony id.
        // Returns the literal "unknown" when none qualifies, which tells resolveDeviceId to fall
        // back to the UUID.
        for (int i = 0; i < 4; i++) {
            String deviceSerial = null;

            switch (i) {
                case 0:
                    try {
                        // SystemProperties is not part of the public SDK, so it is reached by
                        // reflection. Any failure is logged at INFO level and the loop moves on to
                        // the next source.
                        Class<?> c = Class.forName("android.os.SystemProperties");
                        Method get = c.getMethod("get", String.class);

                        deviceSerial = (String) get.invoke(c, "ro.product.serialno");
                        if (!TextUtils.isEmpty(deviceSerial) && !"unknown".equalsIgnoreCase(deviceSerial)) {
                            return deviceSerial;
                        } else {
                            // The second property's value is not returned here; it falls through
                            // to the shared check after the switch.
                            deviceSerial = (String) get.invoke(c, "ro.serialno");
                        }
                    } catch (Exception e) {
                        ErrorReporter.logInfo("DeviceId read error : " + e.getMessage());
                    }
                    break;
                case 1:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            deviceSerial = Build.getSerial();
                        } catch (Exception e) {
                            ErrorReporter.logError("Get serial error : " + e.getMessage());
                        }
                    } else {
                        deviceSerial = Build.SERIAL;
                    }
                    break;
                case 2:
                    deviceSerial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    break;
                case 3:
                    try {
                        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        deviceSerial = telephonyManager.getDeviceId();
                    } catch (Exception e) {
                        ErrorReporter.logInfo("Telephony DeviceId read error : " + e.getMessage());
                    }
                    break;
                default:
                    return "unknown";
            }

            if (!TextUtils.isEmpty(deviceSerial) && !"unknown".equalsIgnoreCase(deviceSerial)) {
                return deviceSerial;
            }
        }

        return "unknown";
    }

    /**
     * Reuses the UUID stored under device_id in a separate private preferences file, so repeated
     * calls return the same value even if the caller's own entry is lost.
     */
    private static String loadOrCreateUuid(Context context) {
        String devId;
        // Using a random UUID
        SharedPreferences uidPref = context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
        devId = uidPref.getString("device_id", null);
        if (devId == null) {
            devId = UUID.randomUUID().toString();
            uidPref.edit().putString("device_id", devId).apply();
        }
        return devId;
    }
}
