/*
 * Shows the image files of one folder as a grid, lets the user select several by dragging, and
 * opens, shares or deletes them. onCreate reads the folder path from the intent and builds the
 * adapter and grid in initViews. onResume then fills the grid through loadImages, which deletes
 * the folder and closes the screen when no images remain. A long press starts drag selection, and
 * selection changes reach onDragSelectionChanged, which creates or closes the MaterialCab whose
 * items drive share and delete. Taps open ImagePageActivity at the tapped index unless the bar is
 * active.
 */
package com.garvilin.x2img;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerView;
import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.afollestad.materialcab.MaterialCab;
import com.garvilin.x2img.adapter.ImageGridAdapter;
import com.garvilin.x2img.adapter.PreviewItemListener;
import com.garvilin.x2img.utils.AppUtils;
import com.garvilin.x2img.utils.BitmapCacheManager;
import com.garvilin.x2img.utils.FileUtils;
import com.garvilin.x2img.utils.SpaceItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import garvilin.com.common.ToolbarBackActivity;

public class ImageGridActivity extends ToolbarBackActivity implements DragSelectRecyclerViewAdapter.SelectionListener,
        MaterialCab.Callback, PreviewItemListener {

    /**
     * Contextual action bar shown while images are selected; it is null when no bar exists, and
     * onItemClick treats an active bar as selection mode.
     */
    private MaterialCab cab;

    private ImageGridAdapter imageAdapter;

    /**
     * Folder whose images are listed, taken from the launching intent in onCreate; every load and
     * the pager launch read it.
     */
    private String folderPath;

    DragSelectRecyclerView recyclerView;

    /**
     * Lists the folder's direct children, keeping non-directory files whose path ends in ".jpg" or
     * ".png". The match is case-sensitive, so "a.JPG" is skipped. The list is sorted and handed to
     * the adapter. Called from onResume, after deletions and after a sort change.
     */
    private void loadImages() {
        File folder = new File(folderPath);
        // listFiles returns null when the path is not a readable directory; the null check turns
        // that into an empty list, which then removes the folder and closes the screen.
        File[] files = folder.listFiles();
        ArrayList<String> imagePaths = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (file != null && !file.isDirectory() && (file.getPath().endsWith(".jpg") || file.getPath().endsWith(".png"))) {
                    imagePaths.add(file.getPath());
                }
            }
        }
        if (imagePaths.size() == 0) {
            // An empty folder is removed and the screen closed
            FileUtils.deleteFile(this, new File(folderPath));
            finish();
        } else {
            // Mode 2 is the Z-A menu choice: sort ascending, then reverse, so ["a","b","c"]
            // becomes ["c","b","a"]. Any other stored value gives ascending order.
            if (AppUtils.getImageSortMode(this) == 2) {
                AppUtils.sortFileNames(imagePaths);
                Collections.reverse(imagePaths);
            } else {
                AppUtils.sortFileNames(imagePaths);
            }

            imageAdapter.setItems(imagePaths);
        }
    }

    /**
     * Must run after setContentView because it looks up the list view; restoring the adapter state
     * here brings back the saved selection after recreation.
     */
    private void initViews(Bundle savedInstanceState) {

        imageAdapter = new ImageGridAdapter(this);
        imageAdapter.setListener(this);
        imageAdapter.restoreState(savedInstanceState);

        recyclerView = (DragSelectRecyclerView) findViewById(R.id.list);

        GridLayoutManager gridLayoutManager;
        // Column count comes from an integer resource, so it can differ per configuration.
        gridLayoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.grid_line_num_image));
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(imageAdapter);

        int space = getResources().getDimensionPixelSize(R.dimen.grid_item_space);
        recyclerView.addItemDecoration(new SpaceItemDecoration(space));

        // Rebuilds the contextual bar that onSaveInstanceState stored.
        cab = MaterialCab.restoreState(savedInstanceState, this, this);
    }


    /**
     * Builds a send intent for the selected files as file URIs with a shared text line. One
     * selection uses ACTION_SEND with a single stream; otherwise ACTION_SEND_MULTIPLE carries a
     * list. Positions are sorted descending, so selecting {1,4,2} gives [4,2,1] and the URIs are
     * listed from the last position first.
     */
    private Intent createShareIntent() {
        Intent result;

        List<Integer> selectedIndexes = new ArrayList<>();
        for (int selected : imageAdapter.getSelectedPositions()) {
            selectedIndexes.add(selected);
        }

        Collections.sort(selectedIndexes, Collections.<Integer>reverseOrder());

        if (selectedIndexes.size() == 1) {
            result = new Intent(Intent.ACTION_SEND);
            result.setType("image/*");
            result.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_from_x2img));
            result.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File((String) imageAdapter.getItem(selectedIndexes.get(0)))));
        } else {
            result = new Intent(Intent.ACTION_SEND_MULTIPLE);
            result.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_from_x2img));
            result.setType("image/*");
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i : selectedIndexes) {
                uris.add(Uri.fromFile(new File((String) imageAdapter.getItem(i))));
            }
            result.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        return result;

    }

    /**
     * Shows a non-cancelable spinner, deletes the selected files on a background thread, then
     * reloads and dismisses the spinner on the UI thread. Failures of show and dismiss are printed
     * and ignored, so the deletion still runs.
     */
    private void deleteSelectedImages() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.processing));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final List<Integer> selectedIndexes = new ArrayList<>();
        for (int selected : imageAdapter.getSelectedPositions()) {
            selectedIndexes.add(selected);
        }

        // Indexes are handled from highest to lowest. The adapter's list does not change during
        // the loop; it is only replaced by loadImages once all the files are gone.
        Collections.sort(selectedIndexes, Collections.<Integer>reverseOrder());

        new Thread(new Runnable() {

            @Override
            public void run() {
                for (int i : selectedIndexes) {
                    FileUtils.deleteFile(ImageGridActivity.this, new File((String) imageAdapter.getItem(i)));
                }

                // loadImages touches views, so it is posted back to the main thread; if every
                // image was deleted, it also deletes the folder and finishes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadImages();
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }).start();

    }

    /**
     * Passes the folder and the grid index, not the file path. ImagePageActivity re-lists the
     * folder with the same extension filter and sort mode, so the index points at the same image.
     */
    private void openImagePage(int index) {
        String path = (String) imageAdapter.getItem(index);
        if (path != null) {
            Intent intent = new Intent(this, ImagePageActivity.class);
            intent.putExtra("ex_image_pager_path", folderPath);
            intent.putExtra("ex_image_pager_pos", index);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only clears the selection; the next one leaves the screen.
        if (imageAdapter.getSelectedCount() > 0) {
            imageAdapter.clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            // The extra key is used as spelled and must match the key set by whoever starts this
            // screen.
            folderPath = getIntent().getStringExtra("ex_image_foder_path");
        }

        if (TextUtils.isEmpty(folderPath) || !FileUtils.fileExists(folderPath)) {
            finish();
        }

        String name = AppUtils.getFileName(folderPath);

        setTitle(name);
        setContentView(R.layout.activity_image_grid);

        setupToolbar();
        // The subtitle shows the folder name under "/X2IMG/".
        toolbar.setSubtitle("/X2IMG/" + name);

        initViews(savedInstanceState);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_grid, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the bitmap cache tied to this activity, the counterpart of the acquire call in
        // onResume.
        BitmapCacheManager.removeContext(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        int id = item.getItemId();

        // Read before the new mode is saved, so each case reloads only when the choice actually
        // changed.
        int sortMode = AppUtils.getImageSortMode(this);

        switch (id) {
            // Stores mode 1 (A-Z); picking the mode that is already active only rechecks the item
            // and skips the reload.
            case R.id.name_a_z:
                AppUtils.setImageSortMode(this, 1);
                item.setChecked(true);
                if (sortMode != 1) {
                    loadImages();
                }
                break;

            case R.id.name_z_a:
                AppUtils.setImageSortMode(this, 2);
                item.setChecked(true);
                if (sortMode != 2) {
                    loadImages();
                }
                break;
            // Other items, such as the toolbar back arrow, go to the base class.
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both titles are rebuilt each time the menu is prepared. The item matching the stored
        // mode is then checked, and a mode other than 1 or 2 checks neither.
        menu.findItem(R.id.name_a_z).setTitle(getString(R.string.name) + "  [A-Z]");
        menu.findItem(R.id.name_z_a).setTitle(getString(R.string.name) + "  [Z-A]");

        int sortMode = AppUtils.getImageSortMode(this);

        switch (sortMode) {
            case 1:
                menu.findItem(R.id.name_a_z).setChecked(true);
                break;

            case 2:
                menu.findItem(R.id.name_z_a).setChecked(true);
                break;
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to this screen, so deletions and renames made in the pager screen
        // appear. The cache is tied to this folder before images load.
        BitmapCacheManager.acquire(this, folderPath);
        loadImages();

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the adapter's selection and, if present, the bar, for initViews to restore.
        imageAdapter.saveState(outState);

        if (cab != null) {
            cab.saveState(outState);
        }

    }

    @Override
    public void onDragSelectionChanged(int selectedCount) {
        // Above zero it creates the bar if needed and shows the count; zero closes an active bar.
        if (selectedCount > 0) {
            if (cab == null) {
                // The bar is created once per selection session, inflated into the cab_stub view;
                // later counts only update its title.
                cab = new MaterialCab(this, R.id.cab_stub)
                        .setMenu(R.menu.menu_preview_images_action)
                        .setCloseDrawableRes(R.drawable.ic_action_navigation_close)
                        .start(this);
            }
            cab.setTitleRes(R.string.select_count, selectedCount);
        } else if (cab != null && cab.isActive()) {
            // Dropping the reference lets the next selection build a fresh bar and makes taps open
            // images again.
            cab.reset().finish();
            cab = null;
        }

    }


    /**
     * Returns true for every item, so every click counts as handled.
     */
    @Override
    public boolean onCabItemClicked(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.action_images_delete) {
            // Deletion starts only after confirmation. The selection is cleared after
            // deleteSelectedImages has copied the selected positions, so clearing does not change
            // which files are removed.
            AppUtils.showDeleteConfirm(ImageGridActivity.this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    deleteSelectedImages();
                    imageAdapter.clearSelection();
                }
            });

        } else if (id == R.id.action_images_select_all) {
            imageAdapter.selectAll();
        } else if (id == R.id.action_images_select_none) {
            imageAdapter.clearSelection();
        } else if (id == R.id.action_images_share) {
            try {
                // Launch failures, such as no app accepting the share, are printed and ignored.
                startActivity(Intent.createChooser(createShareIntent(), getString(R.string.share)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public boolean onCabFinished(MaterialCab cab) {
        // Closing the bar, for example with its close icon, also drops the selection.
        imageAdapter.clearSelection();
        return true;
    }

    @Override
    public boolean onCabCreated(MaterialCab materialCab, Menu menu) {
        return true;
    }

    @Override
    public void onItemClick(int index) {
        // While the bar is active, taps add or remove items instead of opening them.
        if (cab != null && cab.isActive()) {
            imageAdapter.toggleSelection(index);
        } else {
            openImagePage(index);
        }
    }

    @Override
    public void onItemLongClick(int index) {
        // A long press turns on drag selection starting at the pressed item; dragging from there
        // selects a range.
        recyclerView.setDragSelectActive(true, index);
    }
}
