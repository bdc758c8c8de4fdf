/*
 * Builds the settings screen from the setting preferences XML and keeps each editable entry's
 * summary showing its current value. Summaries are read once from the default shared preferences
 * in onCreate and then updated by change listeners. Each listener returns true so the new value is
 * also stored. Turning gallery hiding on or off also changes files through FileUtils and shows a
 * tip. The storage directory summary is set only when the screen opens.
 */
package com.garvilin.x2img;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lb.material_preferences_library.PreferenceActivity;
import com.garvilin.x2img.utils.AppUtils;
import com.garvilin.x2img.utils.FileUtils;
import com.garvilin.x2img.utils.StorageUtils;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected int getPreferencesXmlId() {
        return R.xml.setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Preference outputTypePreference = findPreference("SP_OUT_PUT_FILE_TYPE");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Shown with a leading dot, so a stored "png" reads ".png"; "jpg" is used when nothing is
        // stored yet.
        outputTypePreference.setSummary("." + preferences.getString("SP_OUT_PUT_FILE_TYPE", "jpg"));
        outputTypePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                outputTypePreference.setSummary("." + newValue);
                return true;
            }
        });

        findPreference("help_us_translate").setSummary(
                String.format(getString(R.string.translate_to_your_language), getString(R.string.app_name)));

        final Preference jpegQualityPreference = findPreference("SP_JPEG_QUALITY");
        // Falls back to "100" when no quality has been stored.
        jpegQualityPreference.setSummary(preferences.getString("SP_JPEG_QUALITY", "100"));
        jpegQualityPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                jpegQualityPreference.setSummary(newValue + "");
                return true;
            }
        });
        final Preference imageScalingPreference = findPreference("SP_OUTPUT_IMAGE_SCALING");
        imageScalingPreference.setSummary(AppUtils.getOutputImageScaling(this) + "");
        imageScalingPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The stored value is a string in tenths, so "15" is shown as 1.5. A string that
                // is not a whole number would throw here.
                imageScalingPreference.setSummary(Integer.valueOf((String) newValue) / 10f + "");
                return true;
            }
        });

        findPreference("sp_hide_images_in_gallery").setSummary(
                String.format(getString(R.string.hide_images_in_gallery), getString(R.string.hide_images_tips)));
        findPreference("sp_hide_images_in_gallery").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Cast to boolean because this preference's new value is a boolean rather than a
                // string; the file change happens before the preference value is saved.
                FileUtils.setHideImagesInGallery(SettingsActivity.this, (boolean) newValue);
                Toast.makeText(SettingsActivity.this, R.string.hide_images_tips, Toast.LENGTH_LONG).show();
                return true;
            }
        });

        findPreference("pref_image_storage_directory").setSummary(StorageUtils.getStorageLabel(this));
    }
}
