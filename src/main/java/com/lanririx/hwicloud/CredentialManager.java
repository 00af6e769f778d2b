/*
 * Keeps one process-wide instance, created on the first getInstance call, which holds a single
 * Drive credential. getCredential returns null until init succeeds, and each later successful init
 * replaces the stored credential.
 */
package com.lanririx.hwicloud;

import android.content.Context;

import com.huawei.cloud.base.auth.DriveCredential;
import com.huawei.cloud.base.util.StringUtils;

import java.io.File;

public class CredentialManager {
    /**
     * A failing init leaves this unchanged, so an earlier credential stays in place.
     */
    private DriveCredential mCredential;

    private CredentialManager() {
    }

    /**
     * The JVM initializes this holder, and so creates the instance, only when getInstance first
     * reads sInstance. Class initialization makes that creation thread-safe without locking.
     */
    private static class InnerHolder {
        private static CredentialManager sInstance = new CredentialManager();
    }

    public static CredentialManager getInstance() {
        return InnerHolder.sInstance;
    }

    /*
     * Builds the Drive credential from the union ID and access token.
     * Returns 0 on success, 900150001 if either value is missing.
     */
    public int init(String unionID, String accessToken, DriveCredential.AccessMethod refresher) {
        if (StringUtils.isNullOrEmpty(unionID) || StringUtils.isNullOrEmpty(accessToken)) {
            return 900150001;
        }
        DriveCredential.Builder builder = new DriveCredential.Builder(unionID, refresher);
        // The access token is applied to the newly built credential before it is stored.
        mCredential = builder.build().setAccessToken(accessToken);
        return 0;
    }

    public DriveCredential getCredential() {
        return mCredential;
    }

    public void exit(Context context) {
        deleteFile(context.getCacheDir());
        deleteFile(context.getFilesDir());
    }

    private static void deleteFile(File file) {
        if (file == null || !file.exists() || !file.isDirectory()) {
            return;
        }
        File[] files = file.listFiles();
        if (files != null) {
            for (File temp : files) {
                deleteFile(temp);
            }
        }
    }
}
