/*
 * Plain mutable holder for a directory path and flags saying whether that directory and an index
 * exist. It checks nothing itself, so the flags are only as current as whoever set them.
 */
package com.ralrono.rest.settings;

public class DirectoryState {

    private String direPath;
    private boolean directoryExists;
    private boolean indexExists;

    public String getDirePath() {
        return direPath;
    }

    public void setDirPath(String direPath) {
        this.direPath = direPath;
    }

    public boolean isDirectoryExists() {
        return directoryExists;
    }

    public void setDirectoryExists(boolean directoryExists) {
        this.directoryExists = directoryExists;
    }

    public boolean isIndexExists() {
        return indexExists;
    }

    public void setIndexExists(boolean indexExists) {
        this.indexExists = indexExists;
    }

}
