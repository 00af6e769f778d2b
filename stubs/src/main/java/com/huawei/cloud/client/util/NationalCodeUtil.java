// Stand-in for the Drive SDK NationalCodeUtil: asks the Drive server's about endpoint for the national code and caches it per union id.
package com.huawei.cloud.client.util;

import android.content.Context;

import com.huawei.cloud.base.auth.DriveCredential;
import com.huawei.cloud.base.util.Logger;
import com.huawei.cloud.base.util.store.DataStore;
import com.huawei.cloud.services.drive.model.About;
import com.huawei.hms.framework.network.restclient.httpclient.HttpClientProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Request;
import okhttp3.Response;

public class NationalCodeUtil {
    private static final Logger logger = Logger.getLogger("NationalCodeUtil");

    private static final long VALID_PERIOD = 24 * 3600 * 1000L;

    public static long invalidTime;

    public static About requestNationalCode(Context context, DriveCredential credential, String driveUrl) {
        Request request = new Request.Builder().url(driveUrl + "drive/v1/about?fields=*")
                .header("Authorization", "Bearer " + credential.getAccessToken()).build();
        try (Response response = HttpClientProvider.getInstance().getClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                logger.e("about request failed: " + response.code());
                return null;
            }
            JSONObject json = new JSONObject(response.body().string());
            About about = new About();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                about.put(key, json.get(key));
            }
            return about;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            logger.e("about request failed: " + e);
            return null;
        }
    }

    public static String getValue(About about, String key) {
        Object value = about == null ? null : about.get(key);
        return value == null ? null : value.toString();
    }

    public static void saveNationalCode(DataStore dataStore, String unionId, String code, String domain, long now) {
        invalidTime = now + VALID_PERIOD;
        if (dataStore == null) {
            return;
        }
        try {
            dataStore.set(unionId, code);
            dataStore.set(unionId + "_time", String.valueOf(invalidTime));
            dataStore.set(unionId + "_domain", domain);
        } catch (IOException e) {
            logger.e("save national code failed: " + e);
        }
    }
}
