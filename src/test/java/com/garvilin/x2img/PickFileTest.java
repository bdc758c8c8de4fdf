/*
 * Tests for the file picker. Its first view lists storage volumes. Opening one lists a folder,
 * where documents and images get an options dialog that starts conversion, a preview or a pro-only
 * notice. The tests also check that the hidden-files choice and the last folder carry over to a
 * new picker, and that the up row leads back to the volume list. Without storage permission, a
 * remembered volume in a fresh process sends the user to the permission screen. Every test builds
 * the same fixture folder with makeTree, and the helpers drive the ListView through rows built
 * from its adapter.
 */
package com.garvilin.x2img;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garvilin.x2img.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the file picker started from the Home FAB. */
@RunWith(RobolectricTestRunner.class)
public class PickFileTest {

    /**
     * The fixture folder under external storage. makeTree rebuilds it for each test.
     */
    private final File dir = new File(FileUtils.externalStorageDir, "pick");

    @Test
    public void volumesThenFoldersAndDocumentsByNameAndADocumentOpensItsOptions() throws Exception {
        makeTree();
        PickFileActivity picker = Robolectric.buildActivity(PickFileActivity.class).setup().get();
        ViewGroup volumes = picker.findViewById(R.id.root_dir_parent);
        ListView list = picker.findViewById(android.R.id.list);
        // The first volume row is internal storage and the last is the filesystem root "/".
        assertEquals("Internal storage", text(volumes.getChildAt(0), R.id.name));
        assertEquals("/", text(volumes.getChildAt(volumes.getChildCount() - 1), R.id.name));

        volumes.getChildAt(0).performClick();
        idle();
        click(list, "pick");
        // The "···" up row comes first, then folders, then files, each group in case-insensitive
        // name order. Plain ASCII order would put "Zeta" before "alpha". Hidden entries and
        // notes.txt are not listed.
        assertEquals(Arrays.asList("···", "alpha", "Zeta", "a.png", "B.pdf"), names(list));

        click(list, "B.pdf");
        // A PDF gets three options, and option 0 starts ConvertActivity with ACTION_VIEW and the
        // file's URI.
        chooseOption(3, 0);
        Intent convert = shadowOf(picker).getNextStartedActivity();
        assertEquals(ConvertActivity.class.getName(), convert.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, convert.getAction());
        assertEquals(Uri.fromFile(new File(dir, "B.pdf")), convert.getData());

        click(list, "B.pdf");
        // Option 1 for a PDF opens a dialog titled "Pro only" instead of starting anything.
        chooseOption(3, 1);
        assertEquals("Pro only", text(TestSupport.latestDialog().getWindow().getDecorView(), R.id.alertTitle));

        click(list, "a.png");
        // An image gets two options, and option 1 opens PreviewActivity with the path as a string
        // extra.
        chooseOption(2, 1);
        Intent preview = shadowOf(picker).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(new File(dir, "a.png").getPath(), preview.getStringExtra("intent_extra_file_path"));
    }

    @Test
    public void hiddenFilesAndTheLastFolderAreRememberedAndUpLeadsBackToTheVolumes() throws Exception {
        makeTree();
        ActivityController<PickFileActivity> first = Robolectric.buildActivity(PickFileActivity.class).setup();
        ((ViewGroup) first.get().findViewById(R.id.root_dir_parent)).getChildAt(0).performClick();
        idle();
        click(first.get().findViewById(android.R.id.list), "pick");
        // This menu item, not checked, switches hidden entries on.
        first.get().onOptionsItemSelected(new RoboMenuItem(R.id.show_hide_file));
        idle();
        // Stopping the first picker lets it keep the folder and the hidden-files choice for the
        // next one.
        first.pause().stop();

        // A second picker opens straight into the remembered folder with the list shown.
        PickFileActivity picker = Robolectric.buildActivity(PickFileActivity.class).setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(dir.getPath(), text(picker.getWindow().getDecorView(), R.id.foloderTv));
        // With hidden entries shown, ".secret" and ".hidden.pdf" sort first in their groups,
        // because '.' comes before letters.
        assertEquals(Arrays.asList("···", ".secret", "alpha", "Zeta", ".hidden.pdf", "a.png", "B.pdf"), names(list));
        RoboMenuItem shown = new RoboMenuItem(R.id.show_hide_file);
        // A checked item means hidden entries are currently shown, so selecting it hides them
        // again.
        shown.setChecked(true);
        picker.onOptionsItemSelected(shown);
        idle();
        assertEquals(Arrays.asList("···", "alpha", "Zeta", "a.png", "B.pdf"), names(list));

        // From the fixture folder, the up row moves to its parent, the external storage root.
        clickRow(list, 0);
        assertEquals(FileUtils.externalStorageDir, text(picker.getWindow().getDecorView(), R.id.foloderTv));
        // At a volume root, the up row hides the list and shows the volume list again.
        clickRow(list, 0);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.root_dir_parent).getVisibility());
    }

    @Test
    public void withoutPermissionAStoredVolumeInANewProcessGoesToThePermissionScreen() throws Exception {
        makeTree();
        // A remembered volume is stored so the picker tries to reopen it at create.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sp_last_root_dir", FileUtils.externalStorageDir).commit();
        // A new process: the picker's static folder is not set yet.
        Field currentDir = PickFileActivity.class.getDeclaredField("currentDir");
        currentDir.setAccessible(true);
        // currentDir is a static field, so setting it to null through reflection makes it look
        // like a freshly started process.
        currentDir.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only create() is run, because the picker is expected to finish during onCreate.
        PickFileActivity picker = Robolectric.buildActivity(PickFileActivity.class).create().get();

        assertTrue(picker.isFinishing());
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), next.getComponent().getClassName());
    }

    private void makeTree() throws Exception {
        // This also grants the storage permission, which the listing tests rely on.
        TestSupport.cleanAppDir();
        TestSupport.delete(dir);
        new File(dir, "Zeta").mkdirs();
        new File(dir, "alpha").mkdirs();
        new File(dir, ".secret").mkdirs();
        TestSupport.pdf(new File(dir, "B.pdf"), null, Color.RED);
        TestSupport.pdf(new File(dir, ".hidden.pdf"), null, Color.RED);
        TestSupport.image(dir, "a.png", Color.GREEN);
        // An empty .txt file checks that files of other types are left out of the list.
        new File(dir, "notes.txt").createNewFile();
    }

    private static void chooseOption(int count, int index) {
        AlertDialog options = (AlertDialog) TestSupport.latestDialog();
        // The number of options shows which file type the dialog was built for.
        assertEquals(count, options.getListView().getCount());
        options.getListView().performItemClick(null, index, 0);
        idle();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with a null convertView, so its name
            // matches the current data.
            names.add(text(list.getAdapter().getView(i, null, list), R.id.name));
        }
        return names;
    }

    private static void click(ListView list, String name) {
        int row = names(list).indexOf(name);
        // If the name is missing, the assertion fails with that name as its message instead of
        // clicking row -1.
        assertTrue(name, row >= 0);
        clickRow(list, row);
    }

    private static void clickRow(ListView list, int row) {
        // The built row view is passed along, because item click handlers may read from it.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
