/*
 * Lists each subfolder of the app's output directory as a selectable grid and lets the user sort,
 * open, delete, merge and rename those folders. onResume and every file operation end in
 * reloadFolders, which scans the directory on a new thread in loadFolders and posts the result to
 * the UI thread, where showFolders sorts it and hands it to PreviewMainAdapter. A long press
 * starts drag selection, and the adapter reports the count to onDragSelectionChanged, which opens,
 * updates or closes the MaterialCab. Cab actions read the adapter's selected positions and run
 * delete or merge work on background threads. The sort mode (1 to 4) is stored through AppUtils
 * and is read by the options menu and by showFolders. Opening a folder in a version without the
 * full flag first goes through an interstitial ad.
 */
package com.garvilin.x2img;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerView;
import com.afollestad.dragselectrecyclerview.DragSelectRecyclerViewAdapter;
import com.afollestad.materialcab.MaterialCab;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.garvilin.x2img.model.ImageFolder;
import com.garvilin.x2img.adapter.PreviewItemListener;
import com.garvilin.x2img.adapter.PreviewMainAdapter;
import com.garvilin.x2img.utils.AppUtils;
import com.garvilin.x2img.utils.BitmapCacheManager;
import com.garvilin.x2img.utils.FileUtils;
import com.garvilin.x2img.utils.SpaceItemDecoration;
import com.garvilin.x2img.utils.StorageUtils;

import garvilin.com.ads.AdHelper;
import garvilin.com.common.AppInfo;
import garvilin.com.common.IntentHelper;
import garvilin.com.common.KeyboardHelper;
import garvilin.com.common.RateDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends AppCompatActivity
        implements DragSelectRecyclerViewAdapter.SelectionListener, MaterialCab.Callback
        , PreviewItemListener {

    /**
     * The same request code is passed to every AdHelper load and markAdShown call in this class.
     */
    private static int adRequestCode=2;

    private DrawerLayout drawerLayout;
    /**
     * Root directory whose direct subdirectories become grid items. It is also the directory
     * handed to BitmapCacheManager.acquire in onResume.
     */
    String folderRoot= FileUtils.appDir;

    private PreviewMainAdapter previewAdapter;
    private MaterialCab cab;
    private DragSelectRecyclerView recyclerView;
    private AppCompatTextView emptyView;

    /**
     * Stays null when the app is the full version or when initAds threw before assigning it.
     * showAdThen treats null as having no ad to show.
     */
    private InterstitialAd interstitialAd;
    /**
     * Does nothing in the full version. Otherwise it creates the interstitial, starts its first
     * load and shows a banner inside adViewParent, so it must run after setContentView. Any
     * Exception or Error from the ad SDK is caught so onCreate still completes, and interstitialAd
     * can then be null or never loaded.
     */
    private void initAds(Context context) {
        try {
            if (AppUtils.isFullVersion() == false) {
                interstitialAd = new InterstitialAd(context);
                interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                AdHelper.loadInterstitial(context,interstitialAd, adRequestCode);
                AdHelper.showBanner(findViewById(R.id.adViewParent));
            }
        } catch (Exception|Error e) {
            e.printStackTrace();
        }
    }
    /**
     * Work to run once the ad gate is passed. Each branch of showAdThen runs onContinue either at
     * once or when the shown ad closes.
     */
    interface AdCallback{
        void onContinue();
    }
    /**
     * Checks in order: full version, no ad object, ad loaded, ad still loading, anything else. An
     * ad is shown only when one is already loaded. In every other case the action goes ahead
     * without waiting.
     */
    private void showAdThen(final Context context, final AdCallback callback) {
        try {
            if(AppUtils.isFullVersion())
            {
                callback.onContinue();
                return;
            }

            if(interstitialAd==null)
            {
                callback.onContinue();
                return;
            }

            if (interstitialAd.isLoaded()) {
                // The listener is set just before show, so the callback that runs on close belongs
                // to this call and not to an earlier click.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // After the ad closes, the caller's action runs first, and then the next
                        // interstitial starts loading so a later click may find one ready.
                        callback.onContinue();
                        AdHelper.loadInterstitial(context,interstitialAd, adRequestCode);
                    }
                });
                // The ad is recorded as shown before show() is called.
                AdHelper.markAdShown(context,adRequestCode);
                interstitialAd.show();
            } else if(interstitialAd.isLoading()){
                callback.onContinue();
            } else{
                callback.onContinue();
                AdHelper.loadInterstitial(context,interstitialAd, adRequestCode);
            }

        } catch (Exception|Error e) {
            // Any failure in the ad path still lets the user's action happen.
            e.printStackTrace();
            callback.onContinue();
        }
    }

    /**
     * The adapter and the cab are both restored from the same Bundle that onSaveInstanceState
     * fills. This lets a selection and its contextual bar survive recreation. The adapter restores
     * its state before it is attached to the list.
     */
    private void initRecyclerView(Bundle savedInstanceState) {
        previewAdapter=new PreviewMainAdapter(this);
        previewAdapter.setListener(this);
        previewAdapter.restoreState(savedInstanceState);

        emptyView=(AppCompatTextView)findViewById(R.id.empty_view);
        recyclerView=(DragSelectRecyclerView)findViewById(R.id.list);
        // The number of grid columns comes from a resource, so it can differ by configuration.
        recyclerView.setLayoutManager(new GridLayoutManager(this,getResources().getInteger(R.integer.grid_line_num_main)));
        recyclerView.setAdapter(previewAdapter);

        int px = getResources().getDimensionPixelSize(R.dimen.grid_item_space);
        recyclerView.addItemDecoration(new SpaceItemDecoration(px));
        // restoreState may give back null when nothing was saved. onDragSelectionChanged then
        // builds the cab on demand.
        cab = MaterialCab.restoreState(savedInstanceState, this, this);
    }

    /**
     * Writes "No Ads" or "Free" into the drawer header's first view, based on AppInfo.isPro rather
     * than on the AppUtils flag the ad code checks.
     */
    private void updateProLabel(NavigationView navigationView){
        String proText="Free";
        if(AppInfo.isPro()){
            proText="No Ads";
        }
        View headerView = navigationView.getHeaderView(0);
        AppCompatTextView textView= (AppCompatTextView) headerView.findViewById(R.id.tv_app_pro);
        textView.setText(proText);
    }

    /**
     * Runs on a FolderLoaderThread, not on the UI thread. Only one level is scanned: each
     * subdirectory whose listing is null or empty gets a delete call and is skipped. Its regular
     * files ending in ".jpg" or ".png" are collected, a check that is case-sensitive.
     * Subdirectories with files but no images are skipped and left on disk. Example: A holds
     * a.jpg, b.png and n.txt, B is empty and C holds x.gif. Only A is listed, with a count of 2; B
     * is deleted and C is skipped.
     */
    private void loadFolders(String rootFolder)
    {
        File parentFile= new File(rootFolder);
        // Final because the Runnable posted below captures it.
        final ArrayList<ImageFolder> imageFolders = new ArrayList<ImageFolder>();
        File[] subFiles = parentFile.listFiles();
        if (subFiles != null) {
            for (File subFile : subFiles) {
                if(subFile.isDirectory()){
                    File[] files=subFile.listFiles();
                    if (files == null) {
                        subFile.delete();
                        continue;
                    }
                    if(files.length==0) {
                        subFile.delete();
                        continue;
                    }

                    ImageFolder folder = new ImageFolder();
                    for(File file:files){
                        if(!file.isDirectory()){
                            if(file.getPath().endsWith(".jpg")||file.getPath().endsWith(".png")){
                                // The cover is the first matching file in listFiles order, which
                                // the platform does not guarantee to be sorted.
                                if(folder.imagePaths.size()==0){
                                    folder.coverPath=file.getPath();
                                }
                                folder.imagePaths.add(file.getPath());
                            }
                        }
                    }

                    if(folder.imagePaths.size()==0){
                        continue;
                    }

                    folder.title=subFile.getName();
                    folder.imageCount=folder.imagePaths.size();
                    folder.path=subFile.getPath();
                    imageFolders.add(folder);
                }
            }
        }

        // Adapter and view updates must happen on the UI thread, so the list is handed over there.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showFolders(imageFolders);
            }
        });
    }

    /**
     * Modes: 1 is name A-Z, 2 is name Z-A, 3 puts the newest directory lastModified first and 4
     * puts the oldest first. For any other mode value no case matches and setFolders is not
     * called, so the adapter keeps its previous list.
     */
    private void showFolders(ArrayList<ImageFolder> imageFolders) {
        int sortMode= AppUtils.getFolderSortMode(MainActivity.this);
        switch (sortMode)
        {
            case 1:
                sortByName(imageFolders);
                previewAdapter.setFolders(imageFolders);
                break;
            case 2:
                sortByName(imageFolders);
                // Reversing the A-Z result gives Z-A, so both name modes share one comparator.
                Collections.reverse(imageFolders);
                previewAdapter.setFolders(imageFolders);
                break;
            case 3:
                Collections.sort(imageFolders, new Comparator<ImageFolder>() {
                    public int compare(ImageFolder folder1, ImageFolder folder2) {
                        File file1 = new File(folder1.path);
                        File file2 = new File(folder2.path);
                        long lm1=file1.lastModified();
                        long lm2=file2.lastModified();
                        // Arguments are swapped for a descending order. Example: with times 100
                        // and 200, compare(100, 200) returns Long.compare(200, 100) = 1, so the
                        // folder from 200 sorts first.
                        return Long.compare(lm2, lm1);
                    }
                });
                previewAdapter.setFolders(imageFolders);
                break;
            case 4:
                Collections.sort(imageFolders, new Comparator<ImageFolder>() {
                    public int compare(ImageFolder folder1, ImageFolder folder2) {
                        File file1 = new File(folder1.path);
                        File file2 = new File(folder2.path);
                        long lm1=file1.lastModified();
                        long lm2=file2.lastModified();
                        return Long.compare(lm1, lm2);
                    }
                });
                previewAdapter.setFolders(imageFolders);
                break;
        }


        // Checks the adapter's count after setFolders, so the empty text shows whenever the scan
        // found no image folders.
        if(previewAdapter.getItemCount()==0)
        {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and well before updateProLabel reads AppInfo.isPro.
        AppInfo.init(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must follow setContentView, because initAds looks up the banner container in the
        // inflated layout.
        initAds(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.generated_images);
        if (actionBar != null) {
            actionBar.setSubtitle(StorageUtils.getStorageLabel(this));
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // drawerLayout must be set before the navigation listener below can close it.
        initRecyclerView(savedInstanceState);

        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        // Setup drawer view
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                        drawerLayout.closeDrawers();
                        // The drawer is closed first, then the chosen item's action runs.
                        handleDrawerItem(menuItem.getItemId());
                        return true;
                    }
                });
        updateProLabel(navigationView);


        FloatingActionButton fab=(FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Intent i=new Intent(MainActivity.this,PickFileActivity.class);
                startActivity(i);
            }
        });

        // The rate prompt is requested only once this stored flag is true. The 2 is passed
        // straight through to RateDialog.
        SharedPreferences spPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean convertSucceeded=spPreferences.getBoolean("sp_if_convert_success",false);
        if(convertSucceeded)
        {
            RateDialog.maybeShowRatePrompt(this,getString(R.string.app_name),2);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Counterpart of the BitmapCacheManager.acquire call made in onResume.
        BitmapCacheManager.release(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The old mode is read before the new one is stored, so a reload happens only when the
        // mode actually changes. Menu ids map to modes as name_a_z 1, name_z_a 2, modify_time_asc
        // 3 and modify_time_desc 4.
        int sortMode=AppUtils.getFolderSortMode(MainActivity.this);
        switch (id)
        {
            case R.id.name_a_z:
                AppUtils.setFolderSortMode(MainActivity.this,1);
                item.setChecked(true);
                if(sortMode!=1)
                {
                    reloadFolders();
                }
                return true;

            case R.id.name_z_a:
                AppUtils.setFolderSortMode(MainActivity.this,2);
                item.setChecked(true);
                if(sortMode!=2)
                {
                    reloadFolders();
                }
                return true;

            case R.id.modify_time_asc:
                AppUtils.setFolderSortMode(MainActivity.this,3);
                item.setChecked(true);
                if(sortMode!=3)
                {
                    reloadFolders();
                }
                return true;

            case R.id.modify_time_desc:
                AppUtils.setFolderSortMode(MainActivity.this,4);
                item.setChecked(true);
                if(sortMode!=4)
                {
                    reloadFolders();
                }
                return true;

            case android.R.id.home:
                // The home button shows the menu icon set in onCreate and opens the navigation
                // drawer.
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
        }



        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Titles are built at runtime from a localized word plus a suffix, then the item matching
        // the stored mode is checked. A mode outside 1 to 4 leaves none checked.
        String nameStr=getString(R.string.name);
        menu.findItem(R.id.name_a_z).setTitle(nameStr+"  [A-Z]");
        menu.findItem(R.id.name_z_a).setTitle(nameStr+"  [Z-A]");
        String timeStr=getString(R.string.modify_time);
        menu.findItem(R.id.modify_time_asc).setTitle(timeStr+"  ↓");
        menu.findItem(R.id.modify_time_desc).setTitle(timeStr+"  ↑");

        int sortMode=AppUtils.getFolderSortMode(MainActivity.this);
        switch (sortMode)
        {
            case 1:
                menu.findItem(R.id.name_a_z).setChecked(true);
                break;
            case 2:
                menu.findItem(R.id.name_z_a).setChecked(true);
                break;
            case 3:
                menu.findItem(R.id.modify_time_asc).setChecked(true);
                break;
            case 4:
                menu.findItem(R.id.modify_time_desc).setChecked(true);
                break;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the activity returns to the front, so folders changed while another
        // screen was showing are scanned again.
        BitmapCacheManager.acquire(this,folderRoot);
        reloadFolders();
    }

    /**
     * Each reloadFolders call starts its own thread. If several overlap, each posts its own list
     * and the adapter shows whichever was posted last.
     */
    class FolderLoaderThread extends Thread{
        @Override
        public void run() {
            loadFolders(folderRoot);
        }
    }

    private void reloadFolders()
    {
        FolderLoaderThread folderLoaderThread=new FolderLoaderThread();
        folderLoaderThread.start();
    }

    /**
     * Compares lowercased titles with AppUtils.compareFileNames. If that call throws, the
     * comparator returns 1 and places the first folder after the second.
     */
    private void sortByName(ArrayList<ImageFolder> imageFolders)
    {
        Collections.sort(imageFolders, new Comparator<ImageFolder>() {
            public int compare(ImageFolder folder1, ImageFolder folder2) {
                int num=1;
                try {
                    num= AppUtils.compareFileNames(folder1.title.toLowerCase(),folder2.title.toLowerCase());
                }catch(Exception exp){exp.printStackTrace();}
                return num;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Stores what initRecyclerView restores: the adapter's selection and, when present, the
        // cab state.
        previewAdapter.saveState(out);
        if (cab != null) cab.saveState(out);
    }

    // Selection count changed: show, update or close the contextual action bar.
    @Override
    public void onDragSelectionChanged(int selectedCount) {
        // The cab is built the first time the count goes above zero and reused after that. Merge
        // is offered only for two or more folders and rename only for exactly one. Example: a
        // count of 3 shows merge, hides rename and puts 3 into the title.
        if(selectedCount>0){
            if(cab==null) {
                cab = new MaterialCab(MainActivity.this, R.id.cab_stub)
                        .setMenu(R.menu.menu_preview_main_action)
                        .setCloseDrawableRes(R.drawable.ic_action_navigation_close)
                        .start(MainActivity.this);
            }

            if(selectedCount==1)
            {
                cab.getMenu().findItem(R.id.action_merge).setVisible(false);
                cab.getMenu().findItem(R.id.action_rename).setVisible(true);
            }else {
                cab.getMenu().findItem(R.id.action_merge).setVisible(true);
                cab.getMenu().findItem(R.id.action_rename).setVisible(false);
            }
            cab.setTitleRes(R.string.select_count,selectedCount);

        } else {
            if (cab != null && cab.isActive()) {
                // The cab is set to null after finishing, so the next selection builds a fresh one
                // with its menu again.
                cab.reset().finish();
                cab = null;
            }
        }
    }

    /**
     * Copies every image of each selected folder into targetPath and, when deleteOld is true,
     * deletes each source folder once its images are copied. The work runs off the UI thread
     * behind a non-cancelable spinner. Afterward the UI thread clears the selection, reloads and
     * dismisses the spinner. Show and dismiss are guarded so a dialog failure, such as a window
     * that is gone, does not stop the merge.
     */
    public void mergeFolders(final boolean deleteOld,final String targetPath)
    {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.processing));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        try{
            progress.show();
        }catch(Exception exp){exp.printStackTrace();}

        List<Integer> selected = new ArrayList<>();
        Collections.addAll(selected, previewAdapter.getSelectedPositions());
        // Positions are sorted from highest to lowest, so folders are handled in reverse grid
        // order. Example: a selection of 1, 4 and 2 is handled as 4, 2, 1.
        Collections.<Integer>sort(selected, Collections.reverseOrder());

        //取出folders
        final List<ImageFolder> folders=new ArrayList<>();
        for(int position:selected){
            // Folders are resolved on the UI thread before the worker starts, so the worker never
            // touches the adapter.
            ImageFolder imageFolder=(ImageFolder) previewAdapter.getItem(position);
            folders.add(imageFolder);
        }

        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                for (ImageFolder folder:folders){
                    if(folder.imagePaths!=null){
                        for(String imagePath:folder.imagePaths){
                            String newFilePath=FileUtils.copyFile(imagePath,targetPath);
                            // Each copied file is scanned so the media store picks up the new
                            // path.
                            FileUtils.scanMediaFile(MainActivity.this,newFilePath);
                        }
                    }

                    if(deleteOld){
                        FileUtils.deleteFile(MainActivity.this,new File(folder.path));
                    }
                }

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        previewAdapter.clearSelection();
                        reloadFolders();
                        try{
                            progress.dismiss();
                        }catch(Exception exp){
                            exp.printStackTrace();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    // Contextual action bar item clicked.
    @Override
    public boolean onCabItemClicked(MenuItem item) {
        int itemId = item.getItemId();
        // The delete action asks for confirmation first. On confirm, deleteSelected deletes every
        // selected folder from disk.
        if (itemId == R.id.action_folder_delete) {
            // clearSelection must come after deleteSelected, because deleteSelected reads the
            // selected positions synchronously before starting its thread. Clearing first would
            // leave it nothing to delete.
            AppUtils.showDeleteConfirm(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteSelected();
                    previewAdapter.clearSelection();
                }
            });
        } else if (itemId == R.id.action_folder_select_all) {
            previewAdapter.selectAll();
        } else if (itemId == R.id.action_folder_select_none) {
            previewAdapter.clearSelection();
        } else if (itemId == R.id.action_merge) {
            // Leads to a keep-or-delete choice, then a name dialog, and only then to mergeFolders.
            showMergeOptions();
        } else if (itemId == R.id.action_rename) {
            renameSelected();
        }

        return true;
    }

    /**
     * Same pattern as mergeFolders: a non-cancelable spinner, positions resolved to folders on the
     * UI thread, and deletion on a worker thread. A reload and dismiss are then posted back to the
     * UI thread. Clearing the selection is left to the caller.
     */
    private void deleteSelected()
    {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.processing));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        try{
            progress.show();
        }catch(Exception exp){exp.printStackTrace();}

        List<Integer> selected = new ArrayList<>();
        Collections.addAll(selected, previewAdapter.getSelectedPositions());
        Collections.<Integer>sort(selected, Collections.reverseOrder());

        // The folders are resolved from the adapter here, on the UI thread, so a reload during
        // the deletes cannot change which folders go.
        final List<ImageFolder> folders=new ArrayList<>();
        for(int position:selected){
            folders.add((ImageFolder) previewAdapter.getItem(position));
        }
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                for (ImageFolder folder:folders){
                    FileUtils.deleteFile(MainActivity.this,new File(folder.path));
                }

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.reloadFolders();
                        try{
                            progress.dismiss();
                        }catch(Exception exp){
                            exp.printStackTrace();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Renames the first selected folder. The cab offers rename only when exactly one folder is
     * selected. Path, title and image list are copied into locals before the dialog opens, so
     * later reloads of the adapter cannot change what is renamed.
     */
    private void renameSelected()
    {
        final AppCompatEditText inputEditText=new AppCompatEditText(this);

        Integer[] selected = previewAdapter.getSelectedPositions();
        if(selected.length==0){
            return;
        }

        final int position=selected[0];

        final ImageFolder folder=(ImageFolder) previewAdapter.getItem(position);
        if(folder==null){
            return;
        }
        final String folderPath=folder.path;
        final String oldTitle=folder.title;
        final ArrayList<String> imagePaths=folder.imagePaths;


        // The buttons get empty listeners here. Their real handlers are set in onShow, because an
        // AlertDialog's default button handling closes the dialog. Replacing the button's own
        // click listener keeps the dialog open when the input is rejected.
        final AlertDialog dialog=new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.rename)
                .setView(inputEditText,40,15,40,15)
                .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {

                    }
                }).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(final DialogInterface shownDialog) {
                Button b=((AlertDialog) shownDialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Input is trimmed first. Empty input, a name equal to the old title
                        // ignoring case, and an empty path returned by renameFile each show a
                        // toast and keep the dialog open.
                        String newTitle=inputEditText.getText().toString().trim();
                        if(TextUtils.isEmpty(newTitle)){
                            Toast.makeText(MainActivity.this, R.string.rename_name_empty, Toast.LENGTH_SHORT).show();
                        }else{
                            if(newTitle.equalsIgnoreCase(oldTitle)){
                                Toast.makeText(MainActivity.this, R.string.rename_error, Toast.LENGTH_SHORT).show();
                            }else{
                                String newFolderPath= FileUtils.renameFile(folderPath,newTitle);
                                if(TextUtils.isEmpty(newFolderPath)){
                                    Toast.makeText(MainActivity.this, R.string.rename_error, Toast.LENGTH_SHORT).show();
                                }else{
                                    previewAdapter.clearSelection();
                                    reloadFolders();

                                    // Each image is scanned under both its new and its old path,
                                    // so the media store can add the moved file and drop the
                                    // missing one.
                                    for(String imagePath:imagePaths){
                                        String newFilePath;
                                        // The image's file name, cut from its last '/', is joined
                                        // to the new folder path.
                                        newFilePath=newFolderPath.endsWith(File.separator)?(newFolderPath+imagePath.substring(imagePath.lastIndexOf('/'))):(newFolderPath+File.separator+imagePath.substring(imagePath.lastIndexOf('/')));
                                        FileUtils.scanMediaFile(MainActivity.this,newFilePath);
                                        FileUtils.scanMediaFile(MainActivity.this,imagePath);
                                    }

                                    dialog.dismiss();
                                }
                            }
                        }
                    }
                });
                b=((AlertDialog)shownDialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });

        // The old title is filled in and fully selected on focus, so typing replaces it at once.
        inputEditText.setText(oldTitle);
        inputEditText.setSelectAllOnFocus(true);
        dialog.show();
        // The keyboard is asked for after show() so the input field is on screen.
        KeyboardHelper.showKeyboard(MainActivity.this, inputEditText);
        inputEditText.requestFocus();
    }

    // Contextual action bar finished.
    @Override
    public boolean onCabFinished(MaterialCab cab) {
        // However the cab closes, the selection is cleared too, so adapter and bar stay in step.
        previewAdapter.clearSelection();
        return true;
    }

    // Contextual action bar created.
    @Override
    public boolean onCabCreated(MaterialCab cab, Menu menu) {
        // Returning true lets the cab open.
        return true;
    }

    /**
     * Maps drawer item ids to actions: settings screen, feedback choices, user guide page, sharing
     * the app name and version as text, website and the store page of the pro package. Unknown ids
     * do nothing.
     */
    private void handleDrawerItem(int viewId) {

        if(viewId==R.id.main_nav_sub_settings)
        {
            Intent i=new Intent(MainActivity.this,SettingsActivity.class);
            startActivity(i);
        }else if(viewId == R.id.main_nav_sub_menu_feedback){
            showFeedbackOptions();
        }else if(viewId == R.id.main_nav_sub_menu_user_guide){
            IntentHelper.openUrl(this,"http://blog.appmaker.example/?p=144");
        }else if(viewId == R.id.main_nav_sub_menu_share){
            IntentHelper.shareText(this,getString(R.string.share_this_app_subject),getString(R.string.app_name)+" :"+IntentHelper.getVersionName(this)+"  \nWebsite :http://www.appmaker.example");
        }else if(viewId == R.id.main_nav_sub_menu_website){
            IntentHelper.openUrl(this,getString(R.string.website_link));
        }else if(viewId == R.id.main_nav_sub_menu_get_pro){
            IntentHelper.openStorePage(this,getString(R.string.pro_version_package));
        }
    }

    /**
     * Asks for the merged folder's name and keeps the dialog open on bad input, using the same
     * button technique as renameSelected. The name is appended straight to FileUtils.appDir with
     * no separator added, so the new folder sits under the scanned root and appears after the
     * reload. If createDirectory returns false, a toast shows and nothing is merged.
     */
    private void showMergeDialog(final boolean deleteOld)
    {
        final AppCompatEditText inputEditText=new AppCompatEditText(this);
        final AlertDialog dialog=new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.merge_new_folder_name)
                .setView(inputEditText,40,15,40,15)
                .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {

                    }
                }).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(final DialogInterface shownDialog) {
                Button b=((AlertDialog) shownDialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        String newTitle=inputEditText.getText().toString().trim();
                        if(TextUtils.isEmpty(newTitle)){
                            Toast.makeText(MainActivity.this, R.string.rename_name_empty, Toast.LENGTH_SHORT).show();
                        }else{
                            String newFolderPath=FileUtils.appDir+newTitle;
                            boolean created= FileUtils.createDirectory(newFolderPath);
                            if(!created){
                                Toast.makeText(MainActivity.this, R.string.rename_error, Toast.LENGTH_SHORT).show();
                            }else{
                                dialog.dismiss();
                                mergeFolders(deleteOld,newFolderPath);
                            }
                        }
                    }
                });
                b=((AlertDialog)shownDialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });

        inputEditText.setText("");
        inputEditText.setSelectAllOnFocus(true);
        dialog.show();
        KeyboardHelper.showKeyboard(MainActivity.this, inputEditText);
        inputEditText.requestFocus();
    }

    /**
     * Item 0 merges while keeping the source folders. Item 1 deletes each source folder after its
     * images are copied.
     */
    private void showMergeOptions()
    {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.merge)
                .setItems(new String[]{getString(R.string.merge_keep_old), getString(R.string.merge_delete_old)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int selectedItem) {
                        switch (selectedItem) {
                            case 0: {
                                showMergeDialog(false);
                            }
                            break;
                            case 1: {
                                showMergeDialog(true);
                            }
                            break;
                        }
                    }
                }).show();
    }

    /**
     * Does nothing when the adapter has no item at this position. Otherwise it passes the folder
     * path under the extra key exactly as spelled here, and any reader must use the same string.
     */
    private void openFolder(int position)
    {
        ImageFolder folder =(ImageFolder)previewAdapter.getItem(position);
        if(folder==null){
            return;
        }
        Intent i=new Intent(MainActivity.this,ImageGridActivity.class);
        i.putExtra("ex_image_foder_path",folder.path);
        startActivity(i);
    }

    /**
     * Option 0 starts an email with a fixed subject prefix and option 1 opens a feedback page.
     */
    private void showFeedbackOptions()
    {
        new AlertDialog.Builder(MainActivity.this)
            .setItems(new String[]{getString(R.string.send_email), getString(R.string.comment_on_blog)}, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: {
                            IntentHelper.sendEmail(MainActivity.this,"support@appmaker.example","X2IMG "+MainActivity.this.getString(R.string.feedback),"Hi:");
                            break;
                        }
                        case 1: {
                            IntentHelper.openUrl(MainActivity.this,"http://blog.appmaker.example/?p=108");
                            break;
                        }
                    }
                }
            }).show();

    }

    @Override
    public void onBackPressed() {
        // With a selection present, Back only clears it, which also closes the cab. Otherwise it
        // leaves as usual.
        if (previewAdapter.getSelectedCount() > 0) {
            previewAdapter.clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(final int position) {
        // While the cab is open, taps add or remove items from the selection instead of opening
        // folders. The position is final because the callback captures it.
        if (cab != null && cab.isActive()) {
            previewAdapter.toggleSelection(position);
        } else {

            showAdThen(this,new AdCallback() {
                @Override public void onContinue() {
                    openFolder(position);
                }
            });
        }
    }

    @Override
    public void onItemLongClick(int index) {
        // Starts drag selection at the pressed item. The list then selects items as the finger
        // moves and reports the count through onDragSelectionChanged.
        recyclerView.setDragSelectActive(true, index);
    }
}
