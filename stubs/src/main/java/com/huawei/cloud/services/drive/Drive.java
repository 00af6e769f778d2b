// Stand-in for the Drive SDK Drive service: a Drive kept in a local folder (setting "drive.stub.dir", default <app data>/drive-stub), metadata in its index.json.
package com.huawei.cloud.services.drive;

import android.content.Context;

import com.huawei.cloud.base.auth.DriveCredential;
import com.huawei.cloud.base.http.FileContent;
import com.huawei.cloud.base.media.MediaHttpDownloader;
import com.huawei.cloud.base.media.MediaHttpUploader;
import com.huawei.cloud.base.util.DateTime;
import com.huawei.cloud.base.util.StringUtils;
import com.huawei.cloud.services.drive.model.File;
import com.huawei.cloud.services.drive.model.FileList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps files in a local folder and their metadata as one JSON array in index.json, guarded by a
 * single static lock, instead of sending requests to the Drive server as the SDK does; a request
 * only checks that the credential has a non-empty access token.
 */
public class Drive {
    private static final Object LOCK = new Object();
    private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*(!=|=)\\s*'([^']*)'\\s*");
    private final DriveCredential credential;
    private final java.io.File dir;

    private Drive(DriveCredential credential, java.io.File dir) {
        this.credential = credential;
        this.dir = dir;
    }

    public static class Builder {
        private final DriveCredential credential;
        private final Context context;

        public Builder(DriveCredential credential, Context context) {
            this.credential = credential;
            this.context = context;
        }

        public Drive build() {
            String dir = System.getProperty("drive.stub.dir");
            return new Drive(credential, dir != null ? new java.io.File(dir)
                    : new java.io.File(context.getFilesDir().getParentFile(), "drive-stub"));
        }
    }

    public About about() {
        return new About();
    }

    public Files files() {
        return new Files();
    }

    public class About {
        public Get get() {
            return new Get();
        }

        public class Get {
            /**
             * The fields argument is ignored here, while the SDK passes it to the server to choose
             * which fields come back.
             */
            public Get setFields(String fields) {
                return this;
            }

            public com.huawei.cloud.services.drive.model.About execute() throws IOException {
                checkSignedIn();
                com.huawei.cloud.services.drive.model.About about = new com.huawei.cloud.services.drive.model.About();
                // Only needUpdate=false is returned, not the account and service details the
                // server's About carries.
                about.put("needUpdate", false);
                return about;
            }
        }
    }

    public class Files {
        public Create create(File file) {
            return new Create(file, null);
        }

        public Create create(File file, FileContent content) {
            return new Create(file, content);
        }

        public Update update(String fileId, File file, FileContent content) {
            return new Update(fileId, file, content);
        }

        public List list() {
            return new List();
        }

        public Get get(String fileId) {
            return new Get(fileId);
        }

        public Delete delete(String fileId) {
            return new Delete(fileId);
        }

        public class Create {
            private final File meta;
            private final FileContent content;

            Create(File meta, FileContent content) {
                this.meta = meta;
                this.content = content;
            }

            /**
             * Ignored, as in About.Get, so all stored metadata comes back.
             */
            public Create setFields(String fields) {
                return this;
            }

            public File execute() throws IOException {
                // Ids are made here from a random UUID without dashes, where the Drive server
                // assigns its own.
                return store(UUID.randomUUID().toString().replace("-", ""), true, meta, content);
            }
        }

        public class Update {
            private final String fileId;
            private final File meta;
            private final FileContent content;
            private final MediaHttpUploader uploader = new MediaHttpUploader();

            Update(String fileId, File meta, FileContent content) {
                this.fileId = fileId;
                this.meta = meta;
                this.content = content;
            }

            public MediaHttpUploader getMediaHttpUploader() {
                return uploader;
            }

            public File execute() throws IOException {
                return store(fileId, false, meta, content);
            }
        }

        public class List {
            private String queryParam;
            private String orderBy;
            private String containers;
            private String cursor;
            private int pageSize = 100;

            public List setQueryParam(String queryParam) {
                this.queryParam = queryParam;
                return this;
            }

            public List setPageSize(int pageSize) {
                this.pageSize = pageSize;
                return this;
            }

            public List setOrderBy(String orderBy) {
                this.orderBy = orderBy;
                return this;
            }

            /**
             * Ignored here as well.
             */
            public List setFields(String fields) {
                return this;
            }

            public List setContainers(String containers) {
                this.containers = containers;
                return this;
            }

            public List setCursor(String cursor) {
                this.cursor = cursor;
                return this;
            }

            public FileList execute() throws IOException {
                checkSignedIn();
                Map<String, JSONObject> index;
                synchronized (LOCK) {
                    index = load();
                }
                java.util.List<JSONObject> hits = new ArrayList<>();
                for (JSONObject o : index.values()) {
                    if ((containers == null || Arrays.asList(containers.split(",")).contains(container(index, o)))
                            && matches(o)) {
                        hits.add(o);
                    }
                }
                if (!StringUtils.isNullOrEmpty(orderBy)) {
                    hits.sort(order());
                }
                // Here the cursor is the decimal offset of the next hit in the filtered, sorted
                // list; the stub does not check it, so a cursor it did not make throws
                // NumberFormatException.
                int from = cursor == null ? 0 : Integer.parseInt(cursor);
                int to = Math.min(hits.size(), from + pageSize);
                java.util.List<File> files = new ArrayList<>();
                for (int i = from; i < to; i++) {
                    files.add(toFile(hits.get(i)));
                }
                return new FileList(files, to < hits.size() ? String.valueOf(to) : null);
            }

            // Terms "field='v'" or "field!='v'" joined by "and".
            private boolean matches(JSONObject o) throws IOException {
                if (StringUtils.isNullOrEmpty(queryParam)) {
                    return true;
                }
                // Terms the Drive server accepts, such as 'id' in parentFolder or fileName
                // contains 'x', fail here with a 400 IOException.
                for (String term : queryParam.split("(?i)\\s+and\\s+")) {
                    Matcher m = TERM.matcher(term);
                    if (!m.matches()) {
                        throw new IOException("400 unsupported query: " + term);
                    }
                    if (m.group(3).equals(o.optString(m.group(1))) != m.group(2).equals("=")) {
                        return false;
                    }
                }
                return true;
            }

            // Keys "field" or "field desc", comma separated.
            private Comparator<JSONObject> order() {
                Comparator<JSONObject> cmp = null;
                for (String key : orderBy.split(",")) {
                    final String[] kd = key.trim().split("\\s+");
                    Comparator<JSONObject> c = (a, b) -> {
                        Object x = a.opt(kd[0]);
                        Object y = b.opt(kd[0]);
                        if (x instanceof Number && y instanceof Number) {
                            return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
                        }
                        return String.valueOf(x == null ? "" : x).compareTo(String.valueOf(y == null ? "" : y));
                    };
                    if (kd.length > 1 && kd[1].equalsIgnoreCase("desc")) {
                        c = c.reversed();
                    }
                    cmp = cmp == null ? c : cmp.thenComparing(c);
                }
                return cmp;
            }
        }

        public class Get {
            private final String fileId;
            private final MediaHttpDownloader downloader = new MediaHttpDownloader();

            Get(String fileId) {
                this.fileId = fileId;
            }

            public MediaHttpDownloader getMediaHttpDownloader() {
                return downloader;
            }

            public void executeContentAndDownloadTo(OutputStream out) throws IOException {
                find(fileId);
                try (InputStream in = new FileInputStream(new java.io.File(dir, fileId))) {
                    downloader.download(in, out);
                }
            }
        }

        public class Delete {
            private final String fileId;

            Delete(String fileId) {
                this.fileId = fileId;
            }

            public Void execute() throws IOException {
                synchronized (LOCK) {
                    Map<String, JSONObject> index = load();
                    find(fileId);
                    remove(index, fileId);
                    save(index);
                }
                return null;
            }
        }

        /**
         * These request classes are empty in the stub, with none of the SDK's setters or execute
         * methods, as are those in Changes and Channels below.
         */
        public class EmptyRecycle {
        }

        public class Copy {
        }

        public class Subscribe {
        }
    }

    public class Changes {
        public class GetStartCursor {
        }

        public class List {
        }

        public class Subscribe {
        }
    }

    public class Channels {
        public class Stop {
        }
    }

    private void checkSignedIn() throws IOException {
        if (credential == null || StringUtils.isNullOrEmpty(credential.getAccessToken())) {
            throw new IOException("401 not signed in");
        }
    }

    private JSONObject find(String fileId) throws IOException {
        checkSignedIn();
        JSONObject o;
        synchronized (LOCK) {
            o = load().get(fileId);
        }
        if (o == null) {
            throw new IOException("404 file not found: " + fileId);
        }
        return o;
    }

    // Creates (isNew) or updates the entry: metadata fields that are set, then the content.
    private File store(String id, boolean isNew, File meta, FileContent content) throws IOException {
        checkSignedIn();
        synchronized (LOCK) {
            Map<String, JSONObject> index = load();
            JSONObject o = isNew ? new JSONObject() : index.get(id);
            if (o == null) {
                throw new IOException("404 file not found: " + id);
            }
            try {
                o.put("id", id);
                if (meta != null) {
                    o.putOpt("fileName", meta.getFileName());
                    o.putOpt("mimeType", meta.getMimeType());
                    o.putOpt("description", meta.getDescription());
                    o.putOpt("favorite", meta.getFavorite());
                    if (meta.getParentFolder() != null) {
                        o.put("parentFolder", new JSONArray(meta.getParentFolder()));
                    }
                    if (meta.getAppSettings() != null) {
                        o.put("appSettings", new JSONObject(meta.getAppSettings()));
                    }
                }
                java.io.File data = new java.io.File(dir, id);
                dir.mkdirs();
                if (content != null) {
                    try (InputStream in = new FileInputStream(content.getFile());
                         OutputStream out = new FileOutputStream(data)) {
                        copy(in, out);
                    }
                }
                o.put("size", data.length());
                o.put("editedTime", System.currentTimeMillis());
            } catch (JSONException e) {
                throw new IOException(e);
            }
            index.put(id, o);
            save(index);
            return toFile(o);
        }
    }

    private void remove(Map<String, JSONObject> index, String id) {
        index.remove(id);
        new java.io.File(dir, id).delete();
        for (String child : new ArrayList<>(index.keySet())) {
            JSONObject c = index.get(child);
            if (c != null && id.equals(parentOf(c))) {
                remove(index, child);
            }
        }
    }

    private static String parentOf(JSONObject o) {
        JSONArray p = o.optJSONArray("parentFolder");
        return p == null || p.length() == 0 ? "drive" : p.optString(0);
    }

    // The top folder ("applicationData", "drive") a file lies in.
    private static String container(Map<String, JSONObject> index, JSONObject o) {
        String parent = parentOf(o);
        while (index.containsKey(parent)) {
            parent = parentOf(index.get(parent));
        }
        return parent;
    }

    private Map<String, JSONObject> load() throws IOException {
        Map<String, JSONObject> index = new LinkedHashMap<>();
        java.io.File f = new java.io.File(dir, "index.json");
        if (f.exists()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(f)) {
                copy(in, bytes);
            }
            try {
                JSONArray a = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                for (int i = 0; i < a.length(); i++) {
                    index.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        return index;
    }

    private void save(Map<String, JSONObject> index) throws IOException {
        dir.mkdirs();
        java.io.File tmp = new java.io.File(dir, "index.json.tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(new JSONArray(index.values()).toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(new java.io.File(dir, "index.json"))) {
            throw new IOException("cannot write index in " + dir);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    private static File toFile(JSONObject o) {
        File f = new File().setId(o.optString("id")).setFileName(o.optString("fileName", null))
                .setMimeType(o.optString("mimeType", null)).setDescription(o.optString("description", null))
                .setSize(o.optLong("size")).setEditedTime(new DateTime(o.optLong("editedTime")));
        if (o.has("favorite")) {
            f.setFavorite(o.optBoolean("favorite"));
        }
        JSONArray p = o.optJSONArray("parentFolder");
        if (p != null) {
            java.util.List<String> parents = new ArrayList<>();
            for (int i = 0; i < p.length(); i++) {
                parents.add(p.optString(i));
            }
            f.setParentFolder(parents);
        }
        JSONObject s = o.optJSONObject("appSettings");
        if (s != null) {
            Map<String, String> settings = new HashMap<>();
            for (Iterator<String> it = s.keys(); it.hasNext(); ) {
                String k = it.next();
                settings.put(k, s.optString(k));
            }
            f.setAppSettings(settings);
        }
        return f;
    }
}
