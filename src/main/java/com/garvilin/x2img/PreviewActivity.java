/*
 * Shows each page of a document, given by a file path in the launching intent, as a zoomable image
 * in a swipeable pager, with a page label, a full-screen toggle and a jump-to-page dialog.
 * onCreate opens the document, caps the bitmap size for the display and binds the views, then
 * fills the pager straight away or after a password is accepted. The pager learns the page count
 * only through refreshPages, which sets pageCount and then tells the adapter. Pages are rendered
 * lazily in PageAdapter, where each page is fitted under maxPixels and drawn into a new bitmap.
 * The fullScreen flag is shared by the floating button and the Back key, so both leave the same
 * state.
 */
package com.garvilin.x2img;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.garvilin.core.X2ImgCore;
import com.garvilin.x2img.utils.AppUtils;
import com.garvilin.x2img.utils.FileUtils;

import garvilin.com.common.KeyboardHelper;
import garvilin.com.common.ToolbarBackActivity;

/**
 * Previews the pages of a document.
 */
public class PreviewActivity extends ToolbarBackActivity {

    private ViewPager viewPager;
    private AppCompatTextView pageNumberView;
    FloatingActionButton fullScreenButton;

    /**
     * Zero-based index of the page shown; the label adds one, so index 0 of 12 pages reads "1/12".
     */
    private int currentPage = 0;
    /**
     * Stays 0 until refreshPages runs, so a locked document shows an empty pager and no jump
     * dialog.
     */
    private int pageCount = 0;
    private X2ImgCore core;

    /**
     * Upper bound on width times height of a rendered page bitmap; computeMaxPixels may raise it
     * to the screen's pixel count.
     */
    private int maxPixels = 614400;
    boolean fullScreen = false;

    PageAdapter pageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() == null) {
            finish();
        } else {
            String path = getIntent().getStringExtra("intent_extra_file_path");
            // Both an empty path and a missing file end here.
            if (TextUtils.isEmpty(path) || !FileUtils.fileExists(path)) {
                AppUtils.showErrorAndExit(this, getString(R.string.cannot_open_document));
                finish();
                return;
            }
            core = null;
            // Any exception from opening the document leaves core null, which the next check turns
            // into an error screen.
            try {
                core = new X2ImgCore(this, path);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (core == null) {
                AppUtils.showErrorAndExit(this, getString(R.string.cannot_open_document));
            } else {
                setContentView(R.layout.activity_preview);
                setupToolbar();
                toolbar.setSubtitle(AppUtils.getFileName(path));
                // Must run before any page is rendered, since fitSize reads maxPixels.
                computeMaxPixels();
                bindViews();

                // A locked document gets no page count until the password dialog succeeds.
                if (core.needsPassword()) {
                    showPasswordDialog();
                } else {
                    refreshPages();
                }
            }
        }
    }

    /**
     * The count has to be set before the label and the adapter read it, because both go through
     * pageAdapter.getCount, which returns pageCount.
     */
    private void refreshPages() {
        pageCount = core.countPages();
        updatePageLabel();
        pageAdapter.notifyDataSetChanged();
    }

    /**
     * Restrict the EditText input range to a integer limited range.
     *
     * @param editText the EditText to limit input range
     * @param min      min value of the range
     * @param max      max value of the range
     */
    private void addPageRangeWatcher(final AppCompatEditText editText, final int min, final int max) {
        // Clamps typed page numbers: afterTextChanged caps values above max, and onTextChanged
        // also lifts values below min once the edit starts past the second character. With max 20,
        // typing "25" is replaced by "20"; the setText call runs the watcher again, but "20" is in
        // range so it stops there.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                if (start > 1) {
                    int num = Integer.parseInt(s.toString());
                    if (num > max) {
                        editText.setText(String.valueOf(max));
                    } else if (num < min) {
                        editText.setText(String.valueOf(min));
                    }
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Empty text is allowed so the user can clear the field; text that cannot be
                // parsed leaves num at 0, which never exceeds max.
                if (TextUtils.isEmpty(s)) return;
                int num = 0;
                try {
                    num = Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                }
                if (num > max) {
                    editText.setText(String.valueOf(max));
                }
            }
        });
    }

    /**
     * Worked example: a 1080x1920 display gives min 1080 times 1.5 = 1620, above 640, so maxPixels
     * becomes 2,073,600. On a display whose shorter side is 400, 600 is not above 640 and the
     * default cap is kept.
     */
    private void computeMaxPixels() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int maxExtent = (int) (Math.min(dm.widthPixels, dm.heightPixels) * 1.5);
        if (maxExtent > 640) {
            maxPixels = dm.widthPixels * dm.heightPixels;
        }
    }

    private void bindViews() {
        viewPager = (ViewPager) findViewById(R.id.fixedViewPager);
        pageNumberView = (AppCompatTextView) findViewById(R.id.pageNum);
        fullScreenButton = (FloatingActionButton) findViewById(R.id.fb_full_screen);

        if (fullScreenButton != null) {
            fullScreenButton.setImageResource(R.drawable.ic_action_navigation_fullscreen);
        }
        // The fullScreen flag and the button icon change together here and in onBackPressed, so
        // the icon always offers the opposite action.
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
        if (viewPager != null) {
            viewPager.setAdapter(pageAdapter);
            // Swiping changes currentPage, so the label and the jump dialog's starting page follow
            // the pager.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    currentPage = position;
                    updatePageLabel();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }
    }

    private void updatePageLabel() {
        int totalPage = pageAdapter.getCount();
        if (totalPage == 0) {
            pageNumberView.setText("");
        } else {
            pageNumberView.setText(currentPage + 1 + "/" + totalPage);
        }
    }

    private void enterFullScreen() {
        setFullScreenFlag();
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    private void exitFullScreen() {
        clearFullScreenFlag();
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
    }

    private void setFullScreenFlag() {
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Clears FLAG_FULLSCREEN through the window attributes and also drops FLAG_LAYOUT_NO_LIMITS if
     * it was set.
     */
    private void clearFullScreenFlag() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_preview, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_jump_to_page) {
            // Before the pages are loaded the menu item does nothing, because a 1 to 0 range would
            // be empty.
            if (pageCount > 0) showJumpToPageDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showJumpToPageDialog() {
        final AppCompatEditText pageInput = new AppCompatEditText(this);
        pageInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.jump_to_page)
                .setView(pageInput, 40, 15, 40, 15)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Empty input throws here and the pager stays where it is. A number
                            // outside 1 to pageCount also leaves currentPage unchanged. With 20
                            // pages, "7" sets currentPage to 6 and moves the pager to the seventh
                            // page, and the page-change listener then updates the label.
                            int num = Integer.parseInt(pageInput.getText().toString());
                            if (num != currentPage + 1) {
                                if (num >= 1 && num <= pageCount) {
                                    currentPage = num - 1;
                                }
                            }
                            viewPager.setCurrentItem(currentPage);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .create();
        // The watcher's range and the hint, for example "1--20", both come from the page count at
        // the moment the dialog opens.
        addPageRangeWatcher(pageInput, 1, pageCount);
        pageInput.setHint("1--" + pageCount);
        pageInput.setSelectAllOnFocus(true);
        alertDialog.show();
        KeyboardHelper.showKeyboard(PreviewActivity.this, pageInput);
        pageInput.requestFocus();

    }

    private void showPasswordDialog() {
        final AppCompatEditText passwordInput = new AppCompatEditText(this);
        // A text field with the password variation; the transformation method below masks the
        // typed characters.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.enter_password);
        builder.setView(passwordInput);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String key = passwordInput.getText().toString();
                // On success refreshPages loads the page count, and the pager then renders pages
                // for the first time.
                if (core.authenticatePassword(key)) {
                    refreshPages();
                } else {
                    // A wrong password reopens the dialog. The only ways out are a correct
                    // password or Cancel, Back or a tap outside, which close the activity.
                    showPasswordDialog();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        // In full-screen mode Back only leaves full screen; a second press goes to the default
        // behaviour.
        if (fullScreen) {
            exitFullScreen();
            fullScreenButton.setImageResource(R.drawable.ic_action_navigation_fullscreen);
            fullScreen = false;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each page is a fresh image view that instantiateItem adds to the container and returns, so
     * the view itself is the pager's key object and destroyItem removes it by casting it back.
     */
    class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            return createPageView(container, position);
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(final View view, final Object o) {
            return view == o;
        }

        public View createPageView(ViewGroup container, int position) {
            SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(container.getContext());
            imageView.setImage(ImageSource.bitmap(renderPage(position)));
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        /**
         * The bitmap uses ARGB_8888, four bytes per pixel, so a page at the 2,073,600-pixel cap
         * takes about 8.3 MB. The fitted width and height are passed to drawPage with a 0,0
         * offset.
         */
        private Bitmap renderPage(int position) {
            PointF size = core.getPageSize(position);
            Point pointSize = fitSize(size.x, size.y);
            Bitmap bitmap = Bitmap.createBitmap(pointSize.x, pointSize.y, Bitmap.Config.ARGB_8888);
            core.drawPage(bitmap, position,
                    pointSize.x, pointSize.y,
                    0, 0,
                    pointSize.x, pointSize.y);
            if (bitmap == null) {
                return null;
            }
            return bitmap;
        }

        /**
         * Scales both sides by the square root of the area ratio, which keeps the aspect ratio.
         * For a 2000x3000 page and a 2,073,600 cap, the factor is sqrt(0.3456), about 0.588,
         * giving 1175x1763 = 2,071,525 pixels. If truncation still leaves the area over the cap,
         * the method runs again on the result.
         */
        private Point fitSize(float x, float y) {
            Point point;
            float factor;
            if (x * y > maxPixels) {
                factor = (float) Math.sqrt(maxPixels / (1.0f * x * y));
            } else {
                factor = 1;
            }
            point = new Point((int) (x * factor), (int) (y * factor));
            if (point.x * point.y > maxPixels) {
                point = fitSize(point.x, point.y);
            }
            return point;
        }

        @Override
        public int getItemPosition(final Object object) {
            // refresh all items
            return POSITION_NONE;
        }
    }
}
