package com.garvilin.x2img.model;

/**
 * One row of the file picker: the "···" parent row, a folder or a document.
 */
public class FileEntry {
    public enum FileType {PARENT, DIR, DOC}

    public FileType type;
    public String name;

    public FileEntry(FileType type, String name) {
        this.type = type;
        this.name = name;
    }
}
