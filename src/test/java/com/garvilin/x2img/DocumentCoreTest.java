/*
 * Drives X2ImgCore directly over files built in the app cache: a password-protected PDF made by
 * TestSupport.pdf, and a CBZ zip written here. Each test builds a core from a file path. It then
 * either checks page counts before and after password authentication, or draws each page into a
 * small bitmap and samples its centre pixel. The context and cache fields are created for each
 * test instance and used by both tests.
 */
package com.garvilin.x2img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.garvilin.core.X2ImgCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules of the document core X2ImgCore that the convert, preview and select-pages screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class DocumentCoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final File cache = context.getCacheDir();

    @Test
    public void protectedPdfOpensOnlyWithItsPassword() throws Exception {
        // The PDF is locked with "pw" and given two colours; the count of 2 expected after
        // unlocking matches one page per colour.
        File pdf = TestSupport.pdf(new File(cache, "secret.pdf"), "pw", Color.RED, Color.BLUE);
        X2ImgCore core = new X2ImgCore(context, pdf.getPath());

        assertTrue(core.needsPassword());
        // While locked the core reports zero pages, so a count taken before authentication is not
        // the document's length.
        assertEquals(0, core.countPages());
        // A wrong password returns false and leaves the document locked, so the same core can be
        // retried with another password.
        assertFalse(core.authenticatePassword("wrong"));
        assertTrue(core.needsPassword());
        assertTrue(core.authenticatePassword("pw"));
        assertFalse(core.needsPassword());
        assertEquals(2, core.countPages());
    }

    @Test
    public void cbzPagesAreItsImagesInNameOrder() throws Exception {
        File images = new File(cache, "cbz");
        File cbz = new File(cache, "comic.cbz");
        // Entries are written in c, a, b order, so the page order asserted below can only come
        // from sorting by name, not from zip order.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(cbz))) {
            put(zip, TestSupport.image(images, "c.png", Color.BLUE));
            put(zip, TestSupport.image(images, "a.png", Color.RED));
            put(zip, TestSupport.image(images, "b.jpg", Color.GREEN));
            // A non-image entry must be skipped; it is why the count is 3 and not 4.
            zip.putNextEntry(new ZipEntry("notes.txt"));
            zip.write("not a page".getBytes());
        }
        X2ImgCore core = new X2ImgCore(context, cbz.getPath());

        assertEquals(3, core.countPages());
        // Expected colours in name order: a.png red, b.jpg green, c.png blue.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int page = 0; page < 3; page++) {
            Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
            core.drawPage(bitmap, page, 20, 20, 0, 0, 20, 20);
            // Sampling the centre pixel checks that each page index maps to the name-sorted image
            // entry.
            ConvertTest.assertColor(colors[page], bitmap.getPixel(10, 10));
        }
    }

    /**
     * Stores the file under its bare name, so entry names are exactly c.png, a.png and b.jpg.
     */
    private static void put(ZipOutputStream zip, File image) throws Exception {
        zip.putNextEntry(new ZipEntry(image.getName()));
        zip.write(Files.readAllBytes(image.toPath()));
    }
}
