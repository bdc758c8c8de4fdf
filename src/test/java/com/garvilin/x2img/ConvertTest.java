/*
 * Robolectric tests of ConvertActivity from intent to image grid. Each test builds the activity
 * from a VIEW or SEND intent for a generated PDF, which may be encrypted, shared through a content
 * URI or not a PDF at all. It then waits for ImageGridActivity to start and checks the output
 * folder, the file names, and the size and centre colour of the saved images. Some tests instead
 * answer the password, exit or error dialog. settings writes the output type and scaling into the
 * default preferences before a run. Each test empties the app folder first, so folder names and
 * counts start from a known state.
 */
package com.garvilin.x2img;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garvilin.x2img.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 and 12: ConvertActivity turns a document into one image per page, then opens the grid. */
@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

    /**
     * The generated test PDFs are written into the application's cache folder.
     */
    private final File cache = RuntimeEnvironment.getApplication().getCacheDir();

    @Test
    public void viewIntentSavesEachPageWithTheSettingsThenOpensTheGrid() throws Exception {
        TestSupport.cleanAppDir();
        // With scaling "20" the pages are expected at 600x800 below, while the SEND test writes no
        // settings and expects 300x400.
        settings("jpg", "20");
        File pdf = TestSupport.pdf(new File(cache, "doc.pdf"), null, Color.RED, Color.BLUE);

        Activity convert = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf)));
        File out = gridFolder(convert);

        // The output folder takes the document's name without its extension and sits directly in
        // the app folder.
        assertEquals(new File(FileUtils.appDir, "doc"), out);
        // The progress counter is read as pages done over total, once all of them are done.
        assertEquals("2/2", ((TextView) convert.findViewById(R.id.tv_progress_count)).getText().toString());
        // Files are named "[n]" plus the document name and the chosen extension, with n counting
        // from 1.
        assertEquals(Arrays.asList("[1]doc.jpg", "[2]doc.jpg"), names(out));
        assertPage(new File(out, "[1]doc.jpg"), Color.RED, 600, 800);
        assertPage(new File(out, "[2]doc.jpg"), Color.BLUE, 600, 800);
        // The activity finishes itself once it has started the grid.
        assertTrue(convert.isFinishing());
    }

    @Test
    public void eachConversionOfADocumentGetsANewFolder() throws Exception {
        TestSupport.cleanAppDir();
        settings("png", "10");
        File pdf = TestSupport.pdf(new File(cache, "doc.pdf"), null, Color.GREEN);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf));

        // The app folder is cleaned only once at the start, so each later run of the same document
        // finds the earlier folders and takes the next suffix: doc, then doc_1, then doc_2.
        assertEquals("doc", gridFolder(start(view)).getName());
        assertEquals("doc_1", gridFolder(start(view)).getName());
        File third = gridFolder(start(view));

        assertEquals("doc_2", third.getName());
        assertEquals(Arrays.asList("[1]doc.png"), names(third));
    }

    @Test
    public void wrongPasswordAsksAgainAndTheRightOneConverts() throws Exception {
        TestSupport.cleanAppDir();
        // A non-null password makes the generated PDF encrypted, which makes the activity ask for
        // a password.
        File pdf = TestSupport.pdf(new File(cache, "secret.pdf"), "pw", Color.RED);
        Activity convert = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf)));

        AlertDialog first = passwordDialog();
        input(first).setText("wrong");
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        AlertDialog second = passwordDialog();
        // A wrong password brings up a new dialog rather than reshowing the first one.
        assertNotSame(first, second);
        assertTrue(second.isShowing());
        input(second).setText("pw");
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // No settings are written in this test, so the .jpg name comes from the default output
        // type.
        assertEquals(Arrays.asList("[1]secret.jpg"), names(gridFolder(convert)));
    }

    @Test
    public void sendIntentWithAContentUriConvertsTheStream() throws Exception {
        TestSupport.cleanAppDir();
        File pdf = TestSupport.pdf(new File(cache, "shared.pdf"), null, Color.RED, Color.BLUE);
        // A content URI with no file behind it, the way an email attachment is shared.
        Uri uri = Uri.parse("content://com.example.mail/attachment/7");
        // The provider knows no file path ("_data" is null), so the app reads the stream itself.
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // This cursor answers the path query with a null "_data" value.
        resolver.setCursor(uri, new NoPathCursor());
        resolver.registerInputStream(uri, new FileInputStream(pdf));
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri);

        File out = gridFolder(start(send));

        // With no document name to use, the folder still sits in the app folder, and the images
        // are simply numbered 1.jpg and 2.jpg.
        assertEquals(new File(FileUtils.appDir), out.getParentFile());
        assertEquals(Arrays.asList("1.jpg", "2.jpg"), names(out));
        // With the default scaling the page comes out at half the 600x800 size that scaling "20"
        // gives.
        assertPage(new File(out, "2.jpg"), Color.BLUE, 300, 400);

        // A provider without the "_data" column returns no row, and its stream, like a pipe,
        // reports nothing available before it is read.
        Uri piped = Uri.parse("content://com.example.mail/attachment/8");
        // Reporting 0 from available() means the app has to read until the end of the stream
        // instead of sizing its read from this value.
        resolver.registerInputStream(piped, new FilterInputStream(new FileInputStream(pdf)) {
            @Override public int available() {
                return 0;
            }
        });
        Intent sendPiped = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, piped);
        assertEquals(Arrays.asList("1.jpg", "2.jpg"), names(gridFolder(start(sendPiped))));
    }

    @Test
    public void exitConfirmedDuringTheConversionStopsItWithoutOpeningTheGrid() throws Exception {
        TestSupport.cleanAppDir();
        settings("jpg", "20");
        // Thirty pages keep the conversion running long enough for Back, pressed right after
        // setup, to arrive before it ends.
        int[] pages = new int[30];
        Arrays.fill(pages, Color.RED);
        File pdf = TestSupport.pdf(new File(cache, "long.pdf"), null, pages);
        Activity convert = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf)));

        convert.onBackPressed();
        ((AlertDialog) TestSupport.latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle();

        assertTrue(convert.isFinishing());
        // No started activity is queued, so the grid never opened after the exit was confirmed.
        assertNull(shadowOf(convert).peekNextStartedActivity());
        // The folder holds fewer images than the document has pages, which shows the work stopped
        // partway.
        assertTrue(names(new File(FileUtils.appDir, "long")).size() < pages.length);
    }

    @Test
    public void missingUriOrUnreadableDocumentEndsInTheErrorDialog() throws Exception {
        TestSupport.cleanAppDir();
        File broken = new File(cache, "broken.pdf");
        java.nio.file.Files.write(broken.toPath(), "not a pdf".getBytes());

        // The first intent carries no data URI at all; the second points to a file whose bytes are
        // not a PDF.
        for (Intent intent : new Intent[]{new Intent(Intent.ACTION_VIEW),
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(broken))}) {
            Activity convert = start(intent);
            AlertDialog error = (AlertDialog) TestSupport.latestDialog();
            assertEquals("Cannot open the document",
                    ((TextView) error.findViewById(android.R.id.message)).getText().toString());
            error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper lets the finish triggered by the button click run before it
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(convert.isFinishing());
        }
        // Neither failed case leaves any folder behind in the app folder.
        assertEquals(0, new File(FileUtils.appDir).list().length);
    }

    /** A provider row whose "_data" column is null. */
    private static class NoPathCursor extends BaseCursor {
        /**
         * Returning true makes the app believe the cursor has a row, and getString then answers
         * null for every column, "_data" included.
         */
        @Override public boolean moveToFirst() {
            return true;
        }

        @Override public String getString(int column) {
            return null;
        }

        @Override public void close() {
        }
    }

    private static void settings(String type, String scaling) {
        // commit writes the values synchronously, so they are stored before the activity reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("SP_OUT_PUT_FILE_TYPE", type).putString("SP_OUTPUT_IMAGE_SCALING", scaling).commit();
    }

    private static Activity start(Intent intent) {
        return Robolectric.buildActivity(ConvertActivity.class, intent).setup().get();
    }

    /** Waits for the grid the conversion opens and returns its folder. */
    static File gridFolder(Activity convert) throws Exception {
        // waitFor's result is asserted, so a grid that never opens fails the test instead of
        // hanging it.
        assertTrue(TestSupport.waitFor(() -> shadowOf(convert).peekNextStartedActivity() != null));
        // getNextStartedActivity takes the intent off the queue, while peek only looks at it.
        Intent grid = shadowOf(convert).getNextStartedActivity();
        assertEquals(ImageGridActivity.class.getName(), grid.getComponent().getClassName());
        return new File(grid.getStringExtra("ex_image_foder_path"));
    }

    static java.util.List<String> names(File dir) {
        String[] names = dir.list();
        // This is a plain string sort, so "[10]doc.jpg" would come before "[2]doc.jpg"; the
        // expected lists here stay below ten pages.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /** The saved image has the page's size and colour. */
    static void assertPage(File image, int color, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
        // Only the centre pixel is sampled, at (width/2, height/2), e.g. (300, 400) for a 600x800
        // page.
        assertColor(color, bitmap.getPixel(width / 2, height / 2));
    }

    /** Equal colours, but for the small drift of JPEG. */
    static void assertColor(int expected, int pixel) {
        // Each channel may differ by up to 29. For example, red 0xFFFF0000 against a pixel
        // 0xFFF00A05 differs by 15, 10 and 5 and passes. The failure message is the pixel's hex
        // value.
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(expected)) < 30
                && Math.abs(Color.green(pixel) - Color.green(expected)) < 30
                && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 30);
    }

    private static AlertDialog passwordDialog() {
        AlertDialog dialog = (AlertDialog) TestSupport.latestDialog();
        // alertTitle is the title view of the support AlertDialog, which is used to tell the
        // password dialog apart from others.
        assertEquals("Enter password", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return dialog;
    }

    /** The text field of a dialog (password, page number). */
    static EditText input(Dialog dialog) {
        return find(dialog.getWindow().getDecorView());
    }

    private static EditText find(View view) {
        // The search is depth first in child order and returns the first EditText it meets, or
        // null when the tree has none.
        EditText found = view instanceof EditText ? (EditText) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }
}
