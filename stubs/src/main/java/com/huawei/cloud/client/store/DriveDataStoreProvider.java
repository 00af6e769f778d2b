// Stand-in for the Drive SDK DriveDataStoreProvider: String stores kept as properties files in AppInfo.cacheDir (else java.io.tmpdir).
package com.huawei.cloud.client.store;

import com.huawei.cloud.base.util.store.AbstractDataStore;
import com.huawei.cloud.base.util.store.DataStore;
import com.huawei.cloud.base.util.store.DataStoreFactory;
import com.huawei.cloud.client.util.AppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;

public class DriveDataStoreProvider implements DataStoreFactory {
    private static final DriveDataStoreProvider FACTORY = new DriveDataStoreProvider();

    public static DataStore getDataStore(String id) throws IOException {
        File dir = AppInfo.cacheDir != null ? AppInfo.cacheDir : new File(System.getProperty("java.io.tmpdir"));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("no store dir " + dir);
        }
        return new FileDataStore(id, new File(dir, "drive_" + id + ".properties"));
    }

    private static class FileDataStore extends AbstractDataStore<String> {
        private final File file;

        FileDataStore(String id, File file) {
            super(FACTORY, id);
            this.file = file;
        }

        private Properties load() throws IOException {
            Properties properties = new Properties();
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                }
            }
            return properties;
        }

        @Override
        public synchronized String get(String key) throws IOException {
            return load().getProperty(key);
        }

        @Override
        public synchronized Collection<String> values() throws IOException {
            return (Collection) load().values();
        }

        @Override
        public synchronized Set<String> keySet() throws IOException {
            return load().stringPropertyNames();
        }

        @Override
        public synchronized DataStore<String> set(String key, String value) throws IOException {
            Properties properties = load();
            if (value == null) {
                properties.remove(key);
            } else {
                properties.setProperty(key, value);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                properties.store(out, null);
            }
            return this;
        }
    }
}
