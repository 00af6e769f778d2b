package com.huawei.hms.framework.network.transport.dns.core.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.hms.framework.network.transport.dns.core.resolver.model.DnsResult;
import com.huawei.hms.framework.network.util.ContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class DnsCallableTest {
    @Test
    public void resolvesLocalhost() {
        // ContextHolder is given the application before resolve runs.
        ContextHolder.setContext(RuntimeEnvironment.getApplication());
        ExecutorService executor = Executors.newCachedThreadPool();
        DnsResult result = new DnsCallable("localhost", executor).resolve();
        // resolve has already returned its result, so the pool's threads can be stopped before the
        // assertions.
        executor.shutdownNow();
        assertTrue(result.getIpList().toString(), result.getIpList().contains("127.0.0.1"));
        assertEquals(result.getIpList(), DnsResolver.FILE_RESOLVER.resolve("localhost").getIpList());
    }
}
