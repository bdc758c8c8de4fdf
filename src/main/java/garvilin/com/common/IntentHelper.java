/*
 * Static helpers that open links, share text, start an email, open store pages, read the app's
 * version name, make sure a folder exists and remember an output path. Each intent goes through
 * start, so a device with no app for it just logs the exception and the calling screen carries on.
 */
package garvilin.com.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class IntentHelper {
    private static String lastOutputPath;

    /**
     * Starts the intent, or does nothing when no app on the device handles it.
     */
    private static void start(Context context, Intent intent) {
        // Any exception is caught here, ActivityNotFoundException included, and is only printed,
        // so callers never learn whether anything opened.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void shareText(Context context, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser makes the system show a picker titled with the subject, even when one app is
        // set as the default for plain text.
        start(context, Intent.createChooser(intent, subject));
    }

    public static String getVersionName(Context context) {
        try {
            // Any failure of the lookup, such as a missing package, gives an empty string instead.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static void sendEmail(Context context, String to, String subject, String body) {
        // ACTION_SENDTO with a mailto: URI narrows the handlers to email apps, and the recipient
        // goes into the URI just as it is passed.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        start(context, intent);
    }

    /**
     * The store page of a package: the store app's market:// link.
     */
    public static void openStorePage(Context context, String packageName) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    public static void openRatePage(Activity activity) {
        // The app's own package name, so this opens its own store page.
        openStorePage(activity, activity.getPackageName());
    }

    /**
     * True when the folder exists, making it first when it is missing.
     */
    public static boolean checkPath(String path) {
        File dir = new File(path);
        // mkdirs also makes any missing parent folders, and it returns false when the path is
        // already a plain file.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static void setLastOutputPath(String path) {
        lastOutputPath = path;
    }
}
