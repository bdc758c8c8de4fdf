package garvilin.com.common;

import android.content.Context;

/**
 * Licence state of this app, read through TrialManager's check of its own package.
 */
public class AppInfo {
    private static boolean pro = false;

    public static void init(Context context) {
        pro = TrialManager.checkLicense(context, context.getPackageName());
    }

    public static boolean isPro() {
        return pro;
    }

    public static boolean isFullVersion() {
        return TrialManager.isFullVersion;
    }
}
