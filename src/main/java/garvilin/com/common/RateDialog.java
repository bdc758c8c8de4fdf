/*
 * Shows a rate-the-app prompt once every level calls, counting the calls in default shared
 * preferences. The prompts stop once the user has accepted one. maybeShowRatePrompt advances a
 * counter kept under a key that ends in the level, and it calls showRatePrompt when the counter
 * reaches the level. The OK button sets the isNeedToShowRate flag that ends all later prompts.
 */
package garvilin.com.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

public class RateDialog {
    public static void maybeShowRatePrompt(final Activity activity, String appName, int level) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean needToShowRate = prefs.getBoolean("isNeedToShowRate", false);
        if (!needToShowRate) {
            // Trace with level 3: the counter goes 1, 2, 3, and the third call shows the prompt
            // and resets it to 1, so every third call prompts. Each level has its own key, so
            // different levels keep separate counts.
            int count = prefs.getInt("showRateDilogByDay" + level, 1);
            if (count == level) {
                showRatePrompt(activity, appName, true);
                count = 1;
            } else {
                count += 1;
            }
            // The counter is saved even if the dialog fails to show, since showRatePrompt swallows
            // its own exceptions.
            prefs.edit().putInt("showRateDilogByDay" + level, count).commit();
        }
    }

    /**
     * needToShowRate is always true from maybeShowRatePrompt, so accepting always sets the stop
     * flag. "Later" only dismisses, so the prompt returns after another full cycle.
     */
    private static void showRatePrompt(final Activity activity, String appName, final boolean needToShowRate) {
        try {
            new AlertDialog.Builder(activity).setTitle(String.format(activity.getString(CommonRes.StringRes.rate_dialog_title), appName)).setMessage(CommonRes.StringRes.rate_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (needToShowRate)
                                setNeedToShowRate(activity, true);
                            IntentHelper.openRatePage(activity);
                        }
                    }).setNegativeButton(CommonRes.StringRes.later, null).create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setNeedToShowRate(final Activity activity, boolean isRate) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("isNeedToShowRate", isRate).commit();
    }
}
