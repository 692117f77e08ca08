/*
 * Checks how DeviceIds picks and keeps a device id, with ANDROID_ID and the telephony device id
 * set through Robolectric settings and shadows. The cases are both ids joined by a space,
 * ANDROID_ID alone, a random UUID when neither is set, and a value stored under deviceIdPreference
 * that is not returned.
 */
package ru.weltarel.wolfy.tv.appcore.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("ids", Context.MODE_PRIVATE);

    private void setAndroidId(String id) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void combinesTelephonyIdWithAndroidIdAndKeepsIt() {
        setAndroidId("f00d");
        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId("IMEI1");
        // The id starts with the telephony id, followed by a space and ANDROID_ID.
        assertEquals("IMEI1 f00d", DeviceIds.getOrCreateDeviceId(context, prefs));

        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId("IMEI2");
        // The telephony id has changed, yet the first id comes back, so it was stored on first use
        // and is read back.
        assertEquals("IMEI1 f00d", DeviceIds.getOrCreateDeviceId(context, prefs));
    }

    @Test
    public void fallsBackToAndroidIdAlone() {
        setAndroidId("f00d");
        // No telephony device id is set here, so ANDROID_ID alone is returned.
        assertEquals("f00d", DeviceIds.getOrCreateDeviceId(context, prefs));
    }

    @Test
    public void withoutIdsKeepsUuidInItsOwnFile() {
        String id = DeviceIds.getOrCreateDeviceId(context, prefs);
        UUID.fromString(id);
        // The UUID is kept under key device_id in a preferences file named device_id.xml, not in
        // the passed prefs. A call with other prefs therefore returns the same id.
        assertEquals(id, context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE).getString("device_id", null));
        assertEquals(id, DeviceIds.getOrCreateDeviceId(context, context.getSharedPreferences("other", Context.MODE_PRIVATE)));
    }

    @Test
    public void replacesStoredIdWithoutVersion() {
        prefs.edit().putString("deviceIdPreference", "old").apply();
        // This only checks that the stored value is not returned, not what replaces it.
        assertNotEquals("old", DeviceIds.getOrCreateDeviceId(context, prefs));
    }
}
