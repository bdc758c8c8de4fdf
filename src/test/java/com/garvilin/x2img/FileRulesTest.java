/*
 * Calls static helpers of AppUtils, FileUtils and StorageUtils directly, with no activity. They
 * pin down name ordering, rename and copy results, and size labels. The rename and copy tests
 * build real folders through TestSupport after cleanAppDir, and read results as returned paths,
 * where null means the operation was refused. The size test swaps the default locale and restores
 * it in a finally block, so later tests keep their locale.
 */
package com.garvilin.x2img;

import com.garvilin.x2img.utils.AppUtils;
import com.garvilin.x2img.utils.FileUtils;
import com.garvilin.x2img.utils.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The file rules the image jobs rest on: natural name order, renaming, copying, size labels. */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {

    @Test
    public void namesSortInNaturalOrder() {
        // Digit runs compare as numbers, so 2 sorts before 10 even though the character '1' is
        // smaller than '2'.
        assertTrue(AppUtils.compareFileNames("a2", "a10") < 0);
        assertTrue(AppUtils.compareFileNames("a10", "a2") > 0);
        // Numbers inside brackets compare by value too.
        assertTrue(AppUtils.compareFileNames("[2]x.jpg", "[10]x.jpg") < 0);
        // A name that is a prefix of another sorts first.
        assertTrue(AppUtils.compareFileNames("a1", "a1b") < 0);
        assertTrue(AppUtils.compareFileNames("a1b", "a1") > 0);
        // Letters compare one by one, so 'b' against 'a' decides before length matters.
        assertTrue(AppUtils.compareFileNames("b", "ab") > 0);
        // An empty name sorts after any non-empty one, the opposite of the prefix rule above.
        assertTrue(AppUtils.compareFileNames("", "a") > 0);
        assertTrue(AppUtils.compareFileNames("a", "") < 0);
        // Surrounding spaces are ignored, so names that are equal once trimmed compare as 0.
        assertEquals(0, AppUtils.compareFileNames("a1", " a1 "));
        // The 14-digit run lies beyond int range, yet it must still order by value.
        assertTrue(AppUtils.compareFileNames("img_20230101120000.jpg", "img_20230101120001.jpg") < 0);

        ArrayList<String> paths = new ArrayList<>(Arrays.asList(
                "/d/[10]P.jpg", "/d/[2]p.jpg", "/d/cover.png", "/d/[1]p.png"));
        // '[' sorts before 'c', so the numbered names come first in numeric order and cover.png
        // comes last.
        AppUtils.sortFileNames(paths);
        assertEquals(Arrays.asList("/d/[1]p.png", "/d/[2]p.jpg", "/d/[10]P.jpg", "/d/cover.png"), paths);

        // Ties on the leading number fall through to the rest of the name; the reverse-and-resort
        // below shows the result does not depend on input order.
        ArrayList<String> tied = new ArrayList<>(Arrays.asList("/d/[3]gamma.jpg", "/d/[3]alpha.jpg"));
        AppUtils.sortFileNames(tied);
        assertEquals(Arrays.asList("/d/[3]alpha.jpg", "/d/[3]gamma.jpg"), tied);
        Collections.reverse(tied);
        AppUtils.sortFileNames(tied);
        assertEquals(Arrays.asList("/d/[3]alpha.jpg", "/d/[3]gamma.jpg"), tied);
    }

    @Test
    public void renameKeepsFileExtensionAndRefusesTakenOrEmptyNames() throws Exception {
        TestSupport.cleanAppDir();
        File dir = TestSupport.folder("f", "a.jpg", "b.jpg");
        File sub = new File(dir, "sub");
        sub.mkdirs();

        // Renaming a file keeps its extension: "c" given for a.jpg becomes c.jpg, and the new path
        // is returned.
        assertEquals(new File(dir, "c.jpg").getPath(), FileUtils.renameFile(new File(dir, "a.jpg").getPath(), "c"));
        assertTrue(new File(dir, "c.jpg").isFile());
        assertFalse(new File(dir, "a.jpg").exists());

        // A directory takes the new name exactly as given, dot included.
        assertEquals(new File(dir, "new.d").getPath(), FileUtils.renameFile(sub.getPath(), "new.d"));
        assertTrue(new File(dir, "new.d").isDirectory());
        File notes = new File(dir, "new.d/notes");
        notes.createNewFile();
        // A file without an extension gets the plain new name.
        assertEquals(new File(dir, "new.d/memo").getPath(), FileUtils.renameFile(notes.getPath(), "memo"));
        assertTrue(new File(dir, "new.d/memo").isFile());

        // Each refusal returns null: b.jpg is taken, the name is empty, or it names a missing
        // subfolder. c.jpg stays in place after all three.
        assertNull(FileUtils.renameFile(new File(dir, "c.jpg").getPath(), "b"));
        assertNull(FileUtils.renameFile(new File(dir, "c.jpg").getPath(), ""));
        assertNull(FileUtils.renameFile(new File(dir, "c.jpg").getPath(), "none/c"));
        assertTrue(new File(dir, "c.jpg").isFile());
    }

    @Test
    public void copyNumbersTakenNamesAndRefusesMissingOrDirectorySources() throws Exception {
        TestSupport.cleanAppDir();
        File src = TestSupport.folder("src", "a.jpg");
        File dst = TestSupport.folder("dst", "a.jpg");
        String a = new File(src, "a.jpg").getPath();

        // A taken name in the target gets " 1", then " 2", inserted before the extension.
        assertEquals(new File(dst, "a 1.jpg").getPath(), FileUtils.copyFile(a, dst.getPath()));
        assertEquals(new File(dst, "a 2.jpg").getPath(), FileUtils.copyFile(a, dst.getPath()));
        // Equal lengths show the bytes were copied, not just an empty file created.
        assertEquals(new File(src, "a.jpg").length(), new File(dst, "a 2.jpg").length());
        // A target folder that does not exist yet still yields a copy path inside it rather than a
        // refusal.
        assertEquals(new File(dst, "new/a.jpg").getPath(), FileUtils.copyFile(a, new File(dst, "new").getPath()));

        assertNull(FileUtils.copyFile(new File(src, "none.jpg").getPath(), dst.getPath()));
        // A directory as source returns null, as does a missing file.
        assertNull(FileUtils.copyFile(src.getPath(), dst.getPath()));
    }

    @Test
    public void sizesUseBinaryUnits() {
        Locale saved = Locale.getDefault();
        // Locale.US fixes '.' as the decimal mark, so the labels do not depend on the machine's
        // locale.
        Locale.setDefault(Locale.US);
        try {
            // Below 1024 bytes the label is whole bytes with no decimals.
            assertEquals("1023B", StorageUtils.formatSize(1023));
            assertEquals("1.0KB", StorageUtils.formatSize(1024));
            assertEquals("1.5KB", StorageUtils.formatSize(1536));
            // 5*512*1024 = 2,621,440 bytes = 2.5 MB; MB labels carry one decimal, like KB.
            assertEquals("2.5MB", StorageUtils.formatSize(5L * 512 * 1024));
            // 5*256*1024*1024 bytes = 1280 MB = 1.25 GB; GB labels carry two decimals, as 3.00GB
            // shows.
            assertEquals("1.25GB", StorageUtils.formatSize(5L * 256 * 1024 * 1024));
            assertEquals("3.00GB", StorageUtils.formatSize(3L * 1024 * 1024 * 1024));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
