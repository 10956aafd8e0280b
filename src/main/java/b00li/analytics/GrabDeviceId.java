package b00li.analytics;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

class GrabDeviceId {
    /**
     * 32 hex characters: the MD5 of the device's ANDROID_ID with its maker and model, or a random
     * UUID when the device gives no ANDROID_ID.
     */
    static String generateDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.isEmpty()) {
            try {
                return GrabSend.MD5(androidId + Build.MANUFACTURER + Build.MODEL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
