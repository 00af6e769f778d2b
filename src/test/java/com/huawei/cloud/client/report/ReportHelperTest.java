/*
 * Robolectric tests for app id reading, analytics set-up and national-code caching. Each test
 * starts with an app id in the package metadata and a local HTTP server that answers the Drive
 * about endpoint with national code DE. The "hms.grs.url" system property points at that server,
 * and aboutRequests counts how often it is asked. Reported events are read back from the log under
 * the "HiAnalytics" tag. The "DriveConfig" data store holds each user's cached code with a "_time"
 * expiry entry.
 */
package com.huawei.cloud.client.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.huawei.cloud.base.auth.DriveCredential;
import com.huawei.cloud.base.util.store.DataStore;
import com.huawei.cloud.client.store.DriveDataStoreProvider;
import com.huawei.cloud.client.util.AppInfo;
import com.huawei.cloud.client.util.NationalCodeUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ReportHelperTest {
    /**
     * Robolectric's application, whose package info the tests edit before AppInfo reads it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts hits on the about endpoint, so the cache test can tell a cached code from a fresh
     * fetch.
     */
    private final AtomicInteger aboutRequests = new AtomicInteger();

    private HttpServer drive;

    @Before
    public void setUp() throws IOException {
        Bundle metaData = new Bundle();
        // The value carries an "appid=" prefix, and the first test expects AppInfo.appId to be
        // just "4711".
        metaData.putString("com.huawei.hms.client.appid", "appid=4711");
        // Writes into Robolectric's internal package info, which must be done before AppInfo.init
        // below reads the metadata.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        AppInfo.init(app);
        // The Drive server's about endpoint, found through GRS routing.
        drive = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 above lets the system pick a free port; the GRS property below uses the port
        // actually bound.
        drive.createContext("/drive/v1/about", exchange -> {
            aboutRequests.incrementAndGet();
            // The national code DE sent here is the value the cache test later finds in the store.
            byte[] body = "{\"nationalCode\":\"DE\",\"domain\":\"127.0.0.1\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        drive.start();
        // The property is cleared in tearDown so the address does not leak into later tests.
        System.setProperty("hms.grs.url", "http://127.0.0.1:" + drive.getAddress().getPort() + "/");
        // Resets this static before every test so a value left by an earlier test does not carry
        // over.
        NationalCodeUtil.invalidTime = 0;
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        drive.stop(0);
        System.clearProperty("hms.grs.url");
    }

    /**
     * Builds a credential for the given union id whose token supplier always returns "token".
     */
    private static DriveCredential credential(String unionId) {
        return new DriveCredential.Builder(unionId, () -> "token").build();
    }

    @Test
    public void appInfoReadsPackageAndAppId() {
        assertEquals("4711", AppInfo.appId);
        assertEquals(app.getPackageName(), AppInfo.packageName);
    }

    @Test
    public void appInfoInitsWithoutAppId() throws Exception {
        // AppInfo keeps its first values for the process; let init run again here and after.
        Field initialized = AppInfo.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // The same mutable package info that setUp filled, changed here in place for each case.
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        Bundle blankId = new Bundle();
        blankId.putString("com.huawei.hms.client.appid", "appid=");
        try {
            // Covers both missing metadata and an app id entry with nothing after the prefix; each
            // must leave appId null yet still mark AppInfo as initialized.
            for (Bundle metaData : new Bundle[] {null, blankId}) {
                info.metaData = metaData;
                initialized.setBoolean(null, false);
                AppInfo.appId = null;
                AppInfo.init(app);
                assertNull(AppInfo.appId);
                assertTrue(initialized.getBoolean(null));
            }
        } finally {
            // Clears the flag even if an assertion fails, so the next init reads the metadata
            // again.
            initialized.setBoolean(null, false);
        }
    }

    @Test
    public void initAnalyticsThenReportEvent() {
        // With no cached code for user1, the set-up fetches DE from the stub server; the test
        // expects 1.
        assertEquals(1, ReportHelper.initAnalytics(app, credential("user1")));
        ReportInfo info = ReportHelper.buildReportInfo(ReportHelper.buildTraceId("12211"), "user1");
        info.setReturnCode("0");
        ReportHelper.reportEvent(info, null);
        // The event is checked through the log; the last entry under the tag is the one just
        // reported.
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("HiAnalytics");
        String event = sent.get(sent.size() - 1).msg;
        // The lowercased code from the stub server, "de", appears in the path ahead of the trace
        // id.
        assertTrue(event, event.contains("/hianalytics/de: " + info.getTraceId()));
        assertTrue(event, event.contains("appID=4711") && event.contains("unionID=user1")
                && event.contains("operationType=12211"));
    }

    @Test
    public void cachedNationalCodeServesUntilExpiry() throws IOException {
        DataStore store = DriveDataStoreProvider.getDataStore("DriveConfig");
        // Prefills the cache with "fr" and an expiry one minute ahead, so the next call must not
        // contact the server.
        store.set("user2", "fr");
        store.set("user2_time", String.valueOf(System.currentTimeMillis() + 60000));
        assertEquals(1, ReportHelper.initAnalytics(app, credential("user2")));
        assertEquals(0, aboutRequests.get());

        // An expiry one millisecond in the past makes the next call fetch again, replace "fr" with
        // DE and store a new expiry ahead of now.
        store.set("user2_time", String.valueOf(System.currentTimeMillis() - 1));
        assertEquals(1, ReportHelper.initAnalytics(app, credential("user2")));
        assertEquals(1, aboutRequests.get());
        assertEquals("DE", store.get("user2"));
        long expiry = Long.parseLong((String) store.get("user2_time"));
        assertTrue(expiry > System.currentTimeMillis());

        // Within that time the set-up is reused without asking again.
        assertEquals(1, ReportHelper.initAnalytics(app, credential("user2")));
        assertEquals(1, aboutRequests.get());
    }
}
