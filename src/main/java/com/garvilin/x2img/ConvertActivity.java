/*
 * Converts a document received through an intent into one image file per page, written into a new
 * output folder, and then opens a grid of the results. onCreate checks storage permission,
 * restores the resume position and calls initDocument. initDocument opens the document from a path
 * extra or a view or send URI, asks for a password if one is needed, and then calls
 * startConversion. startConversion picks a unique folder and starts a worker thread that renders
 * and saves each page, posting progress, error and completion messages to a main-thread Handler.
 * The document field is shared by that thread and the UI; releaseDocument nulls it under the same
 * lock renderPage uses, which ends the page loop.
 */
package com.garvilin.x2img;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.pascalwelsch.holocircularprogressbar.HoloCircularProgressBar;
import com.garvilin.core.X2ImgCore;
import com.garvilin.x2img.utils.AppUtils;
import com.garvilin.x2img.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import garvilin.com.common.IntentHelper;
import garvilin.com.common.ToolbarBackActivity;

public class ConvertActivity extends ToolbarBackActivity {


    /**
     * Open document, read by the worker thread and by password dialogs; null once released, which
     * the page loop and renderPage check before each use.
     */
    private X2ImgCore document;

    /**
     * True from startConversion until releaseDocument; onConfigurationChanged only restarts the
     * spinner while it is set.
     */
    private boolean converting = false;
    private String outputPathKey = "save_output_path";
    private String startIndexKey = "save_start_index";
    /**
     * Absolute output folder; kept in saved state so a recreated activity writes into the same
     * folder instead of a new one.
     */
    private String outputPath;
    /**
     * Loop position of the page being converted, not the page number itself; a recreated activity
     * resumes the loop from here.
     */
    private int startIndex = 0;

    //name of the opened document, also used as output folder name
    private String fileName;
    /**
     * Trimmed document name used inside page file names; unlike fileName, it is not changed when
     * the folder name gets a "_n" suffix.
     */
    private String baseName;

    //Image OutPut File Path
    private String outputDir = FileUtils.appDir;

    /**
     * Number of loop positions: the selected page count when pages were chosen, otherwise the
     * document's page count.
     */
    private int pageCount;
    HoloCircularProgressBar progressBar;
    AppCompatTextView percentText;
    AppCompatTextView countText;
    Handler progressHandler;
    private AppCompatImageView rotateImage;
    Animation rotateAnimation;
    /**
     * Maps loop positions to page indexes; null means every page in order.
     */
    int[] selectedPages;
    private boolean restored = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without permission the layout is never set, and no document is opened.
        if (!AppUtils.hasStoragePermission(this)) {
            AppUtils.redirectToPermissionRequest(this);
            return;
        }

        setContentView(R.layout.activity_convert);
        setupToolbar();
        setTitle(getTitle() + AppUtils.getOutputFileTypeLabel(this));

        progressBar = (HoloCircularProgressBar) findViewById(R.id.circular_progressbar);
        countText = (AppCompatTextView) findViewById(R.id.tv_progress_count);
        percentText = (AppCompatTextView) findViewById(R.id.tv_progress_precent);

        //set rotate loading animation
        rotateImage = (AppCompatImageView) findViewById(R.id.imageview_rotate);
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_icon);
        rotateAnimation.setInterpolator(new LinearInterpolator());


        // A saved state means the activity is being recreated mid-conversion, so prepareOutputPath
        // reuses the saved folder and savePages starts from the saved position.
        if (savedInstanceState != null) {
            restored = true;

            startIndex = savedInstanceState.getInt(startIndexKey, 0);
            outputPath = savedInstanceState.getString(outputPathKey);
        } else restored = false;

        //open document and startSaving conversion
        initDocument();

        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sp_if_convert_success", true).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Saved so the worker's progress and folder survive recreation; onCreate reads them back
        // under the same keys.
        outState.putInt(startIndexKey, startIndex);
        outState.putString(outputPathKey, outputPath);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {

        // finish also releases the document; the null check in releaseDocument makes this second
        // call do nothing.
        releaseDocument();
        super.onDestroy();
    }


    @Override
    public void finish() {
        // Releasing here ends the worker loop at its next check, so no pages are written after the
        // user leaves.
        releaseDocument();
        super.finish();
    }


    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            showExitDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the name returned by AppUtils.getFileName as the toolbar subtitle and strips only the
     * last extension for folder and page names, e.g. "Report.v2.pdf" gives fileName "Report.v2".
     * Returns null if the document cannot be opened.
     */
    private X2ImgCore openFile(String filename) {
        fileName = AppUtils.getFileName(filename);
        toolbar.setSubtitle(fileName);

        if (fileName.lastIndexOf(".") != -1) {
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }

        if (!TextUtils.isEmpty(fileName))
            baseName = fileName.trim();

        try {
            document = new X2ImgCore(this, filename);
        } catch (Exception e) {
            return null;
        }

        return document;
    }

    /**
     * Used for streamed content; no name is set here, so pages are named "1.jpg", "2.jpg" and so
     * on, and the folder is named from the current time.
     */
    private X2ImgCore openBytes(byte[] bytes, String mimetype) {
        try {
            document = new X2ImgCore(this, bytes, mimetype);
        } catch (Exception e) {
            return null;
        }
        return document;
    }


    private String pageFileName(boolean jpeg, int page) {
        String outputFileName;
        try {

            // Page numbers in names start at 1: page index 0 with baseName "report" gives
            // "[1]report.jpg", and with no baseName gives "1.jpg".
            String head = TextUtils.isEmpty(baseName) ? ((page + 1) + ".") : ("[" + (page + 1) + "]" + baseName + ".");
            String tail = jpeg ? "jpg" : "png";
            outputFileName = head + tail;

        } catch (Exception e) {
            String leftName = TextUtils.isEmpty(baseName) ? (page + 1) + "." : baseName;
            String rightName = jpeg ? "jpg" : "png";
            outputFileName = leftName + rightName;
        }

        return outputFileName;
    }

    private void sendProgress(int progress) {
        Message msg = progressHandler.obtainMessage(1, progress);
        progressHandler.sendMessage(msg);
    }

    private void savePages(File outputFolder, int startPage, int endPage, int jpeg_quality) {
        // The PNG path passes a negative quality, so a negative value selects PNG and any value
        // from 0 up selects JPEG.
        boolean jpeg = (jpeg_quality >= 0);
        for (int page = startPage; page < endPage && document != null; page++) {
            // With pages selected, loop position 2 of {4, 9, 11} saves page index 11.
            int savingPage = (selectedPages == null) ? page : selectedPages[page];
            startIndex = page;      // for saving state

            File outputFile = new File(outputFolder, pageFileName(jpeg, savingPage));

            // An existing file is skipped, so after a restore the pages already written are not
            // rendered again; skipped pages post no progress message.
            if (outputFile.exists())
                continue;

            Bitmap bitmap = renderPage(savingPage);
            if (bitmap == null)
                continue;

            boolean success = jpeg ? saveJpeg(bitmap, jpeg_quality, outputFile.getPath()) : savePng(bitmap, outputFile.getPath());
            // A failed save removes the partial file, so a later resume renders that page again
            // instead of skipping it.
            if (!success)
                outputFile.delete();
            FileUtils.scanMediaFile(this, outputFile.getPath());
            // Progress counts loop positions, so with 8 pages the last message carries 8.
            sendProgress(page + 1);
        }
    }

    /**
     * Save Image to JPEG
     */
    private boolean saveJpeg(Bitmap image, int quality, String fileName) {
        // Success here means the stream was opened and closed without an exception.
        boolean success = false;
        if (image != null) {
            FileOutputStream out = null;

            try {

                out = new FileOutputStream(fileName);
                image.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (out != null) {
                try {
                    out.close();
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;

    }

    /**
     * Save Image to Png
     */
    private boolean savePng(Bitmap image, String fileName) {
        boolean success = false;
        if (image != null) {
            FileOutputStream out = null;

            try {
                out = new FileOutputStream(fileName);
                // PNG is lossless, so Android ignores the quality argument of 1.
                image.compress(Bitmap.CompressFormat.PNG, 1, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }


            if (out != null) {
                try {
                    out.close();
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;

    }

    /**
     * render the Bitmap under document according the index; synchronized with releaseDocument, so
     * the document is not released while a page is drawn.
     */
    private synchronized Bitmap renderPage(int index) {
        if (document == null) {
            return null;
        } else {

            // Output size is the document's page size multiplied by the scaling factor from the
            // app settings.
            PointF pageSize = document.getPageSize(index);
            float imageScaling = AppUtils.getOutputImageScaling(this);
            return renderPageBitmap(index, imageScaling, pageSize);
        }
    }

    /**
     * show the alert dialog when user quit the converting
     */
    private void showExitDialog() {
        // Confirming calls finish, which releases the document and stops the worker; cancelling
        // leaves the conversion running.
        new AlertDialog.Builder(ConvertActivity.this)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.exit_converting)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }


    /**
     * check the document is ok or not
     */
    private void initDocument() {

        // The path extra is tried first; the URI is tried only when loadFromIntentPath returns
        // false.
        if (document == null) {
            if (!loadFromIntentPath()) {
                loadFromIntentUri();
            }
        }

        if (document == null) {
            AppUtils.showErrorAndExit(this, getString(R.string.cannot_open_document));
        } else if (document != null && document.needsPassword()) {
            promptPassword();
        } else {
            startConversion();
            AppCompatTextView tv = (AppCompatTextView) (findViewById(R.id.tv_save_in));
            String convertStatus = getString(R.string.image_storage_directory);
            // Paths under the external storage root are shown relative to it, e.g. a root of
            // "/storage/emulated/0" and an output of "/storage/emulated/0/Images/doc" shows
            // "/Images/doc"; any other path is labelled as SD card and shown in full.
            if (outputPath.contains(FileUtils.externalStorageDir)) {
                convertStatus += " : " + getString(R.string.internal_storage) + " \n"
                        + outputPath.substring(FileUtils.externalStorageDir.length());
            } else {
                convertStatus += " : " + getString(R.string.sd_card) + " \n" + outputPath;
            }

            tv.setText(convertStatus);
        }
    }

    private boolean loadFromIntentPath() {
        if (getIntent() != null) {
            String intentPath = getIntent().getStringExtra("intent_extra_file_path");
            // selectedPages is assigned even when no path is given; without a path, or without a
            // page array, this returns false and the URI is tried instead.
            selectedPages = getIntent().getIntArrayExtra("intent_extra_select_pages");

            if (!TextUtils.isEmpty(intentPath)) {

                if (selectedPages != null) {
                    // True is returned even when openFile yields null, so initDocument then
                    // reports an error without trying the URI.
                    openFile(intentPath);
                    return true;
                }
            }

        }
        return false;
    }

    private void loadFromIntentUri() {

        byte[] docBytes = null;

        if (document != null)
            return;

        //get intent from open file
        Intent intent = getIntent();

        if (intent == null)
            return;

        // Only view and send intents carry a document here; any other action leaves document null,
        // and initDocument shows the error.
        if (!Intent.ACTION_VIEW.equals(intent.getAction())
                && !Intent.ACTION_SEND.equals(intent.getAction()))
            return;

        Uri uri;
        // A view intent holds the URI as its data; a send intent holds it as the EXTRA_STREAM
        // extra.
        if (intent.getAction().equals(Intent.ACTION_VIEW)) {
            uri = intent.getData();
        } else {
            try {
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            } catch (SQLiteException e) {
                e.printStackTrace();
                uri = null;
            }
        }

        if (uri == null) {
            AppUtils.showErrorAndExit(this, getString(R.string.cannot_open_document));
            return;
        }

        // Non-content URIs, such as file URIs, skip this block and are opened by their decoded
        // path below.
        if (uri.toString().startsWith("content://")) {
            String reason = null;
            try {
                // Asks the provider for a file path. If one exists, uri is replaced with it and
                // opened by path further down. A provider without that column may fail the query
                // or return no row; the stream is then read below.
                Cursor cursor = null;
                try {
                    cursor = getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //FileURI
                String dataPath = (cursor != null && cursor.moveToFirst()) ? cursor.getString(0) : null;
                if (cursor != null)
                    cursor.close();
                if (dataPath != null)
                    uri = Uri.parse(dataPath);
                else {

                    /*
                     * No file path available, read the content into memory.
                     */
                    try {
                        // No path is available, so the whole stream is read into memory, to its
                        // end since available() may report less (none at all for a pipe), and
                        // opened from bytes with the intent's MIME type.
                        InputStream is = getContentResolver().openInputStream(uri);
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int len; (len = is.read(buffer)) != -1; )
                            bytes.write(buffer, 0, len);
                        docBytes = bytes.toByteArray();
                        is.close();

                    } catch (OutOfMemoryError e) {
                        reason = e.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                        reason = e.toString();
                    }

                    if (reason != null) {
                        AppUtils.showErrorAndExit(this, String.format(getString(R.string.cannot_open_document_Reason), reason));
                        return;
                    }
                }

            } catch (Exception e) {
                // A failure in this block is only logged; the code then tries to open the URI's
                // own path.
                e.printStackTrace();
            }
        }


        if (docBytes != null) {
            document = openBytes(docBytes, intent.getType());
        } else {
            // For a path taken from the provider, Uri.parse gives a URI whose encoded path is that
            // path, so it is opened as a file.
            String path = Uri.decode(uri.getEncodedPath());
            document = openFile(path);

        }
    }

    private void prepareOutputPath() {

        // A fresh run, or a restore with no saved folder, picks a new name; a restore with a saved
        // folder keeps it.
        if (!(restored && !TextUtils.isEmpty(outputPath))) {

            if (TextUtils.isEmpty(fileName))
                fileName = AppUtils.formatDate(System.currentTimeMillis());
            if (FileUtils.fileExists(outputDir + fileName)) {
                // The suffix gives makeUniqueOutputName a number to increment: "doc" exists, so it
                // becomes "doc_1", then "doc_2" if that exists as well.
                fileName += "_1";
            }
            makeUniqueOutputName();
            outputPath = outputDir + fileName;
        }
        IntentHelper.setLastOutputPath(outputPath);
    }

    private void makeUniqueOutputName() {

        // Precondition: an existing name ends in "_" and a number, which prepareOutputPath ensures
        // by appending "_1" before calling this method.
        if (FileUtils.fileExists(outputDir + fileName)) {
            int lastIndex = fileName.lastIndexOf("_");
            int lastNum = 1;
            try {
                lastNum = Integer.valueOf(fileName.substring(lastIndex + 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Keeps everything before the last underscore and adds one to the number, e.g. "doc_1"
            // becomes "doc_2"; the recursion repeats this until a name is free.
            fileName = fileName.substring(0, lastIndex) + "_" + (++lastNum);
            if (FileUtils.fileExists(outputDir + fileName)) {

                makeUniqueOutputName();
            }
        }
    }

    /**
     * Output image
     */
    private void startConversion() {


        // The output folder must be set before the worker starts, since savePages and the result
        // grid both use outputPath.
        prepareOutputPath();

        converting = true;
        if (rotateAnimation != null) {
            rotateImage.startAnimation(rotateAnimation);
        }

        //get output image type
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        final String outputType = settings.getString("SP_OUT_PUT_FILE_TYPE", "jpg");

        final File outputFile = new File(outputPath);
        // Creates the folder and any missing parents; an existing folder is left as it is.
        outputFile.mkdirs();


        // Created on the calling thread, which is the main thread from onCreate or a dialog click,
        // so the views below are updated on that thread's looper.
        progressHandler = new Handler() {


            public void dispatchMessage(Message msg) {

                switch (msg.what) {
                    case 1:
                        // Integer math: 3 of 8 pages gives 300 / 8 = 37, shown as "37%" and "3/8",
                        // with the bar set to 0.37.
                        int percent = ((Integer) msg.obj) * 100 / pageCount;
                        percentText.setText(percent + "%");
                        countText.setText(msg.obj + File.separator + pageCount);
                        progressBar.setProgress(percent / 100.0f);
                        break;

                    case 2:
                        // Sent when the document has no pages; the message is shown and the
                        // activity ends.
                        AppUtils.showErrorAndExit(ConvertActivity.this, String.format(getString(R.string.cannot_open_document_Reason), "no page"));
                        break;

                    case 3:
                        if (rotateImage != null) {
                            rotateImage.clearAnimation();
                        }
                        // Sent after the loop finishes; it stops the spinner and hands the folder
                        // to the image grid.
                        showResultGrid();
                        break;

                }


                super.dispatchMessage(msg);
            }
        };


        // Counting, rendering and saving all run off the main thread; the thread reports back only
        // through progressHandler.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (document != null) {

                    if (selectedPages != null) {
                        pageCount = selectedPages.length;
                        document.countPages();
                    } else {
                        pageCount = document.countPages();
                    }
                    if (pageCount == 0)
                        progressHandler.sendEmptyMessage(2);


                    else {
                        if (outputType.equals("jpg")) {
                            int jpegQuality = 100; // quality ranges from 1..100
                            try {
                                String jpegQualitySetting = PreferenceManager.getDefaultSharedPreferences(ConvertActivity.this).getString("SP_JPEG_QUALITY", "100");
                                jpegQuality = Integer.valueOf(jpegQualitySetting);
                            } catch (Exception e) {

                            }

                            // A setting outside 1 to 100, or one that is not a number, falls back
                            // to 100: "0" or "abc" both give 100.
                            if (jpegQuality < 1 || jpegQuality > 100)
                                jpegQuality = 100;
                            // Starts from startIndex, which is 0 on a fresh run or the saved
                            // position after recreation.
                            savePages(outputFile, startIndex, pageCount, jpegQuality);
                        } else {
                            savePages(outputFile, startIndex, pageCount, -2);
                        }

                        // A null document means the activity was released during the run (exit or
                        // recreation), so no grid is opened.
                        if (document != null)
                            progressHandler.sendEmptyMessage(3);
                    }
                }
            }
        });
        thread.start();
    }


    /**
     * release the already open resource
     */
    private synchronized void releaseDocument() {

        // Synchronized with renderPage, so the document is not destroyed during a draw; the null
        // check allows calls from both finish and onDestroy.
        if (document != null) {
            document.onDestroy();
            document = null;
        }

        converting = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Restarts the spin only while a conversion is running and the animation had already
        // started.
        if (converting && rotateAnimation != null && rotateImage != null && rotateAnimation.hasStarted()) {
            rotateImage.clearAnimation();
            rotateImage.startAnimation(rotateAnimation);
        }

    }


    //show all already converted images
    private void showResultGrid() {
        Intent resultIntent = new Intent(ConvertActivity.this, ImageGridActivity.class);
        // The grid receives the folder, not a file list, so it shows every image in it, including
        // any from earlier runs.
        resultIntent.putExtra("ex_image_foder_path", outputPath);
        startActivity(resultIntent);
        finish();
    }

    /**
     * Renders a page to a bitmap.
     */
    public Bitmap renderPageBitmap(int pageNumber, float scale, PointF pageSize) {
        // Scaling a 600 by 800 page by 2 gives a 1200 by 1600 bitmap.
        int pageW = (int) (pageSize.x * scale);
        int pageH = (int) (pageSize.y * scale);
        Bitmap page = null;
        try {

            page = Bitmap.createBitmap(pageW, pageH, Bitmap.Config.ARGB_8888);
            if (document == null) {
                return null;
            } else {
                document.drawPage(page, pageNumber, pageW, pageH, 0, 0, pageW, pageH);
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // On OutOfMemoryError the page is retried at 95 percent of the scale, e.g. 2.0 becomes
            // 1.9 and 1200 by 1600 becomes 1140 by 1520, repeating until the bitmap fits.
            return renderPageBitmap(pageNumber, 95 * scale / 100, pageSize);
        } catch (Exception e) {
            e.printStackTrace();
        }


        return page;
    }

    /**
     * Called by initDocument only when the document exists and needs a password; the input is
     * masked as it is typed.
     */
    public void promptPassword() {
        final AppCompatEditText passwordView = new AppCompatEditText(this);
        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordView.setTransformationMethod(new PasswordTransformationMethod());


        AlertDialog.Builder passwordBuilder = new AlertDialog.Builder(this);
        passwordBuilder.setTitle(R.string.enter_password);
        passwordBuilder.setView(passwordView);

        passwordBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A wrong password shows the dialog again. Cancel, Back or a tap outside ends the
                // activity.
                if (document.authenticatePassword(passwordView.getText().toString())) {
                    startConversion();
                } else {
                    promptPassword();
                }
            }
        });
        passwordBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        passwordBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        passwordBuilder.create().show();
    }


}
