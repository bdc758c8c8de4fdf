package com.garvilin.x2img;

import android.app.Activity;
import android.app.Application;

import com.garvilin.x2img.utils.FileUtils;

public class X2ImgApplication extends Application {

    /**
     * Called once the user grants storage access: the app folder is created and its .nomedia
     * file follows the "hide images in gallery" setting.
     */
    public static void onStoragePermissionGranted(Activity activity) {
        if (FileUtils.isAppDirReady()) {
            FileUtils.updateNoMediaFile(activity);
        }
    }
}
