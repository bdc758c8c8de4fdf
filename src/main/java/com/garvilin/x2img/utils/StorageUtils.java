/*
 * Provides storage helpers for display: byte counts formatted as B/KB/MB/GB, an "available of
 * total" text for a path from StatFs, and a list of mounted storage volumes. The volume list comes
 * from reflection on StorageManager, each volume marked as SD card when reported removable. If
 * nothing usable is found, the list falls back to the primary external storage. getStorageLabel
 * names the storage kind by removability and appends the app folder.
 */
package com.garvilin.x2img.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import com.garvilin.x2img.R;
import com.garvilin.x2img.model.StorageVolume;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class StorageUtils {

    /**
     * Thresholds are powers of 1024, so 1536 gives "1.5KB" and 5368709120 gives "5.00GB".
     * String.format uses the default locale, so the decimal mark follows it.
     */
    public static String formatSize(long size) {
        float scaledSize;
        if (size < 1024L) {
            return String.format("%dB", size);
        } else if (size < 1048576L) {
            scaledSize = ((float) size) / 1024;
            return String.format("%.1fKB", scaledSize);
        } else if (size < 1073741824) {
            scaledSize = ((float) size) / 1024 / 1024;
            return String.format("%.1fMB", scaledSize);
        } else {
            scaledSize = ((float) size) / 1024 / 1024 / 1024;
            return String.format("%.2fGB", scaledSize);
        }
    }

    public static String describeSpace(Context context, String path) {
        // The root path gets a fixed resource label without querying StatFs.
        if ("/".equalsIgnoreCase(path)) {
            return context.getString(R.string.system_root_dir);
        }
        StatFs statFs = new StatFs(path);
        long totalSize = 0;
        long availableSize = 0;
        // The long getters exist from API 18. Below that, the int results are widened before
        // multiplying: 4096-byte blocks times 1000000 blocks is 4096000000, past the int range.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            totalSize = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
            availableSize = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
        } else {
            totalSize = ((long) statFs.getBlockCount()) * ((long) statFs.getBlockSize());
            // Multiplying the int block count by a long block size promotes the product to long.
            availableSize = statFs.getAvailableBlocks() * ((long) statFs.getBlockSize());
        }
        // A zero total yields an empty string instead of a "0B of 0B" text.
        if (totalSize == 0) {
            return "";
        }
        return String.format(context.getString(R.string.available_space_of), formatSize(availableSize),
                formatSize(totalSize));
    }

    public static ArrayList<StorageVolume> listStorageVolumes(Context context) {
        ArrayList<StorageVolume> volumes = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StorageManager manager = (StorageManager) context
                    .getSystemService(Context.STORAGE_SERVICE);
            // the volume list and volume state are hidden APIs, reached through reflection
            try {
                // Each volume is read through getPath, isRemovable and getVolumeState by
                // reflection. Any reflective failure caught below ends the scan, keeping the
                // volumes already added.
                Method getVolumeList = StorageManager.class.getMethod("getVolumeList");
                getVolumeList.setAccessible(true);
                Object[] list = (Object[]) getVolumeList.invoke(manager);
                if (list != null) {
                    for (Object obj : list) {
                        String path = (String) obj.getClass().getMethod("getPath").invoke(obj);
                        StorageVolume volume = new StorageVolume(path);
                        File file = new File(volume.path);
                        // Paths that do not exist or are not directories are skipped before any
                        // state lookup.
                        if (file.exists() && file.isDirectory()) {
                            Method isRemovable = obj.getClass().getMethod("isRemovable");
                            try {
                                Method getVolumeState = StorageManager.class.getMethod("getVolumeState", String.class);
                                // If the state lookup throws, the error is only printed, and
                                // volume.state stays as the constructor left it before isMounted
                                // decides.
                                String state = (String) getVolumeState.invoke(manager, volume.path);
                                volume.state = state;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (volume.isMounted()) {
                                // The removable flag decides whether the volume is shown as an SD
                                // card.
                                boolean removable = (Boolean) isRemovable.invoke(obj);
                                volume.setSdCard(removable);
                                volumes.add(volume);
                            }
                        }

                    }
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        // fall back to the primary external storage
        if (volumes.size() == 0) {
            // The fallback volume is marked mounted without checking its actual state.
            StorageVolume volume = new StorageVolume(FileUtils.externalStorageDir);
            volume.state = Environment.MEDIA_MOUNTED;
            volume.setSdCard(isExternalStorageRemovable());
            volumes.add(volume);
        }
        // Drops the list's spare capacity, since it is not grown after this point.
        volumes.trimToSize();

        return volumes;
    }

    public static boolean isExternalStorageRemovable() {
        // Before Gingerbread the removability query is unavailable, and storage is treated as
        // removable.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) || Environment.isExternalStorageRemovable();
    }

    public static String getStorageLabel(Context context) {
        // Yields the SD card or internal storage text followed by " >> /X2IMG/", the same folder
        // name that FileUtils.appDir uses.
        return new StringBuilder()
                .append(
                        isExternalStorageRemovable() ? context
                                .getString(R.string.sd_card) : context
                                .getString(R.string.internal_storage))
                .append(" >> ").append("/X2IMG/").toString();
    }
}
