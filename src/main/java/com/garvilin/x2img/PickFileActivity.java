/*
 * Lets the user browse device storage for documents and images and hand one to the conversion or
 * preview screens. onCreate reads the saved folder and volume from preferences, then shows either
 * a list of storage volumes or the file list of currentDir, depending on whether lastRootDir is
 * set. refreshTask rebuilds the list from currentDir on the main-thread handler, and list clicks
 * move currentDir or open a file's options dialog. When interstitial ads are enabled, a chosen
 * action runs after the ad closes or at once if none is ready. onStop writes the folder and volume
 * back for the next launch.
 */
package com.garvilin.x2img;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.garvilin.x2img.adapter.FileListAdapter;
import com.garvilin.x2img.model.FileEntry;
import com.garvilin.x2img.model.StorageVolume;
import com.garvilin.x2img.utils.AppUtils;
import com.garvilin.x2img.utils.FileUtils;
import com.garvilin.x2img.utils.StorageUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import garvilin.com.ads.AdHelper;
import garvilin.com.common.ToolbarBackActivity;

public class PickFileActivity extends ToolbarBackActivity {
	static interface AdCallback {
		void onComplete();
	}

	/**
	 * Static, so the browsed folder is shared by every instance in the process and survives
	 * recreation of this screen.
	 */
	private static File currentDir;
	AppCompatTextView folderText;
	SharedPreferences prefs;
	private File parentDir;
	private File[] subDirs;
	private File[] documents;
	private ListView listView;
	private LinearLayout rootDirsParent;
	private Handler handler;
	/**
	 * Remembers the first visible row for each folder path, so returning to a folder restores
	 * where the user was.
	 */
	private static Map<String, Integer> scrollPositions = new HashMap<>();
	private FileListAdapter adapter;
	private View currentFolderParent;

	private boolean showHidden = false;
	private String lastRootDir = null;
	private static int adPlacement = 1;

	private InterstitialAd interstitialAd;

	private void loadInterstitialAd(Context context) {
		try {
			if (!AppUtils.isFullVersion()) {
				interstitialAd = new InterstitialAd(context);
				interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				AdHelper.loadInterstitial(context, interstitialAd, adPlacement);
			}
		} catch (Exception | Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs callback exactly once per path: after the ad is closed when one is loaded, otherwise
	 * immediately. If no ad is loaded and none is loading, it also starts a new load, so a later
	 * action can show one. An exception still runs callback, so the action is never lost.
	 */
	private void showAdThen(Context context, final AdCallback callback) {
		try {
			if (!AppUtils.isFullVersion() && interstitialAd != null) {
				if (interstitialAd.isLoaded()) {
					interstitialAd.setAdListener(new AdListener() {
						@Override
						public void onAdClosed() {
							super.onAdClosed();
							callback.onComplete();
							// Reloads after closing because an interstitial is shown only once per
							// load.
							AdHelper.loadInterstitial(context, interstitialAd, adPlacement);
						}
					});
					AdHelper.markAdShown(context, adPlacement);
					interstitialAd.show();
				} else {
					if (interstitialAd.isLoading()) {
						callback.onComplete();
					} else {
						callback.onComplete();
						AdHelper.loadInterstitial(context, interstitialAd, adPlacement);
					}
				}
			} else {
				callback.onComplete();
			}
		} catch (Exception | Error e) {
			e.printStackTrace();
			callback.onComplete();
		}
	}

	private void showFileOptions(final File doc) {
		String outputTypeLabel = AppUtils.getOutputFileTypeLabel(PickFileActivity.this);
		final boolean isImage = isImageFile(doc);
		AlertDialog.Builder builder = new AlertDialog.Builder(PickFileActivity.this);

		// Option indices follow the array built below. Images get two entries, so
		// optionSelectPages is -1, which no clicked index can match. Documents get three, so
		// clicking index 1 opens the pro-only dialog.
		final int optionConvertAll = 0;
		final int optionSelectPages = isImage ? -1 : 1;
		final int optionPreview = isImage ? 1 : 2;
		String options[] = isImage ?
				new String[]{
						getString(R.string.convert_to_img) + outputTypeLabel,
						getString(R.string.simple_preview),
				} :
				new String[]{
						getString(R.string.convert_to_img) + outputTypeLabel,
						getString(R.string.select_pages_to_convert) + outputTypeLabel + "  " + getString(R.string.pro_only),
						getString(R.string.simple_preview),
				};
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == optionConvertAll) {
					showAdThen(PickFileActivity.this, new AdCallback() {
						@Override
						public void onComplete() {
							Intent intent = new Intent(PickFileActivity.this, ConvertActivity.class);
							intent.setAction(Intent.ACTION_VIEW);
							intent.setData(Uri.fromFile(doc));
							startActivity(intent);
						}
					});
				} else if (which == optionPreview) {
					showAdThen(PickFileActivity.this, new AdCallback() {
						@Override
						public void onComplete() {
							Intent intent = new Intent(PickFileActivity.this, PreviewActivity.class);
							intent.putExtra("intent_extra_file_path", doc.getAbsolutePath());
							startActivity(intent);
						}
					});
				} else if (which == optionSelectPages) {
					AppUtils.showProOnlyDialog(PickFileActivity.this);
				}
			}
		});
		builder.show();
	}


	private String getMimeType(File file) {
		String mimeType = "image/*";
		String fileName = file.getName().toLowerCase();
		if (fileName.endsWith(".pdf")) {
			mimeType = "application/pdf";
		} else if (fileName.endsWith(".xps")) {
			mimeType = "application/vnd.ms-xpsdocument";
		} else if (fileName.endsWith(".cbz")) {
			mimeType = "application/x-cbz";
		} else if (fileName.endsWith(".epub")) {
			mimeType = "application/epub";
		}
		return mimeType;
	}

	private boolean isImageFile(File file) {
		final String mimetype = getMimeType(file);
		return "image/*".equalsIgnoreCase(mimetype);
	}

	private void loadPreferences() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Both saved values are read before the permission check, so lastRootDir is kept even if
		// that check returns early.
		String theLastDir = prefs.getString("sp_the_last_dir", null);
		lastRootDir = prefs.getString("sp_last_root_dir", null);
		if (!AppUtils.hasStoragePermission(this)) {
			AppUtils.redirectToPermissionRequest(this);
			return;
		}
		// A missing or deleted volume clears lastRootDir, which makes updateVisibility show the
		// volume picker instead of a stale list.
		if (TextUtils.isEmpty(lastRootDir) || !FileUtils.fileExists(lastRootDir)) {
			lastRootDir = null;
		}
		if (!TextUtils.isEmpty(theLastDir) && FileUtils.fileExists(theLastDir)) {
			currentDir = new File(theLastDir);
		} else {
			// Falls back to external storage when no saved folder exists or it has since been
			// removed.
			currentDir = Environment.getExternalStorageDirectory();
		}
		showHidden = prefs.getBoolean("sp_show_hiden_file", false);
	}

	private void buildRootDirs() {
		rootDirsParent = (LinearLayout) findViewById(R.id.root_dir_parent);
		ArrayList<StorageVolume> storageVolumes = StorageUtils.listStorageVolumes(this);

		// Adds the filesystem root as a last entry and marks it mounted, so it always appears
		// after the detected volumes.
		StorageVolume root = new StorageVolume("/");
		root.state = Environment.MEDIA_MOUNTED;
		storageVolumes.add(root);

		storageVolumes.trimToSize();
		for (final StorageVolume volume : storageVolumes) {
			View view = getLayoutInflater().inflate(R.layout.root_dirs_item, null, true);
			AppCompatImageView imageView = (AppCompatImageView) view.findViewById(R.id.icon);
			imageView.setImageResource(volume.iconRes);

			AppCompatTextView title = (AppCompatTextView) view.findViewById(R.id.name);
			title.setText(volume.getDisplayName(this));

			AppCompatTextView subtitle = (AppCompatTextView) view.findViewById(R.id.subtitle);
			subtitle.setText(StorageUtils.describeSpace(this, volume.path));

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Setting lastRootDir is what switches updateVisibility from the volume picker
					// to the file list.
					lastRootDir = volume.path;
					currentDir = new File(volume.path);
					updateVisibility();
				}
			});
			rootDirsParent.addView(view);
		}
	}

	private void updateVisibility() {
		if (TextUtils.isEmpty(lastRootDir)) {
			currentFolderParent.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.GONE);
			rootDirsParent.setVisibility(View.VISIBLE);
		} else {
			// Each call to setupFileList builds a fresh refreshTask and starts an observer on the
			// folder that is current at that moment.
			setupFileList();
			currentFolderParent.setVisibility(View.VISIBLE);
			listView.setVisibility(View.VISIBLE);
			rootDirsParent.setVisibility(View.GONE);
		}
	}

	private void initViews() {
		buildRootDirs();
		handler = new Handler();
		listView = (ListView) findViewById(android.R.id.list);
		currentFolderParent = findViewById(R.id.current_folder_parent);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Saves the scroll offset before currentDir changes, so the key is the folder
				// being left.
				scrollPositions.put(currentDir.getAbsolutePath(), listView.getFirstVisiblePosition());

				// Row 0 is always the parent entry. At the volume's own root the path equals
				// lastRootDir, so going up returns to the volume picker instead of leaving the
				// volume.
				if (position < 1) {
					if (currentDir.getAbsolutePath().equalsIgnoreCase(lastRootDir)) {
						lastRootDir = null;
						updateVisibility();
					} else {
						currentDir = parentDir;
						handler.post(refreshTask);
					}
				} else {
					// Rows after the parent entry list subDirs first, then documents. For example,
					// with two subfolders, row 3 becomes 2 here, is not below 2, and so becomes
					// documents[0].
					position -= 1;
					if (position < subDirs.length) {
						currentDir = subDirs[position];
						handler.post(refreshTask);
					} else {
						position -= subDirs.length;
						final File doc = documents[position];
						showFileOptions(doc);
					}
				}
			}
		});
		adapter = new FileListAdapter(getLayoutInflater());
		listView.setAdapter(adapter);

		updateVisibility();
	}

	private Runnable refreshTask;

	private void setupFileList() {
		refreshTask = new Runnable() {
			@Override
			public void run() {
				// Runs on the handler, after onCreate has assigned folderText, because
				// setupFileList only posts this task.
				folderText.setText(currentDir.toString());
				parentDir = currentDir.getParentFile();
				subDirs = currentDir.listFiles(new FileFilter() {
					@Override
					public boolean accept(File file) {
						return (showHidden || !file.isHidden()) && file.isDirectory();
					}
				});
				// listFiles returns null when the folder can't be read, so an empty array keeps
				// the length checks in the click handler valid.
				if (subDirs == null) {
					subDirs = new File[0];
				}

				documents = currentDir.listFiles(new FileFilter() {
					@Override
					public boolean accept(File file) {
						if (file.isDirectory()) {
							return false;
						} else {
							if (showHidden || !file.isHidden()) {
								String fileName = file.getName().toLowerCase();
								return fileName.endsWith(".pdf") || fileName.endsWith(".epub")
										|| fileName.endsWith(".xps") || fileName.endsWith(".cbz")
										|| fileName.endsWith(".png") || fileName.endsWith(".jpe") || fileName.endsWith(".jpeg") || fileName.endsWith(".jpg")
										|| fileName.endsWith(".jfif") || fileName.endsWith(".jfif-tbnl")
										|| fileName.endsWith(".tif") || fileName.endsWith(".tiff");
							}
						}
						return false;
					}
				});
				if (documents == null) {
					documents = new File[0];
				}

				Comparator<File> nameComparator = new Comparator<File>() {
					@Override
					public int compare(File lhs, File rhs) {
						return compareFiles(lhs, rhs);
					}

					public int compareFiles(File lhs, File rhs) {
						return lhs.getName().compareToIgnoreCase(rhs.getName());
					}
				};
				// Sorting ignores case, so "apple.pdf" comes before "Banana.pdf". The order must
				// match the rows added below for the click index mapping to hold.
				Arrays.sort(documents, nameComparator);
				Arrays.sort(subDirs, nameComparator);

				adapter.clear();
				// The parent entry is added even at the filesystem root, where parentDir is null.
				adapter.add(new FileEntry(FileEntry.FileType.PARENT, "···"));
				for (File dir : subDirs) {
					adapter.add(new FileEntry(FileEntry.FileType.DIR, dir.getName()));
				}
				for (File doc : documents) {
					adapter.add(new FileEntry(FileEntry.FileType.DOC, doc.getName()));
				}
				restoreScrollPosition();
			}
		};
		// Posting defers the first build to the next main-loop pass instead of running it inline.
		handler.post(refreshTask);

		// watch current dir
		FileObserver observer = new FileObserver(currentDir.getPath(), FileObserver.CREATE | FileObserver.DELETE) {
			@Override
			public void onEvent(int event, String path) {
				// Observer events arrive on a background thread, so the rebuild is posted to the
				// main thread, where views may be touched.
				handler.post(refreshTask);
			}
		};
		observer.startWatching();
	}

	private void restoreScrollPosition() {
		String cwd = currentDir.getAbsolutePath();
		try {
			if (scrollPositions.containsKey(cwd)) {
				// A saved offset larger than the new row count is passed as is, and any exception
				// here is only logged.
				listView.setSelection(scrollPositions.get(cwd));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadPreferences();
		// loadPreferences has finished this screen for the permission request.
		if (isFinishing())
			return;
		setContentView(R.layout.activity_pick_file);

		loadInterstitialAd(this);

		// layout
		setupToolbar();
		initViews();

		toolbar.setTitle(R.string.pick_file_to_convert);
		toolbar.setSubtitle(R.string.support_file_format);

		folderText = (AppCompatTextView) findViewById(R.id.foloderTv);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_pick_file, menu);
		final MenuItem showHideFileMenu = menu.findItem(R.id.show_hide_file);
		showHideFileMenu.setChecked(showHidden);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.show_hide_file) {
			// isChecked still holds the old state when the click arrives, so negating it gives the
			// new setting.
			showHidden = !item.isChecked();
			PreferenceManager.getDefaultSharedPreferences(PickFileActivity.this)
					.edit()
					.putBoolean("sp_show_hiden_file", showHidden)
					.commit();
			// Re-running refreshTask applies the new filter to the same folder without touching
			// the scroll map.
			handler.post(refreshTask);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem showHideFileMenu = menu.findItem(R.id.show_hide_file);
		showHideFileMenu.setChecked(showHidden);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStop() {
		// commit writes synchronously, so the values are stored before the screen stops.
		// loadPreferences reads them on the next creation.
		prefs.edit()
				.putString("sp_the_last_dir", currentDir.toString())
				.putString("sp_last_root_dir", lastRootDir)
				.commit();
		super.onStop();
	}
}
