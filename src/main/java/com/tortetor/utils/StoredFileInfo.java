/*
 * Holds read-only metadata about a stored file. The constructor copies source into both source and
 * filePath and always sets temporary to false.
 */
package com.tortetor.utils;

import java.io.File;

public class StoredFileInfo {
    public final String name;
    public final String source;
    public final String filePath;
    public final boolean temporary;
    public final int version;
    public final long timestamp;
    public final File file;

    public StoredFileInfo(String name, File file, String source, int version, long timestamp) {
        this.name = name;
        this.source = source;
        this.filePath = source;
        this.version = version;
        this.temporary = false;
        this.file = file;
        this.timestamp = timestamp;
    }
}
