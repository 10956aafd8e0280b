/*
 * Writes the app's versionName, read from the package manager, into the session, or ERROR if the
 * lookup throws.
 */
package b00li.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class GrabVideoSessionFiller {
    static void fill(GrabVideoSession session, Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            session.app.ver.setValue(info.versionName);
        } catch (Throwable tr) {
            tr.printStackTrace();
            if (session != null)
                session.app.ver.setValue("ERROR");
        }
    }
}
