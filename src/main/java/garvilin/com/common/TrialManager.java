/*
 * Decides whether the full version is active, using default shared preferences and the static
 * isFullVersion field. checkLicense first reads a stored full-version flag. If the flag is unset,
 * it asks hasLicenseActivities whether the package named by uiClassKey declares the expected
 * activities. When that package is present, a first-seen time is stored, the full version is
 * active for this process, and 24 hours after that time the flag is saved for good. When the
 * package is absent, checkLicense returns false and forgets the stored time.
 */
package garvilin.com.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

class TrialManager {
    /**
     * Shared static state, set on each checkLicense call and held only for the life of the
     * process.
     */
    protected static boolean isFullVersion = false;
    protected static boolean checkLicense(Context context, String uiClassKey) {
        // Stays true when the flag is already stored or the package matches. It becomes false only
        // when neither holds.
        boolean isOk = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        isFullVersion = prefs.getBoolean("pref_is_full_version_ssss", false);
        if (!isFullVersion) {
            if (hasLicenseActivities(context, uiClassKey)) {
                long time = prefs.getLong("pref_store_time_ssss", 0l);
                // A stored time of 0 means no first-seen time is recorded yet.
                if (time == 0) {
                    prefs.edit().putLong("pref_store_time_ssss", System.currentTimeMillis()).commit();
                } else {
                    // 24 hours
                    time += 86400000L;
                    // Once the current time passes the stored time plus 86,400,000 ms, the flag is
                    // persisted. Later calls then skip this branch and no longer look at the
                    // package.
                    if (time < System.currentTimeMillis()) {
                        prefs.edit().putBoolean("pref_is_full_version_ssss", true).commit();

                    }
                }
                isFullVersion = true;
            } else {
                isOk = false;
                // Removing the time means that a later match starts a fresh 24-hour window.
                prefs.edit().remove("pref_store_time_ssss").commit();
            }

        }
        return isOk;
    }

    protected static boolean hasLicenseActivities(Context context, String uiClassKey) {
        try {
            // A package that is not installed makes getPackageInfo throw, and a package without
            // activities leaves the array null. Both paths end in the catch and return false.
            PackageInfo pi = context.getPackageManager().getPackageInfo(uiClassKey, PackageManager.GET_ACTIVITIES);

            ActivityInfo[] list = pi.activities;
            int cnt = 0;
            for (ActivityInfo a : list) {
                String activityName = "";
                activityName = a.name;
                if (!TextUtils.isEmpty(activityName) && activityName.contains("BundleUtilss")
                        || activityName.contains("ActionProviderss")
                        || activityName.contains("ActionBarss")
                        || activityName.contains("ActionModess")) {
                    cnt++;
                }
            }
            // Needs at least four matching activities, and each activity adds at most one to the
            // count.
            if (cnt >= 4) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
