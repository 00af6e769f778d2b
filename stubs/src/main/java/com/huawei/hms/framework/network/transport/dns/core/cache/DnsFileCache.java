// Stand-in for the HMS DnsFileCache: resolved addresses kept in a properties file in the app's cache dir.
package com.huawei.hms.framework.network.transport.dns.core.cache;

import android.content.Context;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.network.transport.dns.core.resolver.model.DnsResult;
import com.huawei.hms.framework.network.util.ContextHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

public class DnsFileCache {
    public static synchronized DnsResult load(String host) {
        DnsResult result = new DnsResult();
        String ips = read().getProperty(host);
        if (ips != null && !ips.isEmpty()) {
            result.getIpList().addAll(Arrays.asList(ips.split(",")));
        }
        return result;
    }

    public static synchronized void save(String host, DnsResult result) {
        File file = file();
        if (file == null) {
            return;
        }
        Properties properties = read();
        properties.setProperty(host, String.join(",", result.getIpList()));
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            Logger.w("DnsFileCache", "save failed", e);
        }
    }

    private static Properties read() {
        Properties properties = new Properties();
        File file = file();
        if (file != null && file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                Logger.w("DnsFileCache", "load failed", e);
            }
        }
        return properties;
    }

    private static File file() {
        Context context = ContextHolder.getContext();
        return context == null ? null : new File(context.getCacheDir(), "dns_cache.properties");
    }
}
