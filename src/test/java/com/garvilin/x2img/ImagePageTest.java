/*
 * Robolectric tests that drive the image pager against real 20x20 images in the app folder. The
 * first test opens the pager at one position, as the grid would. It then checks the page counter,
 * full screen and sharing, renames the page (including names that must be refused) and deletes it.
 * The second test deletes the folder while the screen is stopped and expects an empty pager when
 * it comes back. Before any step touches files, both tests wait with pagesRead until every built
 * page has decoded its image.
 */
package com.garvilin.x2img;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: one image at a time, opened as the image grid opens it (folder and tapped position). */
@RunWith(RobolectricTestRunner.class)
public class ImagePageTest {

    @Test
    public void pagerShowsFullScreenSharesRenamesAndDeletes() throws Exception {
        TestSupport.cleanAppDir();
        // The numbers in brackets set the order. Plain string order would put "[10]" before "[1]",
        // because '0' sorts below ']'. The later asserts show position 1 as "[2]p.jpg", so the
        // order is [1], [2], [10].
        File dir = TestSupport.folder("doc", "[10]p.png", "[2]p.jpg", "[1]p.jpg");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ImagePageActivity.class)
                .putExtra("ex_image_pager_path", dir.getPath())
                .putExtra("ex_image_pager_pos", 1);
        ImagePageActivity activity = Robolectric.buildActivity(ImagePageActivity.class, open).setup().get();
        TextView pageNum = activity.findViewById(R.id.pageNum);
        // The counter is one-based, so position 1 of 3 files reads "2/3".
        assertEquals("2/3", pageNum.getText().toString());
        assertEquals(1, activity.pager.getCurrentItem());
        // This waits until no page loader is still reading files, so the rename and delete below
        // do not race it.
        assertTrue(TestSupport.waitFor(() -> pagesRead(activity)));

        activity.findViewById(R.id.fb_full_screen).performClick();
        assertTrue(fullScreen(activity));
        // While in full screen, the first back press only leaves full screen; the activity must
        // not finish.
        activity.onBackPressed();
        assertFalse(fullScreen(activity));
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.action_page_share);
        // The share goes through a chooser, so the real ACTION_SEND intent sits inside the
        // chooser's EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(new File(dir, "[2]p.jpg")), share.getParcelableExtra(Intent.EXTRA_STREAM));

        shadowOf(activity).clickMenuItem(R.id.action_rename);
        // The main looper has to run before the rename dialog exists and can be fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rename = (AlertDialog) TestSupport.latestDialog();
        EditText name = findEditText(rename.getWindow().getDecorView());
        // The field is prefilled with the current name without its extension.
        assertEquals("[2]p", name.getText().toString());
        // A name of only a space is treated as empty and gets the empty-name toast.
        assertEquals(activity.getString(R.string.rename_name_empty), rename(rename, name, " "));
        // A name that differs from the current one only by letter case is refused with the rename
        // error.
        assertEquals(activity.getString(R.string.rename_error), rename(rename, name, "[2]P"));
        // A name that clashes with a sibling ("[1]p.jpg") is also refused, and the dialog stays
        // open after each refusal.
        assertEquals(activity.getString(R.string.rename_error), rename(rename, name, "[1]p"));
        assertTrue(rename.isShowing());
        // The extension is kept, so "cover" becomes "cover.jpg".
        rename(rename, name, "cover");
        assertFalse(rename.isShowing());
        assertTrue(new File(dir, "cover.jpg").isFile());
        assertFalse(new File(dir, "[2]p.jpg").exists());
        assertTrue(new File(dir, "[1]p.jpg").isFile());
        assertEquals("2/3", pageNum.getText().toString());
        // This waits again until each built page has its image, so the delete below does not race
        // a page still being read.
        assertTrue(TestSupport.waitFor(() -> pagesRead(activity)));

        shadowOf(activity).clickMenuItem(R.id.action_page_delete);
        ((AlertDialog) TestSupport.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete finishes on a worker that posts back, so the main looper is run a few times
        // before checking.
        TestSupport.settle();
        assertFalse(new File(dir, "cover.jpg").exists());
        // Two files remain and the pager stays on its second item, so the counter reads "2/2".
        assertEquals("2/2", pageNum.getText().toString());
        assertEquals(2, activity.pager.getAdapter().getCount());
    }

    @Test
    public void aFolderRemovedWhileTheScreenIsStoppedLeavesItEmpty() throws Exception {
        TestSupport.cleanAppDir();
        File dir = TestSupport.folder("gone", "[1]p.jpg");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ImagePageActivity.class)
                .putExtra("ex_image_pager_path", dir.getPath());
        ActivityController<ImagePageActivity> controller = Robolectric.buildActivity(ImagePageActivity.class, open).setup();
        assertTrue(TestSupport.waitFor(() -> pagesRead(controller.get())));
        // The screen is stopped only after its pages have loaded, so the folder is removed while
        // nothing is reading it.
        controller.pause().stop();

        TestSupport.delete(dir);
        // The test expects the screen to read the folder again when it restarts and to find it
        // gone.
        controller.restart().resume();

        assertEquals(0, controller.get().pager.getAdapter().getCount());
        // With no pages, the counter shows an empty string rather than something like "0/0".
        assertEquals("", ((TextView) controller.get().findViewById(R.id.pageNum)).getText().toString());
    }

    /** Types the name and taps OK; returns the toast shown, if any. */
    private static String rename(AlertDialog dialog, EditText name, String text) {
        // Clearing earlier toasts means only a toast raised by this tap is returned.
        ShadowToast.reset();
        name.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** True once every built page has opened its 20x20 image, so no page loader still reads files. */
    private static boolean pagesRead(ImagePageActivity activity) {
        // The loop looks at built child views only, not at every adapter item.
        for (int i = 0; i < activity.pager.getChildCount(); i++) {
            SubsamplingScaleImageView image = activity.pager.getChildAt(i).findViewById(R.id.imageView);
            // A source width other than 20 means this page has not yet decoded its TestSupport
            // image.
            if (image.getSWidth() != 20) {
                return false;
            }
        }
        // With no children built yet the result is false, so an empty pager never counts as
        // loaded.
        return activity.pager.getChildCount() > 0;
    }

    private static boolean fullScreen(ImagePageActivity activity) {
        // Full screen is read from the FLAG_FULLSCREEN bit of the window's attributes.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * This does a depth-first search of the dialog's view tree and returns the first EditText, or
     * null if there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
