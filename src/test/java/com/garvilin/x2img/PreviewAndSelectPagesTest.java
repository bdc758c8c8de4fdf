/*
 * Tests for PreviewActivity and SelectPagesActivity, each started with a PDF path built by
 * TestSupport.pdf in the cache folder. The preview test unlocks a password-protected three-page
 * PDF. It then checks the page label, jumps to pages (including out-of-range numbers) and toggles
 * full screen. The selection test checks the thumbnails and a page preview, then selects pages by
 * a long-press drag and by taps. It hands them to ConvertActivity and runs that too, checking that
 * only the chosen pages are saved. cell() lays out the grid before each lookup, because view
 * holders only exist after layout.
 */
package com.garvilin.x2img;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvilin.x2img.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 and 14: PreviewActivity and SelectPagesActivity, started with the document's path. */
@RunWith(RobolectricTestRunner.class)
public class PreviewAndSelectPagesTest {

    /**
     * Fixture PDFs are written to the app's cache folder, outside the app folder that the
     * conversion writes to.
     */
    private final File cache = RuntimeEnvironment.getApplication().getCacheDir();

    @Test
    public void previewAsksThePasswordThenJumpsToPagesAndGoesFullScreen() throws Exception {
        // The PDF has three pages in red, green and blue, locked with the password "pw".
        File pdf = TestSupport.pdf(new File(cache, "secret.pdf"), "pw", Color.RED, Color.GREEN, Color.BLUE);
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class,
                new Intent().putExtra("intent_extra_file_path", pdf.getPath())).setup().get();
        TextView label = preview.findViewById(R.id.pageNum);
        // The label stays empty until the password lets the document open.
        assertEquals("", label.getText().toString());

        AlertDialog password = (AlertDialog) TestSupport.latestDialog();
        ConvertTest.input(password).setText("pw");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Once unlocked, the preview shows the first of the three pages.
        assertEquals("1/3", label.getText().toString());

        jump(preview, "2");
        assertEquals("2/3", label.getText().toString());
        // Page 0 is out of range and is ignored, so the label stays at "2/3".
        jump(preview, "0");
        assertEquals("2/3", label.getText().toString());
        // Page 9 is past the end and lands on the last page, "3/3".
        jump(preview, "9");
        assertEquals("3/3", label.getText().toString());

        preview.findViewById(R.id.fb_full_screen).performClick();
        assertTrue(fullScreen(preview));
        // Full screen sets the window flag and also hides the action bar.
        assertFalse(preview.getSupportActionBar().isShowing());
        // Back first restores the normal view and does not finish the activity.
        preview.onBackPressed();
        assertFalse(fullScreen(preview));
        assertTrue(preview.getSupportActionBar().isShowing());
        assertFalse(preview.isFinishing());
    }

    @Test
    public void dragSelectedPagesAreHandedToConvertWhichSavesOnlyThose() throws Exception {
        TestSupport.cleanAppDir();
        File pdf = TestSupport.pdf(new File(cache, "doc.pdf"), null, Color.RED, Color.GREEN, Color.BLUE);
        SelectPagesActivity select = Robolectric.buildActivity(SelectPagesActivity.class,
                new Intent().putExtra("intent_extra_file_path", pdf.getPath())).setup().get();
        RecyclerView grid = select.findViewById(R.id.list);
        // There is one grid cell per PDF page.
        assertEquals(3, grid.getAdapter().getItemCount());

        View second = cell(grid, 1);
        assertEquals("2", ((TextView) second.findViewById(R.id.imageGridNum)).getText().toString());
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) second.findViewById(R.id.imageGridItem)).getDrawable()).getBitmap();
        // The second page was filled green, so the centre of its thumbnail is green and the render
        // has finished.
        assertEquals(Color.GREEN, thumbnail.getPixel(50, 50));
        // The progress indicator is gone once the thumbnail is shown.
        assertEquals(View.GONE, second.findViewById(R.id.imageGridItemProgressIv).getVisibility());
        second.findViewById(R.id.previewButton).performClick();
        // The preview dialog's title carries the one-based page number.
        assertEquals("2 Preview", ((TextView) TestSupport.latestDialog().findViewById(R.id.alertTitle)).getText().toString());

        // Long press on page 1, drag over page 2, lift; then a tap drops page 2 and one adds page 3.
        cell(grid, 0).performLongClick();
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cell(grid, 1)));
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cell(grid, 1)));
        // The drag from page 1 over page 2 selects both.
        assertEquals("2 selected", ((Toolbar) select.findViewById(R.id.cab_stub)).getTitle().toString());
        cell(grid, 1).performClick();
        // The tap on page 2 clears it and the tap on page 3 adds it, leaving zero-based pages 0
        // and 2.
        cell(grid, 2).performClick();
        ((Toolbar) select.findViewById(R.id.cab_stub)).getMenu().performIdentifierAction(R.id.action_convert_to_img, 0);

        Intent convert = shadowOf(select).getNextStartedActivity();
        assertEquals(ConvertActivity.class.getName(), convert.getComponent().getClassName());
        assertEquals(pdf.getPath(), convert.getStringExtra("intent_extra_file_path"));
        // The indices are zero-based, while the saved file names below are one-based.
        assertArrayEquals(new int[]{0, 2}, convert.getIntArrayExtra("intent_extra_select_pages"));
        // SelectPagesActivity finishes after handing off the pages.
        assertTrue(select.isFinishing());

        File out = ConvertTest.gridFolder(Robolectric.buildActivity(ConvertActivity.class, convert).setup().get());
        // The output folder is named after the PDF without its extension, inside the app folder.
        assertEquals(new File(FileUtils.appDir, "doc"), out);
        assertEquals(Arrays.asList("[1]doc.jpg", "[3]doc.jpg"), ConvertTest.names(out));
        // Page 3 was filled blue, and 300 by 400 is the page size the PDF was built with.
        ConvertTest.assertPage(new File(out, "[3]doc.jpg"), Color.BLUE, 300, 400);
    }

    private static void jump(PreviewActivity preview, String page) {
        // The jump dialog is opened through the menu item, as a tap on it would do.
        preview.onOptionsItemSelected(new RoboMenuItem(R.id.action_jump_to_page));
        AlertDialog dialog = (AlertDialog) TestSupport.latestDialog();
        ConvertTest.input(dialog).setText(page);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static boolean fullScreen(PreviewActivity preview) {
        return (preview.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /** The cell of a page after a layout pass, as the screen shows it. */
    private static View cell(RecyclerView grid, int position) {
        // The grid is given a fixed 1080x1920 size and laid out, because it has no view holders
        // until a layout pass.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static MotionEvent touch(int action, View over) {
        // The event lands at the centre of the given cell, with time and meta state set to 0.
        return MotionEvent.obtain(0, 0, action, over.getX() + over.getWidth() / 2f, over.getY() + over.getHeight() / 2f, 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
