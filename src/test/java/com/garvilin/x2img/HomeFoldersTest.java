/*
 * Builds image folders under FileUtils.appDir, starts MainActivity and drives its folder grid
 * through the adapter, the toolbar menu and the contextual bar in cab_stub. Titles may not be
 * ready when setup returns, so every check of the listed folders polls with waitFor. home() first
 * stores sort mode 1, so the titles come back in name order. Delete, rename and merge are answered
 * by clicking buttons of the latest dialog. Refusals are read back as toasts while the dialog
 * stays open. The helpers at the end read titles from the adapter and find a dialog's EditText by
 * walking its view tree.
 */
package com.garvilin.x2img;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvilin.x2img.adapter.PreviewMainAdapter;
import com.garvilin.x2img.model.ImageFolder;
import com.garvilin.x2img.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.garvilin.x2img.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-8: the home grid of generated folders, its sorting, opening, selection, delete, rename and merge. */
@RunWith(RobolectricTestRunner.class)
public class HomeFoldersTest {

    @Test
    public void homeShowsOneCellPerImageFolder() throws Exception {
        cleanAppDir();
        // trip holds two images; cats holds one image plus a text file, which must not be counted.
        folder("trip", "1.jpg", "2.png");
        assertTrue(new File(folder("cats", "a.jpg"), "notes.txt").createNewFile());
        // home() returns only once exactly cats and trip are listed, in name order.
        MainActivity home = home("cats", "trip");

        RecyclerView list = home.findViewById(R.id.list);
        // RecyclerView creates child views only after measure and layout, so the list is given a
        // 1080x1920 frame before its cells are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View cats = list.getChildAt(0), trip = list.getChildAt(1);
        assertEquals("cats", text(cats, R.id.imageFolderName));
        // The count covers images only: cats reads 1 although it also holds notes.txt.
        assertEquals("1", text(cats, R.id.imageFolderNum));
        assertEquals("trip", text(trip, R.id.imageFolderName));
        assertEquals("2", text(trip, R.id.imageFolderNum));
        ImageView cover = trip.findViewById(R.id.imageFolderItemIv);
        // The cover thumbnail is set some time after layout, so it is polled until a bitmap is
        // present.
        assertTrue(waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap() != null));
        assertEquals(View.GONE, home.findViewById(R.id.empty_view).getVisibility());
        // The drawer header labels this build Free.
        assertEquals("Free", text(home.findViewById(R.id.navigation_view), R.id.tv_app_pro));
    }

    @Test
    public void scanSkipsFoldersWithoutImagesAndDeletesEmptyOnes() throws Exception {
        // docs holds only a non-image file and empty holds nothing; neither may appear in the
        // grid.
        File docs = new File(cleanAppDir(), "docs");
        docs.mkdirs();
        assertTrue(new File(docs, "notes.txt").createNewFile());
        File empty = new File(FileUtils.appDir, "empty");
        empty.mkdirs();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(waitFor(() -> home.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, home.findViewById(R.id.list).getVisibility());
        // docs stays on disk although it is not listed, while the empty folder is deleted by the
        // scan.
        assertTrue(docs.isDirectory());
        assertFalse(empty.exists());
    }

    @Test
    public void sortChoiceIsKeptAndChecked() throws Exception {
        cleanAppDir();
        folder("b", "1.jpg");
        folder("f10", "1.jpg");
        folder("f2", "1.jpg");
        MainActivity home = home("b", "f2", "f10");

        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        // Z-A sorts f10 before f2 (natural order reversed), checks the menu item and stores sort
        // mode 2.
        menu.performIdentifierAction(R.id.name_z_a, 0);
        assertTrue(waitFor(() -> titles(home).equals(Arrays.asList("f10", "f2", "b"))));
        assertTrue(menu.findItem(R.id.name_z_a).isChecked());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(home).getInt("sp_folder_sort_mode", 0));

        // start() is used instead of home(), so the stored mode 2 is not overwritten; the new
        // activity must list in Z-A order and check that item again.
        MainActivity again = start("f10", "f2", "b");
        assertTrue(((Toolbar) again.findViewById(R.id.toolbar)).getMenu().findItem(R.id.name_z_a).isChecked());
    }

    /** Name order is natural (f2 before f10); the time modes follow lastModified, newest first for mode 3. */
    @Test
    public void sortModesUseNaturalNamesAndModifiedTime() throws Exception {
        cleanAppDir();
        // t is a fixed base time; the three folders get offsets of 20, 10 and 0 seconds.
        long t = 1_600_000_000_000L;
        // The time is set after folder() has written the image, because adding a file to a folder
        // changes the folder's modified time.
        folder("f2", "1.jpg").setLastModified(t + 20_000);
        folder("b", "1.jpg").setLastModified(t + 10_000);
        folder("f10", "1.jpg").setLastModified(t);
        MainActivity home = start("f2", "b", "f10");

        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.name_a_z, 0);
        // Name order ignores modified time: b, then f2 before f10 by natural order.
        assertTrue(waitFor(() -> titles(home).equals(Arrays.asList("b", "f2", "f10"))));
        // modify_time_desc lists f10 (t), b (t+10s), f2 (t+20s), that is ascending times.
        menu.performIdentifierAction(R.id.modify_time_desc, 0);
        assertTrue(waitFor(() -> titles(home).equals(Arrays.asList("f10", "b", "f2"))));
        // modify_time_asc lists newest first: f2, b, f10.
        menu.performIdentifierAction(R.id.modify_time_asc, 0);
        assertTrue(waitFor(() -> titles(home).equals(Arrays.asList("f2", "b", "f10"))));
    }

    @Test
    public void foldersSharingAModifiedTimeAreAllListed() throws Exception {
        cleanAppDir();
        for (int i = 0; i < 100; i++) {
            // i % 3 gives only three distinct times across 100 folders, so many folders share a
            // time; all 100 must still be listed.
            folder("s" + i, "1.jpg").setLastModified(1_600_000_000_000L + i % 3 * 1000);
        }
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitFor(() -> adapter(home).getItemCount() == 100));
    }

    @Test
    public void tapOpensFolderAfterInterstitial() throws Exception {
        cleanAppDir();
        File trip = folder("trip", "1.jpg");
        MainActivity home = home("trip");

        // The started intent must target ImageGridActivity and carry the folder's path under
        // ex_image_foder_path.
        home.onItemClick(0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ImageGridActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(trip.getPath(), next.getStringExtra("ex_image_foder_path"));
    }

    @Test
    public void longPressStartsSelectionAndTapsToggle() throws Exception {
        cleanAppDir();
        folder("a", "1.jpg");
        folder("b", "1.jpg");
        folder("c", "1.jpg");
        MainActivity home = home("a", "b", "c");
        PreviewMainAdapter adapter = adapter(home);

        // A long press on cell 1 enters selection mode with that cell selected and shows the count
        // as the contextual bar's title.
        home.onItemLongClick(1);
        Toolbar bar = home.findViewById(R.id.cab_stub);
        assertTrue(adapter.isIndexSelected(1));
        assertEquals("1 selected", bar.getTitle().toString());
        assertTrue(bar.getMenu().findItem(R.id.action_rename).isVisible());
        // Rename is offered only while one folder is selected; with two, merge shows and rename
        // hides.
        home.onItemClick(2);
        assertEquals("2 selected", bar.getTitle().toString());
        assertTrue(bar.getMenu().findItem(R.id.action_merge).isVisible());
        assertFalse(bar.getMenu().findItem(R.id.action_rename).isVisible());
        // Tapping a selected cell during selection deselects it instead of opening it.
        home.onItemClick(2);
        assertEquals("1 selected", bar.getTitle().toString());

        bar.getMenu().performIdentifierAction(R.id.action_folder_select_all, 0);
        assertEquals("3 selected", bar.getTitle().toString());
        // Select none empties the selection and also hides the bar.
        bar.getMenu().performIdentifierAction(R.id.action_folder_select_none, 0);
        assertEquals(0, adapter.getSelectedCount());
        assertEquals(View.GONE, bar.getVisibility());

        home.onItemLongClick(0);
        // Back while selecting clears the selection instead of leaving the activity.
        home.onBackPressed();
        assertEquals(0, adapter.getSelectedCount());
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(home.isFinishing());
    }

    @Test
    public void deleteRemovesSelectedFolders() throws Exception {
        cleanAppDir();
        File a = folder("a", "1.jpg"), b = folder("b", "1.jpg"), c = folder("c", "1.jpg");
        MainActivity home = home("a", "b", "c");
        home.onItemLongClick(0);
        // Selects a and c, leaving b unselected.
        home.onItemClick(2);
        cab(home, R.id.action_folder_delete);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Deleting removes both folders from disk and from the list; b and its image are
        // untouched.
        assertTrue(waitFor(() -> titles(home).equals(Arrays.asList("b"))));
        assertFalse(a.exists());
        assertFalse(c.exists());
        assertTrue(new File(b, "1.jpg").exists());
    }

    @Test
    public void renameRefusesEmptyAndSameName() throws Exception {
        cleanAppDir();
        File trip = folder("trip", "1.jpg");
        MainActivity home = home("trip");
        home.onItemLongClick(0);
        cab(home, R.id.action_rename);
        // The rename dialog opens with the current name in its field.
        AlertDialog dialog = shownDialog();
        EditText name = editText(dialog.getWindow().getDecorView());
        assertEquals("trip", name.getText().toString());

        // A name of spaces only counts as empty.
        name.setText("  ");
        assertRefused(dialog, "The name is empty", trip);
        // Keeping the current name is refused as well.
        name.setText("trip");
        assertRefused(dialog, "Cannot use this name", trip);

        // A valid name renames the folder on disk with its images inside and closes the dialog.
        name.setText("holiday");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> titles(home).equals(Arrays.asList("holiday"))));
        assertTrue(new File(FileUtils.appDir, "holiday/1.jpg").exists());
        assertFalse(trip.exists());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void mergeCopiesImagesKeepingOrDeletingOldFolders() throws Exception {
        cleanAppDir();
        File a = folder("a", "1.jpg", "2.png"), b = folder("b", "1.jpg");
        MainActivity home = home("a", "b");
        // Option 0 keeps the source folders, as the checks after this merge show.
        EditText name = startMerge(home, 0);
        name.setText("");
        assertRefused((AlertDialog) latestDialog(), "The name is empty", a);
        name.setText("keep");
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> titles(home).equals(Arrays.asList("a", "b", "keep"))));
        // Both sources hold a 1.jpg, so the second copy gets the numbered name "1 1.jpg",
        // following FileUtils.copyFile's rule.
        assertEquals(new HashSet<>(Arrays.asList("1.jpg", "1 1.jpg", "2.png")),
                new HashSet<>(Arrays.asList(new File(FileUtils.appDir, "keep").list())));
        assertTrue(new File(a, "2.png").exists() && new File(b, "1.jpg").exists());

        // The first two cells are still a and b. Option 1 merges them again, and then both source
        // folders are gone.
        startMerge(home, 1).setText("moved");
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> titles(home).equals(Arrays.asList("keep", "moved"))));
        // moved holds all three images: 1.jpg, 2.png and the numbered copy of the second 1.jpg.
        assertEquals(3, new File(FileUtils.appDir, "moved").list().length);
        assertFalse(a.exists() || b.exists());
    }

    /** Selects the first two folders, chooses merge and the given option; returns the name field. */
    private static EditText startMerge(MainActivity home, int option) {
        home.onItemLongClick(0);
        home.onItemClick(1);
        cab(home, R.id.action_merge);
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, option, option);
        return editText(shownDialog().getWindow().getDecorView());
    }

    /** The latest dialog once its show listener has run. */
    private static AlertDialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) latestDialog();
    }

    private static void assertRefused(AlertDialog dialog, String toast, File kept) {
        // A refused name must not dismiss the dialog, so the user can correct it in place.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(kept.isDirectory());
    }

    /** Home sorted by name, once it lists exactly these folders. */
    private static MainActivity home(String... titles) throws Exception {
        // Mode 1 makes the title lists asserted by callers come back in ascending name order;
        // commit writes before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("sp_folder_sort_mode", 1).commit();
        return start(titles);
    }

    private static MainActivity start(String... titles) throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // waitFor polls until the adapter lists exactly these titles, in this order.
        assertTrue(waitFor(() -> titles(home).equals(Arrays.asList(titles))));
        return home;
    }

    private static PreviewMainAdapter adapter(MainActivity home) {
        return (PreviewMainAdapter) ((RecyclerView) home.findViewById(R.id.list)).getAdapter();
    }

    private static List<String> titles(MainActivity home) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter(home).getItemCount(); i++) {
            // The cast relies on every item of the home grid's adapter being an ImageFolder.
            titles.add(((ImageFolder) adapter(home).getItem(i)).title);
        }
        return titles;
    }

    private static void cab(MainActivity home, int itemId) {
        ((Toolbar) home.findViewById(R.id.cab_stub)).getMenu().performIdentifierAction(itemId, 0);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Depth-first search that returns the first EditText found. Views that are not ViewGroups
        // end their branch, and null means none was found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
