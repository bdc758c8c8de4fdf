/*
 * Shows a folder's images one per page in a swipeable pager of zoomable views, with a page counter
 * and the file name as subtitle. The user can share, delete or rename the current image, or toggle
 * full screen. onCreate reads the folder and start index from the intent and builds the views.
 * onStart refills the list through loadImages and onStop empties it, so the list is rebuilt each
 * time the screen becomes visible. imagePaths is shared state: the adapter reads pages from it,
 * while delete and rename edit it in place and notify the adapter. currentPosition tracks the
 * shown page, is clamped into range after list changes, and is what share, delete and rename act
 * on.
 */
package com.garvilin.x2img;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.garvilin.x2img.utils.AppUtils;
import com.garvilin.x2img.utils.FileUtils;
import garvilin.com.common.KeyboardHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import garvilin.com.common.ToolbarBackActivity;

public class ImagePageActivity extends ToolbarBackActivity {

    private String folderPath;
    private AppCompatTextView pageNumView;
    FloatingActionButton fullScreenButton;

    /**
     * Tag for the Log.d output in the delete handler.
     */
    final String logTag = "ImagePageActivity";

    /**
     * Paths backing the pager, in display order; emptied in onStop and onDestroy and refilled by
     * loadImages.
     */
    ArrayList<String> imagePaths = new ArrayList<>();

    PageAdapter pageAdapter;
    ViewPager pager;
    /**
     * Index of the shown page. It starts from the intent extra and is kept within 0..size-1, or 0
     * when the list is empty, after each reload or delete.
     */
    private int currentPosition = 0;

    /**
     * True while in full screen; the button and the back press flip it together with the button
     * icon.
     */
    boolean fullScreen = false;

    /**
     * Shares only the image at currentPosition, as a file URI with a text line.
     */
    private Intent createShareIntent() {
        Intent result = new Intent(Intent.ACTION_SEND);
        result.setType("image/*");
        result.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_from_x2img));
        result.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePaths.get(currentPosition))));
        return result;
    }

    /**
     * Wires the full-screen button, which swaps the window flag, the action bar visibility and its
     * own icon. It then attaches the adapter and a page listener.
     */
    private void setupViews() {

        pager = (ViewPager) findViewById(R.id.fixedViewPager);
        pageNumView = (AppCompatTextView) findViewById(R.id.pageNum);

        fullScreenButton = (FloatingActionButton) findViewById(R.id.fb_full_screen);
        fullScreenButton.setImageResource(R.drawable.ic_action_navigation_fullscreen);
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (fullScreen) {
                    exitFullScreen();
                    fullScreenButton.setImageResource(R.drawable.ic_action_navigation_fullscreen);
                    fullScreen = false;
                } else {
                    enterFullScreen();
                    fullScreenButton.setImageResource(R.drawable.ic_action_navigation_fullscreen_exit);
                    fullScreen = true;
                }

            }
        });

        pageAdapter = new PageAdapter();
        pager.setAdapter(pageAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Swipes keep currentPosition in sync, so share, delete and rename act on the
                // visible image.
                currentPosition = position;
                updatePageInfo();
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }

        });

    }

    /**
     * An empty list clears both labels. Otherwise the counter is 1-based, so position 0 of 5 shows
     * "1/5", and the subtitle is the current file's name.
     */
    private void updatePageInfo() {
        int count = pageAdapter.getCount();

        if (count == 0) {
            toolbar.setSubtitle("");
            pageNumView.setText("");
        } else {
            pageNumView.setText((currentPosition + 1) + "/" + count);
            toolbar.setSubtitle(AppUtils.getFileName(imagePaths.get(currentPosition)));
        }

    }

    /**
     * Serves one inflated page view per position from imagePaths. The view itself is the page key,
     * which is why isViewFromObject compares by identity.
     */
    class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPageView(container, position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        // Forces every page to be rebuilt when the data set changes
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            container.removeView((View) object);
        }

        public View createPageView(ViewGroup container, int position) {
            // Inflated without attaching, so it can be added below with explicit layout params.
            final RelativeLayout pageView = (RelativeLayout) LayoutInflater.from(container.getContext()).inflate(R.layout.image_page_item, container, false);

            final SubsamplingScaleImageView imageView = (SubsamplingScaleImageView) pageView
                    .findViewById(R.id.imageView);

            // The view decodes the file itself and reports progress through the listener set
            // below.
            imageView.setImage(ImageSource.uri(imagePaths.get(position)));


            imageView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
                @Override
                public void onReady() {

                }

                @Override
                public void onImageLoaded() {
                    // The page's progress indicator is hidden once the full image has loaded; the
                    // error callbacks are empty, so on failure it stays visible.
                    pageView.findViewById(R.id.imagePageItemProgressIv).setVisibility(View.GONE);
                }

                @Override
                public void onPreviewReleased() {

                }

                @Override
                public void onPreviewLoadError(Exception e) {

                }

                @Override
                public void onImageLoadError(Exception e) {

                }

                @Override
                public void onTileLoadError(Exception e) {

                }
            });


            // Width and height MATCH_PARENT, so each page fills the pager.
            container.addView(pageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return pageView;
        }
    }

    /**
     * Full screen sets the window's FLAG_FULLSCREEN and hides the action bar; the null check
     * covers a screen without a support action bar.
     */
    private void enterFullScreen() {
        setWindowFullscreen();
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    private void exitFullScreen() {
        clearWindowFullscreen();
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
    }

    private void setWindowFullscreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Clears FLAG_FULLSCREEN by masking it out of the window attributes, then also clears
     * FLAG_LAYOUT_NO_LIMITS.
     */
    private void clearWindowFullscreen() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(params);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }


    @Override
    public void onBackPressed() {
        // In full screen, back only leaves full screen and resets the icon.
        if (fullScreen) {
            exitFullScreen();
            fullScreenButton.setImageResource(R.drawable.ic_action_navigation_fullscreen);
            fullScreen = false;
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The start index defaults to 0 when absent; it may be out of range for the folder's
        // current contents and is clamped in loadImages.
        if (getIntent() != null) {
            folderPath = getIntent().getStringExtra("ex_image_pager_path");
            currentPosition = getIntent().getIntExtra("ex_image_pager_pos", 0);
        }

        if (TextUtils.isEmpty(folderPath) || !FileUtils.fileExists(folderPath)) {
            finish();
        }

        // The views must exist before onStart calls loadImages, which uses the pager and the
        // adapter.
        setContentView(R.layout.activity_image_page);

        setTitle(AppUtils.getFileName(folderPath));
        setupToolbar();
        setupViews();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_page, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        // Empties the list and notifies the adapter before destruction, so the pager drops its
        // pages and is left at position 0.
        imagePaths.clear();
        currentPosition = 0;
        pageAdapter.notifyDataSetChanged();
        pager.setCurrentItem(currentPosition);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        int id = item.getItemId();

        if (id == R.id.action_page_delete) {
            // A confirmed delete removes the file and its list entry, then clamps the position.
            // With 3 images, deleting index 2 leaves 2 images and moves to index 1. Deleting the
            // only image gives -1, which is raised to 0, and the screen closes.
            AppUtils.showDeleteConfirm(ImagePageActivity.this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    FileUtils.deleteFile(ImagePageActivity.this, new File(imagePaths.get(currentPosition)));
                    imagePaths.remove(currentPosition);

                    // Because getItemPosition returns POSITION_NONE, this rebuilds every page
                    // after the removal.
                    pageAdapter.notifyDataSetChanged();

                    Log.d(logTag, "(pager == null) = " + (pager == null));

                    if (currentPosition >= imagePaths.size()) {
                        currentPosition = imagePaths.size() - 1;
                    }
                    if (currentPosition < 0) {
                        currentPosition = 0;
                    }
                    updatePageInfo();

                    if (imagePaths.size() == 0) {
                        finish();
                    }

                }
            });

        } else if (id == R.id.action_page_share) {
            // Chooser launch failures are printed and ignored.
            try {
                startActivity(Intent.createChooser(createShareIntent(), getString(R.string.share)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.action_rename) {
            showRenameDialog();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStart() {
        // Loads before super.onStart, so the list emptied by onStop is full again when the
        // activity becomes visible.
        loadImages();
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Empties the list while hidden. currentPosition is kept, so onStart reopens the same
        // index, clamped if the folder shrank.
        imagePaths.clear();
        pageAdapter.notifyDataSetChanged();
    }

    /**
     * Re-lists the folder with the grid screen's filter (non-directory files ending in ".jpg" or
     * ".png"). It then clamps currentPosition, sorts by the stored mode (2 means Z-A, anything
     * else A-Z) and refreshes the pager and labels.
     */
    void loadImages() {
        imagePaths.clear();
        File folder = new File(folderPath);
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory() && (file.getPath().endsWith(".jpg") || file.getPath().endsWith(".png"))) {
                    imagePaths.add(file.getPath());
                }
            }
        }

        // Clamping comes before sorting but uses only the size, which sorting does not change. A
        // position of 7 with 5 images becomes 4; an empty folder gives -1, which is raised to 0.
        if (currentPosition >= imagePaths.size()) {
            currentPosition = imagePaths.size() - 1;
        }
        if (currentPosition < 0) {
            currentPosition = 0;
        }

        if (AppUtils.getImageSortMode(this) == 2) {
            AppUtils.sortFileNames(imagePaths);
            Collections.reverse(imagePaths);
        } else {
            AppUtils.sortFileNames(imagePaths);
        }


        pageAdapter.notifyDataSetChanged();

        // setCurrentItem follows notifyDataSetChanged, so the pager already knows the new page
        // count.
        pager.setCurrentItem(currentPosition);
        updatePageInfo();
    }


    /**
     * Prefills the base name and validates input from the positive button. Every listed file ends
     * in ".jpg" or ".png", so lastIndexOf(".") finds the extension dot, and "photo.jpg" gives
     * "photo".
     */
    private void showRenameDialog() {

        final AppCompatEditText editText = new AppCompatEditText(this);
        final String path = imagePaths.get(currentPosition);
        String fileName = AppUtils.getFileName(imagePaths.get(currentPosition));
        final String baseName = fileName.substring(0, fileName.lastIndexOf("."));
        // The empty button listeners only make the dialog create its buttons; the real handlers
        // are attached in onShow.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.rename)
                .setView(editText, 40, 15, 40, 15)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                    }
                })
                .create();

        // Buttons are re-bound here so the dialog stays open on invalid input
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Input is trimmed. An empty name shows rename_name_empty, and a name
                        // equal to the base ignoring case, such as "Photo" for "photo", shows
                        // rename_error; both keep the dialog open.
                        String newFileName = editText.getText().toString().trim();

                        if (TextUtils.isEmpty(newFileName)) {
                            Toast.makeText(ImagePageActivity.this, R.string.rename_name_empty, Toast.LENGTH_SHORT).show();
                        } else if (newFileName.equalsIgnoreCase(baseName)) {
                            Toast.makeText(ImagePageActivity.this, R.string.rename_error, Toast.LENGTH_SHORT).show();
                        } else {
                            // An empty or null new path counts as failure, shows rename_error and
                            // leaves the dialog open.
                            String newPath = FileUtils.renameFile(path, newFileName);
                            if (!TextUtils.isEmpty(newPath)) {
                                // Replaces the entry at the same index, so the pager stays on this
                                // page while showing the new name.
                                imagePaths.remove(currentPosition);
                                imagePaths.add(currentPosition, newPath);
                                pageAdapter.notifyDataSetChanged();
                                updatePageInfo();

                                FileUtils.scanMediaFile(ImagePageActivity.this, path);
                                FileUtils.scanMediaFile(ImagePageActivity.this, newPath);
                                dialog.dismiss();
                            } else {
                                Toast.makeText(ImagePageActivity.this, R.string.rename_error, Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                });
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });

        // The text is set before show, so setSelectAllOnFocus selects the whole base name when
        // focus arrives.
        editText.setText(baseName);
        editText.setSelectAllOnFocus(true);

        dialog.show();

        // Opens the keyboard and then focuses the field, so typing replaces the selected name.
        KeyboardHelper.showKeyboard(this, editText);

        editText.requestFocus();
    }
}
