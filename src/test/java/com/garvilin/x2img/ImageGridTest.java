/*
 * Opens ImageGridActivity on one folder through the same intent extra the home screen sends. It
 * then walks the screen through sorting, opening the pager, selection, sharing and deletion in one
 * test, so each step works on the state the one before left. File names are read straight from the
 * adapter. Menu actions go through the options menu or the contextual bar in cab_stub. The last
 * delete leaves no images, and the activity is then expected to finish with the folder gone.
 */
package com.garvilin.x2img;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.garvilin.x2img.adapter.ImageGridAdapter;
import com.garvilin.x2img.utils.AppUtils;
import com.garvilin.x2img.utils.BitmapCacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the images of one folder, opened as MainActivity and ConvertActivity open it. */
@RunWith(RobolectricTestRunner.class)
public class ImageGridTest {

    @Test
    public void gridSortsSelectsSharesOpensAndDeletes() throws Exception {
        TestSupport.cleanAppDir();
        // Names are created out of order and with mixed extensions; the text file beside them must
        // not be listed.
        File dir = TestSupport.folder("doc", "[10]p.jpg", "[2]p.png", "[1]p.jpg");
        assertTrue(new File(dir, "notes.txt").createNewFile());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ImageGridActivity.class)
                .putExtra("ex_image_foder_path", dir.getPath());
        ImageGridActivity activity = Robolectric.buildActivity(ImageGridActivity.class, open).setup().get();
        ImageGridAdapter adapter = (ImageGridAdapter) activity.recyclerView.getAdapter();
        // Natural order puts [1] before [2] before [10], and notes.txt is absent.
        assertEquals(Arrays.asList("[1]p.jpg", "[2]p.png", "[10]p.jpg"), names(adapter));
        View cell = activity.recyclerView.getLayoutManager().findViewByPosition(0);
        // The first cell's thumbnail is set some time after setup, so it is polled.
        assertTrue(TestSupport.waitFor(() -> ((ImageView) cell.findViewById(R.id.imageGridItem)).getDrawable() != null));

        shadowOf(activity).clickMenuItem(R.id.name_z_a);
        assertEquals(Arrays.asList("[10]p.jpg", "[2]p.png", "[1]p.jpg"), names(adapter));
        // Z-A is stored as image sort mode 2, the same number the home grid stores for Z-A.
        assertEquals(2, AppUtils.getImageSortMode(activity));
        shadowOf(activity).clickMenuItem(R.id.name_a_z);
        assertEquals("[1]p.jpg", names(adapter).get(0));

        // With nothing selected, tapping index 1 opens the pager on this folder at that position.
        activity.onItemClick(1);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagePageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(dir.getPath(), page.getStringExtra("ex_image_pager_path"));
        assertEquals(1, page.getIntExtra("ex_image_pager_pos", -1));

        // After A-Z the order is [1], [2], [10]; selecting cells 0 and 2 picks [1]p.jpg and
        // [10]p.jpg.
        activity.onItemLongClick(0);
        activity.onItemClick(2);
        assertEquals(2, adapter.getSelectedCount());
        Intent multiple = share(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, multiple.getAction());
        // The expected stream puts [10]p.jpg before [1]p.jpg, not the order the cells were tapped.
        assertEquals(Arrays.asList(uri(dir, "[10]p.jpg"), uri(dir, "[1]p.jpg")),
                multiple.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // Tapping [1]p.jpg again deselects it; one remaining image is shared with ACTION_SEND and
        // a single stream.
        activity.onItemClick(0);
        Intent single = share(activity);
        assertEquals(Intent.ACTION_SEND, single.getAction());
        assertEquals(uri(dir, "[10]p.jpg"), single.getParcelableExtra(Intent.EXTRA_STREAM));

        // Robolectric 4.18.1's ShadowLinux.open opens every path read-write, so a thumbnail load
        // racing the delete would recreate the deleted file (empty): stop the thumbnail loader.
        BitmapCacheManager.release(activity);

        // Deleting one selected image leaves two, clears the selection and keeps the activity
        // open.
        cab(activity, R.id.action_images_delete);
        ((AlertDialog) TestSupport.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(() -> adapter.getItemCount() == 2));
        assertFalse(new File(dir, "[10]p.jpg").exists());
        assertEquals(0, adapter.getSelectedCount());
        assertFalse(activity.isFinishing());

        activity.onItemLongClick(0);
        // Select all covers the two remaining images.
        cab(activity, R.id.action_images_select_all);
        assertEquals(2, adapter.getSelectedCount());
        cab(activity, R.id.action_images_delete);
        ((AlertDialog) TestSupport.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With no images left the activity finishes and the folder itself is removed.
        assertTrue(TestSupport.waitFor(activity::isFinishing));
        assertFalse(dir.exists());
    }

    private static List<String> names(ImageGridAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Adapter items are full paths; only the file name is compared.
            names.add(new File((String) adapter.getItem(i)).getName());
        }
        return names;
    }

    private static Uri uri(File dir, String name) {
        return Uri.fromFile(new File(dir, name));
    }

    /** Clicks an item of the contextual bar's menu, as a tap on it does. */
    private static void cab(ImageGridActivity activity, int id) {
        Toolbar bar = activity.findViewById(R.id.cab_stub);
        // The assert fails if the bar's menu does not perform an item with this id.
        assertTrue(bar.getMenu().performIdentifierAction(id, 0));
    }

    private static Intent share(ImageGridActivity activity) {
        cab(activity, R.id.action_images_share);
        // Sharing goes through a chooser; the actual send intent is inside its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
