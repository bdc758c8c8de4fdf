/*
 * Runs the app under Robolectric as a printed walk-through rather than a checked test, since
 * nothing is asserted. It grants storage permission and creates the app folder first. When the
 * start.file property names a document, a VIEW intent is sent to ConvertActivity and the files it
 * wrote are printed. Then the permission screen's next intent starts MainActivity, and the
 * generated folders from its list are printed. nextStarted links each step to the next by waiting
 * for either a started activity or a shown dialog.
 */
package com.garvilin.x2img;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.garvilin.x2img.adapter.PreviewMainAdapter;
import com.garvilin.x2img.model.ImageFolder;
import com.garvilin.x2img.utils.AppUtils;
import com.garvilin.x2img.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its users do, with Robolectric as the Android host (not part of the
 * default test run): mvn -B test -Dtest=AppStart [-Dstart.file=/path/to/document.pdf]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before any activity is built, so every activity below already
        // holds it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The folder is made up front so it exists before either conversion or the home screen
        // runs.
        new File(FileUtils.appDir).mkdirs();

        // When the property is absent the default is empty, and the conversion part is skipped.
        String path = System.getProperty("start.file", "");
        if (!path.isEmpty()) {
            // As a file manager does: a VIEW intent with the file's URI.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
            Activity convert = Robolectric.buildActivity(ConvertActivity.class, view).setup().get();
            Intent grid = nextStarted(convert);
            // A null here means nextStarted stopped on a dialog instead of an activity start.
            if (grid == null) {
                System.out.println("Cannot convert " + path + ": the app shows its error dialog");
            } else {
                // This key must match the extra that the conversion puts on its grid intent.
                String folder = grid.getStringExtra("ex_image_foder_path");
                System.out.println("Converted " + path + " into " + folder);
                ArrayList<String> names = new ArrayList<>(Arrays.asList(new File(folder).list()));
                // The files are printed in the order AppUtils.sortFileNames puts them in.
                AppUtils.sortFileNames(names);
                for (String name : names) {
                    System.out.println("  " + name + "  " + new File(folder, name).length() + " bytes");
                }
            }
        }

        Activity gate = Robolectric.buildActivity(RequestPermissionActivity.class).setup().get();
        Intent main = nextStarted(gate);
        // The intent from the permission screen is passed on, so MainActivity starts as it would
        // after that screen.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Work posted during setup gets a chance to run before the title, subtitle and list are
        // read.
        TestSupport.settle();
        System.out.println("Home: " + home.getTitle() + " | " + home.getSupportActionBar().getSubtitle());
        PreviewMainAdapter folders = (PreviewMainAdapter) ((android.support.v7.widget.RecyclerView)
                home.findViewById(R.id.list)).getAdapter();
        if (folders.getItemCount() == 0) {
            System.out.println("  (no generated folders)");
        }
        for (int i = 0; i < folders.getItemCount(); i++) {
            ImageFolder folder = (ImageFolder) folders.getItem(i);
            System.out.println("  " + folder.title + "  " + folder.imageCount + " images");
        }
    }

    /** Runs the main looper until the activity starts another one or shows a dialog; null for a dialog. */
    private static Intent nextStarted(Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        // The lambda stores the intent as a side effect of its check, because
        // getNextStartedActivity removes it from the queue. The one-element array is needed
        // because a lambda can only capture effectively final locals.
        TestSupport.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                || (TestSupport.latestDialog() != null && TestSupport.latestDialog().isShowing()));
        return next[0];
    }
}
