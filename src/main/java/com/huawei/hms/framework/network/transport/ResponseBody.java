/*
 * Wraps a response InputStream with its declared length and content type. bytes() reads the whole
 * stream into memory and checks the count against the declared length. It closes the body in every
 * case, whether or not the read succeeds.
 */
package com.huawei.hms.framework.network.transport;

import com.huawei.hms.framework.common.IoUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;

public class ResponseBody implements Closeable {

    /**
     * -1 marks an unknown length; the Builder's default is 0, not -1.
     */
    private long contentLength;

    private String contentType;

    private InputStream stream;

    private Charset charset;

    private Reader reader;

    private ResponseBody(Builder builder) {
        this.contentType = builder.contentType;
        this.contentLength = builder.contentLength;
        this.stream = builder.stream;
        this.charset = builder.charset;
    }

    public void close() throws IOException {
        if (stream != null) {
            IoUtils.closeSecure(stream);
        }
        if (reader != null) {
            IoUtils.closeSecure(reader);
        }
    }

    public long getContentLength() {
        return contentLength;
    }

    /**
     * Returns the response as a byte array.
     *
     * @return the response body in bytes.
     * @throws IOException if an I/O error occurs while reading the response body.
     */
    public final byte[] bytes() throws IOException {
        try {
            // A declared length above Integer.MAX_VALUE cannot fit in a Java array, so the call
            // fails before reading anything.
            if (contentLength > Integer.MAX_VALUE) {
                throw new IOException("Cannot buffer entire body for content length: " + contentLength);
            }
            // Without a stream the result is an empty array, and the length check below is
            // skipped.
            if (stream == null) {
                return new byte[0];
            }
            byte[] bytes = IoUtils.toByteArray(stream);

            // Example: a declared length of 100 with 80 bytes read throws, and -1 accepts any
            // count. A body built without setContentLength keeps 0, so it throws for any non-empty
            // stream.
            if ((contentLength != -1) && (contentLength != bytes.length)) {
                throw new IOException("Content-Length (" + contentLength
                        + ") and stream length (" + bytes.length + ") disagree");
            }
            return bytes;
        } finally {
            // Runs on success and on every throw above, closing both the stream and any reader.
            close();
        }
    }

    public static final class Builder {
        private String contentType;

        private InputStream stream;

        private Charset charset;

        private long contentLength;

        public Builder() {
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setContentLength(long contentLength) {
            this.contentLength = contentLength;
            return this;
        }

        public Builder setStream(InputStream inputStream) {
            // Rejects null here, so a stream given through the Builder is never null; bytes()
            // still handles a body built without one.
            if (inputStream == null) {
                throw new NullPointerException("inputStream not null in ResponseBody");
            }
            this.stream = inputStream;
            return this;
        }

        public Builder setCharset(Charset charset) {
            this.charset = charset;
            return this;
        }

        public ResponseBody build() {
            return new ResponseBody(this);
        }
    }
}
