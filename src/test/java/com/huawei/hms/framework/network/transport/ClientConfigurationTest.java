/*
 * Checks the ClientConfiguration builder's handling of out-of-range values, and that toBuilder
 * leaves the source unchanged. Each rejected setting falls back to a value the test asserts, and a
 * transport Request built from a configuration takes its call timeout and bypass-cache flag from
 * it.
 */
package com.huawei.hms.framework.network.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientConfigurationTest {
    @Test
    public void buildersKeepOnlyValidValues() {
        // Each value here is rejected: connect timeout 500 reads back as 10000, call timeout 19 as
        // 0, ping interval -5 as 0 and max idle connections -1 as 500.
        ClientConfiguration rejected = new ClientConfiguration.Builder().setConnectTimeout(500).setReadTimeout(-1)
                .setRetryCount(-1).setCallTimeout(19).setPingInterval(-5).setWriteTimeout(-1)
                .setMaxIdleConnections(-1).build();
        assertEquals(10000, rejected.getConnectTimeout());
        assertEquals(10000, rejected.getReadTimeout());
        assertEquals(1, rejected.getRetryCount());
        assertEquals(0, rejected.getCallTimeout());
        assertEquals(0, rejected.getPingInterval());
        assertEquals(10000, rejected.getWriteTimeout());
        assertEquals(500, rejected.getMaxIdleConnections());

        // The edit accepts 2000, 20, 30 and 0, so the call timeout rejected at 19 is taken at 20.
        ClientConfiguration edited = rejected.toBuilder().setConnectTimeout(2000).setCallTimeout(20)
                .setPingInterval(30).setMaxIdleConnections(0).build();
        assertEquals(2000, edited.getConnectTimeout());
        assertEquals(20, edited.getCallTimeout());
        assertEquals(30, edited.getPingInterval());
        assertEquals(0, edited.getMaxIdleConnections());
        // The source configuration keeps its value after the edit.
        assertEquals(10000, rejected.getConnectTimeout());

        // This Request is the transport package's own class, not OkHttp's.
        Request request = new Request.Builder().setConfiguration(edited).build();
        assertEquals(20, request.getCallTimeout());
        // A request built with a configuration bypasses the cache; one built without a
        // configuration, checked below, does not.
        assertTrue(request.isBypassCache());
        assertEquals("GET", request.getMethod());
        assertFalse(new Request.Builder().build().isBypassCache());
    }
}
