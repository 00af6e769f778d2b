// Stand-in for the Drive SDK FileContent: a local file to upload (its MIME type goes with the File metadata).
package com.huawei.cloud.base.http;

import java.io.File;

public class FileContent {
    private final File file;

    /**
     * The type is ignored here, unlike the SDK class, which keeps it as the content type.
     */
    public FileContent(String type, File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
