/*
 * Tests for the settings screen, opened with an explicit intent as the drawer opens it. Stored
 * values are written before launch, so the first summaries reflect them. change() calls each
 * preference's listener directly, as the framework does when a value is picked, and reads back the
 * summary. The hide-images switch creates or deletes .nomedia in the app folder, and FileUtils
 * reports the choice.
 */
package com.garvilin.x2img;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.garvilin.x2img.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 17: the settings screen as the drawer opens it; summaries follow the values. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void summariesFollowValuesAndHidingWritesNoMedia() {
        File appDir = TestSupport.cleanAppDir();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("SP_OUT_PUT_FILE_TYPE", "png").putString("SP_OUTPUT_IMAGE_SCALING", "20").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();

        // The stored type "png" is shown with a leading dot.
        assertEquals(".png", change(activity, "SP_OUT_PUT_FILE_TYPE", null));
        // Only the listener is called here, so the new summary ".jpg" must come from the listener
        // itself.
        assertEquals(".jpg", change(activity, "SP_OUT_PUT_FILE_TYPE", "jpg"));
        // With no stored JPEG quality, the summary shows the default of 100.
        assertEquals("100", change(activity, "SP_JPEG_QUALITY", null));
        assertEquals("80", change(activity, "SP_JPEG_QUALITY", "80"));
        // The scaling value is stored in tenths, so "20" shows as "2.0" and "15" as "1.5".
        assertEquals("2.0", change(activity, "SP_OUTPUT_IMAGE_SCALING", null));
        assertEquals("1.5", change(activity, "SP_OUTPUT_IMAGE_SCALING", "15"));
        // The storage summary names the internal storage and the app's folder.
        assertEquals(activity.getString(R.string.internal_storage) + " >> /X2IMG/",
                change(activity, "pref_image_storage_directory", null));

        File noMedia = new File(appDir, ".nomedia");
        change(activity, "sp_hide_images_in_gallery", true);
        // Turning the switch on creates .nomedia in the app folder.
        assertTrue(noMedia.isFile());
        change(activity, "sp_hide_images_in_gallery", false);
        assertFalse(noMedia.exists());
        // After the switch goes off, FileUtils reports images as not hidden.
        assertFalse(FileUtils.isHideImagesInGallery(activity));
        change(activity, "sp_hide_images_in_gallery", true);
        assertTrue(noMedia.isFile());
    }

    /** Offers the value to the preference's listener as the framework does; returns the summary. */
    @SuppressWarnings("deprecation")
    private static String change(SettingsActivity activity, String key, Object value) {
        Preference preference = activity.findPreference(key);
        // A null value only reads the summary and changes nothing.
        if (value != null) {
            // The listener must accept the value, or the framework would not store it.
            assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
        }
        return String.valueOf(preference.getSummary());
    }
}
