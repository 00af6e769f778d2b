/*
 * Sends one DNS A-record query over UDP to the given server IP on port 53, for the host of a URL
 * read from a string resource, and reports the outcome as a status code plus elapsed time in a
 * QueryResult. queryDns builds the request through writeQuestion and writeDomainName, then
 * receives the reply into a fixed buffer that its DataInputStream already wraps. parseResponse
 * walks that reply, using skipDomainName for names. Status is 0 when parsing succeeds, 3 when it
 * fails, 2 on a socket timeout and 1 on other I/O errors, and the finally block always records the
 * time and closes resources.
 */
package com.huawei.hms.framework.network.restclient.dns;

import android.content.Context;
import android.os.SystemClock;

import com.huawei.hms.framework.common.IoUtils;
import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.network.util.ContextHolder;
import com.huawei.hms.framework.network.restclient.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;

public class UdpDnsQuery {
    /**
     * Receive timeout in milliseconds; a reply slower than this ends in SocketTimeoutException and
     * status 2.
     */
    private final static int TIMEOUT = 3000;

    /**
     * Serves as the request buffer's initial capacity and as the fixed receive buffer size; a
     * longer datagram is cut to this length by receive.
     */
    private final static int MAX_LEN = 1024;

    /**
     * Writes the 12-byte header and then a single question, so it must run before bout is copied
     * into the request packet.
     */
    private void writeQuestion(DataOutputStream dout, String queryName) throws IOException {
        // header: id, flags (recursion desired), question count, answer/authority/additional counts
        dout.writeShort(0x0001);
        // 0x0100 sets only the recursion-desired bit.
        dout.writeShort(0x0100);
        dout.writeShort(0x0001);
        dout.writeShort(0x0000);
        dout.writeShort(0x0000);
        dout.writeShort(0x0000);

        writeDomainName(dout, queryName);

        // query type A, class IN
        dout.writeShort(0x0001);
        dout.writeShort(0x0001);
        dout.flush();
    }

    /**
     * Encodes the name as length-prefixed labels ending in a zero byte, e.g. "a.bc" becomes
     * 1,'a',2,'b','c',0.
     */
    private void writeDomainName(DataOutputStream dout, String name) throws IOException {
        for (String label : name.split("\\.")) {
            dout.writeByte((byte) label.length());

            dout.write(label.getBytes(Charset.forName("UTF-8")));
        }

        dout.writeByte(0);
    }

    /**
     * Reads from the start of the receive buffer and returns true when the answer count is zero or
     * the last answer is a type-1 record with 4 data bytes; earlier non-matching answers are
     * skipped by their length.
     */
    private boolean parseResponse(DataInputStream dataInputStream) throws IOException {
        // skip id, flags and question count, then read the answer count
        dataInputStream.skip(2);
        dataInputStream.skip(2);
        dataInputStream.skip(2);
        // Fourth header short, after id, flags and question count.
        short answersCount = dataInputStream.readShort();
        dataInputStream.skip(2);
        dataInputStream.skip(2);
        // skip the echoed question
        skipDomainName(dataInputStream);
        // Question type and class.
        dataInputStream.skip(2);
        dataInputStream.skip(2);
        int[] addresses = new int[answersCount];
        for (int i = 0; i < answersCount; i++) {
            // Peeks one byte with mark and reset so that the whole name, including that byte, is
            // then consumed by skip or skipDomainName.
            dataInputStream.mark(1);
            byte firstByte = dataInputStream.readByte();
            dataInputStream.reset();
            // a name starting with 0b11 is a compression pointer
            if ((firstByte & 0xC0) == 0xC0) {
                // A pointer takes exactly two bytes, so no label walk is needed.
                dataInputStream.skip(2);
            } else {
                skipDomainName(dataInputStream);
            }
            short type = dataInputStream.readShort();
            // Class field.
            dataInputStream.skip(2);
            // TTL
            dataInputStream.readInt();
            short length = dataInputStream.readShort();
            if (type == 0x0001 && length == 0x0004) {
                addresses[i] = dataInputStream.readInt();
            } else {
                // A record that is not a 4-byte A record, such as an alias ahead of the addresses it
                // names, is skipped; the response counts as failed when such a record comes last.
                dataInputStream.skip(length);
                if (i == answersCount - 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads each length byte and skips that many bytes, stopping after the zero terminator;
     * 1,'a',2,'b','c',0 consumes six bytes.
     */
    private void skipDomainName(DataInputStream dataInputStream) throws IOException {
        byte labelLength;
        do {
            labelLength = dataInputStream.readByte();
            Logger.v("UdpDnsQuery", "labelLength" + labelLength);
            dataInputStream.skip(labelLength);
        } while (labelLength != 0);
    }

    /**
     * The early return for a missing URL still passes through finally, so the time is recorded but
     * no status is set in this method.
     */
    public QueryResult queryDns(String dnsIp) {
        Context context = ContextHolder.getContext();
        DatagramSocket socket = null;
        QueryResult queryResult = new QueryResult();
        ByteArrayOutputStream bout = new ByteArrayOutputStream(MAX_LEN);
        DataOutputStream dout = new DataOutputStream(bout);
        byte[] rbuffer = new byte[MAX_LEN];
        ByteArrayInputStream bin = new ByteArrayInputStream(rbuffer);
        DataInputStream din = new DataInputStream(bin);
        // elapsedRealtime is monotonic, so the measured time is not affected by wall-clock
        // changes.
        long startTime = SystemClock.elapsedRealtime();

        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(TIMEOUT);

            URL addressUrl = null;
            String domainName;
            try {
                // The queried host comes from a resource rather than a parameter; any failure
                // building the URL is only logged.
                addressUrl = new URL(context.getString(R.string.netdiag_domain));
            } catch (Throwable e) {
                Logger.v("UdpDnsQuery", "DEFAULT_DOMAIN_NAME failed: " + e);
            }
            if (addressUrl == null) {
                return queryResult;
            }
            domainName = addressUrl.getHost();

            writeQuestion(dout, domainName);

            // A hostname here would be resolved by the system resolver, and a failure would
            // surface as UnknownHostException, giving status 1.
            InetAddress dnsServer = InetAddress.getByName(dnsIp);
            DatagramPacket request = new DatagramPacket(bout.toByteArray(), bout.size(), dnsServer, 53);
            socket.send(request);

            DatagramPacket response = new DatagramPacket(rbuffer, MAX_LEN);
            // Fills rbuffer, which din already wraps, so parseResponse reads the reply without
            // copying; blocks for up to TIMEOUT.
            socket.receive(response);

            // A reply that runs past the end of the buffer makes DataInputStream throw
            // EOFException, an IOException, which gives status 1.
            if (parseResponse(din)) {
                queryResult.setStatus(0);
            } else {
                queryResult.setStatus(3);
            }
        } catch (SocketTimeoutException e) {
            Logger.v("UdpDnsQuery", " UdpDnsQuery timeout");
            queryResult.setStatus(2);
        } catch (IOException e) {
            Logger.v("UdpDnsQuery", " UdpDnsQuery fail");
            queryResult.setStatus(1);
        } finally {
            long totalTime = SystemClock.elapsedRealtime() - startTime;
            queryResult.setTotalTime(totalTime);
            Logger.v("UdpDnsQuery", "  Status: " + queryResult.getStatus() + "   TotalTime: " + totalTime);

            // socket stays null when the DatagramSocket constructor threw.
            if (socket != null) {
                socket.close();
            }
            IoUtils.closeSecure(dout);
            IoUtils.closeSecure(din);
        }
        return queryResult;
    }
}
