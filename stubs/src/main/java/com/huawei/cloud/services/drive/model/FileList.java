// Stand-in for the Drive SDK model.FileList: one page of a file listing and the cursor to the next.
package com.huawei.cloud.services.drive.model;

import java.util.List;

public class FileList {
    private final List<File> files;
    private final String nextCursor;

    public FileList(List<File> files, String nextCursor) {
        this.files = files;
        this.nextCursor = nextCursor;
    }

    public List<File> getFiles() {
        return files;
    }

    public String getNextCursor() {
        return nextCursor;
    }
}
