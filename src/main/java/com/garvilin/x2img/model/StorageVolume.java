/*
 * Describes a storage root by path and mount state, with a label and icon that follow the sdCard
 * flag.
 */
package com.garvilin.x2img.model;

import android.content.Context;
import android.os.Environment;

import com.garvilin.x2img.R;

public class StorageVolume {
    public String path;
    public String state;
    public boolean sdCard;
    public int iconRes = R.drawable.ic_folder_dir;

    public StorageVolume(String path) {
        this.path = path;
    }

    public String getDisplayName(Context context) {
        // The root path "/" is shown as it is; any other path gets the SD card or internal storage
        // label.
        return !"/".equalsIgnoreCase(path) ? context.getString(sdCard ? R.string.sd_card : R.string.internal_storage) : "/";
    }

    public void setSdCard(boolean sdCard) {
        this.sdCard = sdCard;
        // The icon is set here, so going through this setter keeps it in step with the flag.
        iconRes = this.sdCard ? R.drawable.ic_storage_sdcard : R.drawable.ic_storage;
    }

    public boolean isMounted() {
        // A null state is not mounted.
        return Environment.MEDIA_MOUNTED.equalsIgnoreCase(state);
    }
}
