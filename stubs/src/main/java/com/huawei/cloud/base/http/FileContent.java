// Stand-in for the Drive SDK FileContent: a local file to upload and its MIME type.
package com.huawei.cloud.base.http;

import java.io.File;

public class FileContent {
    private final String type;
    private final File file;

    public FileContent(String type, File file) {
        this.type = type;
        this.file = file;
    }

    public String getType() {
        return type;
    }

    public File getFile() {
        return file;
    }
}
