/*
 * Static helpers shared across the app: dialogs for delete confirmation, pro-only prompts and
 * fatal errors; a natural-order sort for file names that compares embedded digit runs as numbers;
 * getters and setters for sort modes and output settings kept in the default shared preferences;
 * and decoding of an image file into a bitmap that fits a view size and is turned upright from its
 * EXIF orientation. The class keeps no state of its own, and the preferences are its only shared
 * store. sortFileNames leans on compareFileNames, which uses containsDigit and
 * compareNumericSuffix. decodeScaledBitmap calls getExifOrientation and then exifToDegrees.
 */
package com.garvilin.x2img.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.garvilin.x2img.R;
import com.garvilin.x2img.RequestPermissionActivity;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import garvilin.com.common.AppInfo;
import garvilin.com.common.IntentHelper;

public class AppUtils {

    /**
     * Finishing the caller takes it off the back stack, so pressing back on the permission screen
     * does not return to it.
     */
    public static void redirectToPermissionRequest(Activity activity) {
        activity.startActivity(new Intent(activity, RequestPermissionActivity.class));
        activity.finish();
    }

    /**
     * Delegates to AppInfo on every call and caches nothing here.
     */
    public static boolean isFullVersion() {
        return AppInfo.isFullVersion();
    }

    /*********************************************************************************************
     * Dialogs
     */
    public static void showDeleteConfirm(Context context, DialogInterface.OnClickListener onClickListener) {
        // The listener runs only for the positive button, and cancel just dismisses. Because the
        // dialog is not cancelable, back and outside touches do not close it, so the user must
        // pick a button.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setMessage(R.string.confirm_delete);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.yes, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * The positive button opens the store page for the package named by the pro_version_package
     * string, and cancel only dismisses.
     */
    public static void showProOnlyDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.pro_only);
        builder.setMessage(R.string.pro_only_detail);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.get_pro, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IntentHelper.openStorePage(activity, activity.getString(R.string.pro_version_package));
            }
        });

        builder.create().show();
    }


    /**
     * Only the OK button finishes the activity. The dialog keeps the builder's default cancelable
     * setting, so closing it any other way leaves the activity running.
     */
    public static void showErrorAndExit(final Activity activity, String errorMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setMessage(errorMsg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /*********************************************************************************************
     * File Helpers
     */

    public static boolean hasStoragePermission(Context context) {
        // Only WRITE_EXTERNAL_STORAGE is checked.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }


    public static String getFileName(String path) {
        // Keeps what follows the last slash, so "/a/b/c.png" gives "c.png". A path without a slash
        // comes back unchanged, and one ending in a slash gives "".
        int idx = path.lastIndexOf('/');
        if (idx != -1) {
            path = path.substring(idx + 1);
        }
        return path;
    }

    public static void sortFileNames(ArrayList<String> imageFiles) {
        // Sorts the list in place. Only the last path element of each entry, lowercased, is
        // compared, so folders play no part in the order.
        Collections.sort(imageFiles, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return compareFilePaths(o1, o2);
            }

            public int compareFilePaths(String filename1, String filename2) {

                File f1 = new File(filename1);
                File f2 = new File(filename2);
                // If the comparison throws, the pair is reported as greater (1) rather than
                // aborting the sort.
                int result = 1;
                try {
                    result = AppUtils.compareFileNames(f1.getName().toLowerCase(), f2.getName().toLowerCase());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }
        });
    }

    /**
     * Natural-order comparison. When both names hold a digit, a name that is a prefix of the other
     * sorts first, and otherwise the first digit runs at the same position are compared as
     * numbers. For example, "img2.png" sorts before "img10.png". When either name has no digit,
     * plain String.compareTo is used.
     */
    public static int compareFileNames(String f1, String f2) {

        f1 = f1.trim();
        f2 = f2.trim();
        // An empty or blank name sorts after everything, and two empty names also give 1.
        if (TextUtils.isEmpty(f1)) {
            return 1;
        }
        if (TextUtils.isEmpty(f2)) {
            return -1;
        }
        if (f1.equals(f2)) {
            return 0;
        }
        if (containsDigit(f1) && containsDigit(f2)) {
            int len1 = f1.length();
            int len2 = f2.length();
            if (len1 > len2) {
                // Example: "img10" against "img1". The first four characters of "img10" equal
                // "img1", so the longer name sorts after. Otherwise the shorter string goes first
                // into compareNumericSuffix, whose loop indexes only up to its first argument's
                // length, and the result is negated back.
                String sub = f1.substring(0, len2);
                if (f2.equals(sub)) {
                    return 1;
                }
                return -compareNumericSuffix(f2, f1);
            } else if (len1 < len2) {
                String sub = f2.substring(0, len1);
                if (f1.equals(sub)) {
                    return -1;
                }
                return compareNumericSuffix(f1, f2);
            } else {
                return compareNumericSuffix(f1, f2);
            }

        } else {
            // Reached when at least one name has no digit, so the order is by UTF-16 code units.
            return f1.compareTo(f2);
        }
    }

    /**
     * Called with f1 no longer than f2. It walks both names while they match, up to the first
     * position where both hold a digit. A mismatch before that returns the character difference.
     * The digit runs starting there are read from each name and compared as integers, and equal
     * values fall back to a full compareTo.
     */
    private static int compareNumericSuffix(String f1, String f2) {
        int length = f1.length();
        int suffix_idx = 0;
        // The callers' prefix checks mean the walk either returns on a mismatch or breaks at a
        // shared digit. suffix_idx therefore points at a digit in both names, and neither
        // extracted run is empty.
        for (int i = 0; i < length; i++) {
            char c1 = f1.charAt(i);
            char c2 = f2.charAt(i);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                suffix_idx = i;
                break;
            }
            if (c2 != c1) {
                return (c1 - c2);
            }
        }

        String f1_num = "0";
        String f2_num = "0";

        // Collects f1's digit run. The run ends at the first non-digit, or at the string's end
        // through the last-index branch.
        for (int i = suffix_idx; i < length; i++) {
            char c1 = f1.charAt(i);
            if (!Character.isDigit(c1)) {
                f1_num = f1.substring(suffix_idx, i);
                break;
            }
            if (i == length - 1) {
                f1_num = f1.substring(suffix_idx);
            }
        }

        length = f2.length();
        for (int i = suffix_idx; i < length; i++) {
            char c1 = f2.charAt(i);
            if (!Character.isDigit(c1)) {
                f2_num = f2.substring(suffix_idx, i);
                break;
            }
            if (i == length - 1) {
                f2_num = f2.substring(suffix_idx);
            }
        }
        // Compared as big integers, so long digit runs such as date-time stamps do not overflow.
        int result = new BigInteger(f1_num).compareTo(new BigInteger(f2_num));
        // Equal values with different text, such as "a1b" and "a01b", are ordered by plain
        // compareTo so that no two distinct names compare as 0.
        if (result == 0) {
            result = f1.compareTo(f2);
        }
        return result;
    }

    /**
     * Uses Character.isDigit, so digits from any Unicode script count, not only 0 to 9.
     */
    public static boolean containsDigit(String s) {
        boolean containsDigit = false;
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                containsDigit = true;
                break;
            }
        }
        return containsDigit;
    }


    /*********************************************************************************************
     * Preference
     */

    public static int getFolderSortMode(Context context) {
        // Defaults to 3 when nothing has been stored. The setters write with commit(), which saves
        // synchronously.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sp_folder_sort_mode", 3);
    }

    public static void setFolderSortMode(Context context, int mode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sp_folder_sort_mode", mode).commit();
    }


    public static int getImageSortMode(Context context) {
        // The image sort mode defaults to 1, and its key is separate from the folder one.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sp_image_sort_mode", 1);
    }

    public static void setImageSortMode(Context context, int mode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("sp_image_sort_mode", mode).commit();
    }

    /*********************************************************************************************
     * Output Settings
     */

    public static float getOutputImageScaling(Context context) {
        // The preference holds the scaling as a string in tenths: the default "10" gives 1.0f and
        // "5" gives 0.5f. A non-integer string makes Integer.valueOf throw NumberFormatException
        // to the caller.
        int scaling = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("SP_OUTPUT_IMAGE_SCALING", "10"));
        return scaling / 10f;
    }


    /**
     * Wraps the stored type and uppercases it, so the default "jpg" gives " ( JPG )".
     */
    public static String getOutputFileTypeLabel(Context context) {
        String name = " ( " + PreferenceManager.getDefaultSharedPreferences(context)
                .getString("SP_OUT_PUT_FILE_TYPE", "jpg") + " )";
        try {
            name=name.toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /*********************************************************************************************
     * Image Utils
     */

    public static Bitmap decodeScaledBitmap(String imageFile, int viewWidth, int viewHeight, Bitmap.Config bitmapConfig) {
        // Returns null when the file cannot be decoded or memory runs out during the decode. Later
        // steps that fail return the bitmap from the previous step instead.
        Bitmap scaledBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        int orientation;
        int degree;
        float width;
        float height;
        try {
            int sampleSize = 1;
            options.inSampleSize = sampleSize;
            // The bounds-only pass fills outWidth and outHeight without allocating pixels. A value
            // of -1 means the file could not be read as an image.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile, options);
            if (options.mCancel || options.outWidth == -1
                    || options.outHeight == -1) {
                return null;
            }
            orientation = getExifOrientation(imageFile);
            degree = exifToDegrees(orientation);

            float actualHeight = options.outHeight;
            float actualWidth = options.outWidth;

            // For a quarter-turn orientation the stored width and height swap, so the fit is
            // worked out on the image as it will be shown.
            if (degree == 90 || degree == 270) {
                actualHeight = options.outWidth;
                actualWidth = options.outHeight;
            }
            float widthScale = (float) viewWidth / actualWidth;
            float heightScale = (float) viewHeight / actualHeight;
            // Fit inside the view: take the smaller of the two scales
            float scale = widthScale > heightScale ? heightScale : widthScale;
            width = scale * actualWidth;
            height = scale * actualHeight;
            // Trace: a stored 4000x3000 image with a 90-degree orientation is fitted as 3000x4000.
            // For a 1080x1920 view, the scales are 0.36 and 0.48, so 0.36 wins and the target is
            // 1080x1440. inSampleSize becomes 2, the decode is 2000x1500, the rotation gives
            // 1500x2000, and the final resize gives 1080x1440. When the image is smaller than the
            // view, the scale is above 1, inSampleSize drops below 1 and BitmapFactory treats it
            // as 1.
            options.inSampleSize = (int) (1 / scale);
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = bitmapConfig;
            scaledBitmap = BitmapFactory.decodeFile(imageFile, options);
            if (scaledBitmap == null) {
                return null;
            }
        } catch (OutOfMemoryError | Exception e) {
            // Any decode failure, out-of-memory included, gives null after asking for a garbage
            // collection.
            System.gc();
            return null;
        }
        // Orientations that exifToDegrees maps to 0, such as mirrored ones, still pass this test
        // and get a 0-degree copy.
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            try {
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0,
                        0, scaledBitmap.getWidth(), scaledBitmap
                                .getHeight(), matrix, false);
            } catch (OutOfMemoryError | Exception e) {
                // If rotation fails, the sampled bitmap is returned unrotated and unresized.
                System.gc();
                return scaledBitmap;
            }
        }
        try {
            // width and height were computed in the displayed orientation, so they match the
            // bitmap after rotation. If resizing fails, the rotated sampled bitmap is returned.
            return Bitmap.createScaledBitmap(scaledBitmap, (int) width,
                    (int) height, false);
        } catch (OutOfMemoryError | Exception e) {
            System.gc();
        }

        return scaledBitmap;
    }


    public static int getExifOrientation(String filepath) {
        // Falls back to ORIENTATION_NORMAL for an empty path, a missing tag or a read failure.
        // Class-loading errors from ExifInterface are caught as well as IOException.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        if (!TextUtils.isEmpty(filepath)) {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(filepath);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
            } catch (NoClassDefFoundError | IOException | ExceptionInInitializerError e) {
                e.printStackTrace();
            }
        }
        return orientation;
    }

    public static int exifToDegrees(int exifOrientation) {
        // Only the three pure rotation values map to degrees. Every other value, mirrored or
        // transposed ones included, maps to 0.
        int rotate = 0;
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
        }
        return rotate;
    }

    public static String formatDate(long time) {
        // In Android's DateFormat, "kk" is the hour of the day from 1 to 24. The date part has no
        // separators.
        return DateFormat.format("yyyyMMdd kk:mm:ss", time).toString();
    }
}
