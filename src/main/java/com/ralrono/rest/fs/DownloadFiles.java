package com.ralrono.rest.fs;

import java.io.InputStream;

/**
 * A downloaded file: the name the server gave it and its content, readable while the reply is open.
 */
public class DownloadFiles {

    private final String fileName;
    private final InputStream content;

    public DownloadFiles(String fileName, InputStream content) {
        this.fileName = fileName;
        this.content = content;
    }

    public String getFileName() {
        return fileName;
    }

    public InputStream getContent() {
        return content;
    }
}
