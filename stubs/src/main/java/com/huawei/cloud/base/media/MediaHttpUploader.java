// Stand-in for the Drive SDK MediaHttpUploader: upload mode switch (a local copy is always one piece).
package com.huawei.cloud.base.media;

public class MediaHttpUploader {
    public MediaHttpUploader setDirectUploadEnabled(boolean directUploadEnabled) {
        return this;
    }
}
