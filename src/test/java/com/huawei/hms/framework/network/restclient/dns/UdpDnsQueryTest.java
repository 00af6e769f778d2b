package com.huawei.hms.framework.network.restclient.dns;

import static org.junit.Assert.assertEquals;

import com.huawei.hms.framework.network.transport.HttpClientManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class UdpDnsQueryTest {
    private DatagramSocket responder;

    @Before
    public void setUp() throws IOException {
        HttpClientManager.getInstance().init(RuntimeEnvironment.getApplication());
        // UdpDnsQuery sends to port 53 of the address it is given.
        responder = new DatagramSocket(53, InetAddress.getByName("127.0.0.1"));
    }

    @After
    public void tearDown() {
        responder.close();
    }

    /** Answers the next query with one record of the given type holding 127.0.0.1. */
    private void answerWith(int type) {
        // Answers one query only, so a second query in the same test gets no reply.
        new Thread(() -> {
            try {
                DatagramPacket query = new DatagramPacket(new byte[512], 512);
                responder.receive(query);
                // Copies the query, header and question section included, as the start of the
                // response.
                ByteBuffer out = ByteBuffer.allocate(512).put(query.getData(), 0, query.getLength());
                // At offset 2, flags 0x8180 mark a response with recursion desired and available
                // and no error; at offset 6, the answer count is set to 1.
                out.putShort(2, (short) 0x8180).putShort(6, (short) 1);
                // The answer record is a name pointer 0xC00C to the question name at offset 12,
                // then type, class 1 (IN), TTL 60 and 4 bytes of data.
                out.putShort((short) 0xC00C).putShort((short) type).putShort((short) 1).putInt(60)
                        .putShort((short) 4).put(new byte[] {127, 0, 0, 1});
                responder.send(new DatagramPacket(out.array(), out.position(), query.getSocketAddress()));
            } catch (IOException ignored) {
                // socket closed by tearDown
            }
        }).start();
    }

    @Test
    public void answeredQuerySucceeds() {
        answerWith(1);
        // Type 1 is an A record, and an A answer gives status 0.
        assertEquals(0, new UdpDnsQuery().queryDns("127.0.0.1").getStatus());
    }

    @Test
    public void badAnswerAndSilenceGiveTheirStatus() {
        answerWith(5);
        // A type 5 (CNAME) record carrying 4 address bytes gives status 3.
        assertEquals(3, new UdpDnsQuery().queryDns("127.0.0.1").getStatus());
        // No responder thread is started for this query, so no reply comes back and the status is
        // 2.
        assertEquals(2, new UdpDnsQuery().queryDns("127.0.0.1").getStatus());
    }
}
