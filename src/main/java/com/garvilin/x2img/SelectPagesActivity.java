/*
 * Lets the user pick pages of a document from a grid by tapping or by dragging after a long press,
 * then sends the chosen page positions to the conversion screen. The document is opened here and
 * handed to the grid adapter, either right away or after a password is accepted, and that
 * reference is set back to null in onDestroy. A contextual action bar exists only while at least
 * one page is selected and carries the convert, select-all and select-none actions. The selection
 * and the action bar are saved in the instance-state bundle and restored from it when the activity
 * is recreated.
 */
package com.garvilin.x2img;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.GridLayoutManager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerView;
import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.afollestad.materialcab.MaterialCab;
import com.garvilin.core.X2ImgCore;
import com.garvilin.x2img.adapter.PreviewItemListener;
import com.garvilin.x2img.adapter.SelectPagesAdapter;
import com.garvilin.x2img.utils.AppUtils;
import com.garvilin.x2img.utils.SpaceItemDecoration;

import garvilin.com.common.ToolbarBackActivity;

public class SelectPagesActivity extends ToolbarBackActivity implements
        DragSelectRecyclerViewAdapter.SelectionListener, MaterialCab.Callback, PreviewItemListener {
    DragSelectRecyclerView recyclerView;
    String filePath;
    private MaterialCab selectionCab;
    private SelectPagesAdapter pagesAdapter;

    @Override
    public void onBackPressed() {
        // Back first clears an active selection and only leaves the screen when nothing is
        // selected.
        if (pagesAdapter.getSelectedCount() > 0) {
            pagesAdapter.clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() == null) {
            finish();
        } else {
            filePath = getIntent().getStringExtra("intent_extra_file_path");
            // Only an empty path is rejected here; a path that cannot be opened is caught by the
            // constructor check below.
            if (TextUtils.isEmpty(filePath)) {
                AppUtils.showErrorAndExit(this, getString(R.string.cannot_open_document));
            } else {
                X2ImgCore x2ImgCore = null;
                try {
                    x2ImgCore = new X2ImgCore(this, filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (x2ImgCore == null) {
                    AppUtils.showErrorAndExit(this, getString(R.string.cannot_open_document));
                } else {
                    setContentView(R.layout.activity_select_pages);
                    setupToolbar();
                    // The adapter is created here, and that has to happen before either branch
                    // below, since both end in pagesAdapter.setCore.
                    setupRecyclerView(savedInstanceState);
                    if (x2ImgCore != null && x2ImgCore.needsPassword())
                        promptPassword(x2ImgCore);
                    else
                        pagesAdapter.setCore(x2ImgCore);
                }
            }
        }
    }

    private void setupRecyclerView(Bundle savedInstanceState) {
        pagesAdapter = new SelectPagesAdapter(this);
        pagesAdapter.setListener(this);
        // Reapplies the selection saved by onSaveInstanceState, so a rotation keeps the selected
        // pages.
        pagesAdapter.restoreState(savedInstanceState);
        recyclerView = (DragSelectRecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new GridLayoutManager(this, this.getResources().getInteger(R.integer.grid_line_num_select_page)));
        recyclerView.setAdapter(pagesAdapter);
        int spacing = this.getResources().getDimensionPixelSize(R.dimen.grid_item_space);
        recyclerView.addItemDecoration(new SpaceItemDecoration(spacing));
        // Restores the action bar if one was saved; otherwise onDragSelectionChanged creates it on
        // the first selection.
        selectionCab = MaterialCab.restoreState(savedInstanceState, this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pagesAdapter != null) {
            pagesAdapter.setCore(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        pagesAdapter.saveState(outState);
        if (selectionCab != null) {
            selectionCab.saveState(outState);
        }
    }

    /**
     * The action bar is built once on the first selection and then only retitled. For three
     * selected pages the title is select_count formatted with 3. At zero it is reset, finished and
     * set to null so the next selection builds a new one.
     */
    @Override
    public void onDragSelectionChanged(int count) {
        if (count > 0) {
            if (selectionCab == null) {
                selectionCab = new MaterialCab(this, R.id.cab_stub)
                        .setMenu(R.menu.select_pages_action)
                        .setCloseDrawableRes(R.drawable.ic_action_navigation_close)
                        .start(this);
            }
            selectionCab.setTitleRes(R.string.select_count, count);
        } else if (selectionCab != null && selectionCab.isActive()) {
            selectionCab.reset().finish();
            selectionCab = null;
        }
    }

    /**
     * Same retry loop as the preview screen: a wrong password asks again, and Cancel, Back or a tap
     * outside close the activity.
     */
    public void promptPassword(final X2ImgCore core) {
        final AppCompatEditText passwordInput = new AppCompatEditText(this);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.enter_password);
        builder.setView(passwordInput);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String key = passwordInput.getText().toString();
                if (core.authenticatePassword(key)) {
                    pagesAdapter.setCore(core);
                } else {
                    promptPassword(core);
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
    public boolean onCabItemClicked(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_convert_to_img:
                // Positions are copied from the boxed array into a primitive int array for the
                // intent, so selections 0, 2 and 5 travel as the int array {0, 2, 5}.
                Integer[] selectedPages = pagesAdapter.getSelectedPositions();
                if (selectedPages.length != 0) {
                    Intent intent = new Intent(this, ConvertActivity.class);
                    intent.putExtra("intent_extra_file_path", filePath);
                    Bundle bundle = new Bundle();
                    int[] pages = new int[selectedPages.length];
                    int i = 0;
                    for (Integer page : selectedPages) {
                        pages[i] = page;
                        i++;
                    }
                    bundle.putIntArray("intent_extra_select_pages", pages);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // This screen is closed after the conversion screen starts, so Back from
                    // conversion skips the page grid.
                    finish();
                    pagesAdapter.clearSelection();
                }
                break;
            case R.id.action_images_select_all:
                pagesAdapter.selectAll();
                break;
            case R.id.action_images_select_none:
                pagesAdapter.clearSelection();
                break;
        }
        return true;
    }

    @Override
    public boolean onCabFinished(MaterialCab cab) {
        // Closing the action bar by its close icon drops the whole selection, keeping bar and
        // selection in step.
        pagesAdapter.clearSelection();
        return true;
    }

    @Override
    public boolean onCabCreated(MaterialCab cab, Menu menu) {
        return true;
    }

    @Override
    public void onItemClick(int index) {
        pagesAdapter.toggleSelection(index);
    }

    @Override
    public void onItemLongClick(int start) {
        // A long press starts drag selection at the pressed index; the drag-select list then
        // extends the selection as the finger moves.
        recyclerView.setDragSelectActive(true, start);
    }
}
