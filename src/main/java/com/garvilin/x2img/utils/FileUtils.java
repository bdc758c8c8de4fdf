/*
 * Handles files under the app's X2IMG folder on primary external storage. It renames while keeping
 * the extension, deletes recursively, and copies into a directory with numbered names instead of
 * overwriting, alongside string helpers for parent path, extension and base name. A boolean
 * preference, true by default, controls gallery visibility. While it is set, scanMediaFile skips
 * the media scanner, and updateNoMediaFile creates a .nomedia marker in the app folder; when it is
 * cleared, the marker is deleted. setHideImagesInGallery writes the preference and then syncs the
 * marker, keeping the two in step.
 */
package com.garvilin.x2img.utils;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import garvilin.com.common.IntentHelper;

public class FileUtils {

    /**
     * Read once when the class loads, so every path below is built from this value.
     */
    public static final String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static final String appDir = externalStorageDir + "/X2IMG/";

    public static final String noMediaFilePath = appDir + ".nomedia";

    public static boolean isAppDirReady() {
        return IntentHelper.checkPath(appDir);
    }

    /**
     * Returns the new path, or null when either argument is empty, the target path already exists,
     * or renaming fails or throws. A file keeps its extension with its dot ("a.jpg" renamed to "b"
     * gives "b.jpg"); a directory, or a file whose name has no dot, takes newName as given.
     */
    public static String renameFile(String filePath, String newName) {
        String newFilePath = null;
        if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(newName)) {
            File file = new File(filePath);
            if (file.isFile() && file.getName().contains(".")) {
                String ext = file.getName().substring(file.getName().lastIndexOf("."));
                newName += ext;
            }
            // The parent comes from the last '/', and joinPath puts a separator back, so
            // "/a/x.jpg" renamed to "y" targets "/a/y.jpg".
            String parentPath = getParentPath(filePath);
            String targetPath = joinPath(parentPath, newName);
            File newFile = new File(targetPath);
            // only rename when nothing occupies the target path yet
            if (newFile == null || !newFile.exists()) {
                try {
                    // renameTo reports failure by returning false rather than throwing, in which
                    // case null is returned.
                    if (file.renameTo(new File(targetPath)))
                        newFilePath = targetPath;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return newFilePath;
    }

    /**
     * Deletes depth-first, children before their directory, because a directory must be empty to
     * be deleted. Every deleted path is passed to the media scanner so the gallery can drop it. A
     * path that does not exist matches neither branch and is left alone.
     */
    public static void deleteFile(Activity context, File file) {
        if (file.isFile()) {
            String filePath = file.getAbsolutePath();
            file.delete();
            scanMediaFile(context, filePath);
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length != 0) {
                for (File f : files) {
                    deleteFile(context, f);
                }
                String dirPath = file.getAbsolutePath();
                file.delete();
                scanMediaFile(context, dirPath);
            } else {
                String path = file.getAbsolutePath();
                file.delete();
                scanMediaFile(context, path);
            }
        }
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Skipped whenever gallery hiding is on. The scan runs asynchronously, the completion listener
     * does nothing, and exceptions are printed.
     */
    public static void scanMediaFile(Context context, String filePath) {
        if (!TextUtils.isEmpty(filePath) && !isHideImagesInGallery(context)) {
            try {
                MediaScannerConnection.scanFile(context, new String[]{filePath}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false whenever the path already exists, even as a directory, so true means it was
     * created by this call.
     */
    public static boolean createDirectory(String path) {
        File directory = new File(path);
        if (!directory.exists()) {
            return directory.mkdirs();
        } else {
            return false;
        }
    }

    /**
     * Splits only on '/', so "/a/b.jpg" gives "/a" while "b.jpg" and "/b.jpg" both give "".
     */
    public static String getParentPath(String filePath) {
        String parentPath = "";
        int index = filePath.lastIndexOf('/');
        if (index != -1) {
            parentPath = filePath.substring(0, index);
        }
        return parentPath;
    }

    /**
     * Adds a separator only when one is missing: "/a" and "/a/" both give "/a/b.jpg". An empty
     * path gives "/b.jpg".
     */
    public static String joinPath(String path, String fileName) {
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }
        return path + fileName;
    }

    /**
     * Returns the text after the last dot with no dot, so "a.tar.gz" gives "gz" and "readme" gives
     * "".
     */
    public static String getExtension(String fileName) {
        String ext = "";
        int index = fileName.lastIndexOf('.');
        if (index != -1) {
            ext = fileName.substring(index + 1, fileName.length());
        }
        return ext;
    }

    /**
     * Cuts at the last dot, so "a.tar.gz" gives "a.tar". A name with no dot gives "" rather than
     * the whole name.
     */
    public static String getNameWithoutExtension(String fileName) {
        String result = "";
        int index = fileName.lastIndexOf('.');
        if (index != -1) {
            result = fileName.substring(0, index);
        }
        return result;
    }

    /**
     * targetPath is a directory, created if needed. The copy keeps the source name unless that
     * name is taken, and the full path of the new file is returned. Null is returned for a missing
     * or directory source or on any failure.
     */
    public static String copyFile(String sourcePath, String targetPath) {
        String destPath = null;
        File sourceFile = new File(sourcePath);
        if (sourceFile.exists() && !sourceFile.isDirectory()) {
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                fis = new FileInputStream(sourceFile);
                File targetDir = new File(targetPath);
                // The early return still runs the finally block, which closes the already opened
                // input stream.
                if (!targetDir.exists() && !targetDir.mkdirs()) {
                    return null;
                }
                destPath = joinPath(targetPath, sourceFile.getName());
                File destFile = new File(destPath);

                // append " 1", " 2", ... to the name until it no longer collides
                int index = 1;
                while (destFile.exists()) {
                    // "a.jpg" becomes "a 1.jpg", then "a 2.jpg", and so on; "a" becomes "a 1".
                    String destName = sourceFile.getName().contains(".")
                            ? getNameWithoutExtension(sourceFile.getName()) + " " + (index++) + "." + getExtension(sourceFile.getName())
                            : sourceFile.getName() + " " + (index++);
                    // For example, if "a.jpg" and "a 1.jpg" both exist, the loop ends at "a
                    // 2.jpg".
                    destPath = joinPath(targetPath, destName);
                    destFile = new File(destPath);
                }

                // createNewFile returns false if the chosen name has been taken since the exists
                // check, and the copy is then abandoned with a null result.
                if (destFile.createNewFile()) {
                    fos = new FileOutputStream(destFile);
                    // Copies in 100 KB chunks until read returns -1 at end of stream.
                    byte[] buf = new byte[1024 * 100];
                    int bytesRead;
                    while ((bytesRead = fis.read(buf, 0, buf.length)) != -1) {
                        fos.write(buf, 0, bytesRead);
                    }
                } else {
                    destPath = null;
                }
            } catch (FileNotFoundException e) {
                destPath = null;
                e.printStackTrace();
            } catch (IOException e) {
                destPath = null;
                e.printStackTrace();
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return destPath;
    }

    public static void setHideImagesInGallery(Context context, boolean enable) {
        // commit writes synchronously, so updateNoMediaFile below reads the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("sp_hide_images_in_gallery", enable).commit();
        updateNoMediaFile(context);
    }

    public static boolean isHideImagesInGallery(Context context) {
        // Defaults to true, so images are hidden until the user turns this off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "sp_hide_images_in_gallery", true);
    }

    // a .nomedia file in the app directory keeps its images out of the gallery
    public static void updateNoMediaFile(Context context) {
        boolean hide = isHideImagesInGallery(context);
        // The marker is deleted if it exists while hiding is off and created if it is missing
        // while hiding is on. In the other two cases it is left as it is, and a failed create is
        // only printed.
        if (fileExists(noMediaFilePath)) {
            if (!hide) {
                File file = new File(noMediaFilePath);
                file.delete();
            }
        } else if (hide) {
            try {
                File file = new File(noMediaFilePath);
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
