// Stand-in for the HiAnalytics SDK configuration: sets the collect URL of each event channel.
package com.huawei.hianalytics.hms;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class HiAnalyticsConf {
    public static class Builder {
        private final Map<Integer, String> collectUrls = new HashMap<>();

        public Builder(Context context) {
        }

        public Builder setCollectURL(int type, String url) {
            collectUrls.put(type, url);
            return this;
        }

        public void refresh(boolean force) {
            HiAnalytics.init(collectUrls);
        }

        public void create() {
            HiAnalytics.init(collectUrls);
        }
    }
}
