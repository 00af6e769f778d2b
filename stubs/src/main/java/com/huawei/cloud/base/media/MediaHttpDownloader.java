// Stand-in for the Drive SDK MediaHttpDownloader: copies the requested byte range of a stored file.
package com.huawei.cloud.base.media;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaHttpDownloader {
    private long first;
    private long last = Long.MAX_VALUE - 1; // to the end

    public MediaHttpDownloader setContentRange(long first, long last) {
        this.first = first;
        this.last = last;
        return this;
    }

    /**
     * The flag is ignored, and both modes copy the requested range in one pass.
     */
    public MediaHttpDownloader setDirectDownloadEnabled(boolean directDownloadEnabled) {
        return this;
    }

    public void download(InputStream in, OutputStream out) throws IOException {
        long skipped = 0;
        while (skipped < first) {
            long n = in.skip(first - skipped);
            if (n <= 0) {
                return;
            }
            skipped += n;
        }
        byte[] buf = new byte[8192];
        long left = last - first + 1;
        int n;
        while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
            out.write(buf, 0, n);
            left -= n;
        }
        out.flush();
    }
}
