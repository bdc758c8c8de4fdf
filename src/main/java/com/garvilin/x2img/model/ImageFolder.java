/*
 * Mutable record of one image folder; it starts with zero images and an empty path list.
 */
package com.garvilin.x2img.model;

import java.util.ArrayList;

public class ImageFolder {
    public int imageCount;
    public String coverPath;
    public ArrayList<String> imagePaths;
    public String title;
    public String path;

    public ImageFolder() {
        imageCount = 0;
        imagePaths = new ArrayList<String>();
    }
}
