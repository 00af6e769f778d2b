package com.huawei.hms.framework.network.transport;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

public abstract class RequestBody {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Wraps an in-memory byte array; a null content type is reported as UTF-8 plain text.
     */
    public static RequestBody create(@Nullable String contentType, final byte[] content) {
        if (content == null) {
            throw new NullPointerException("content == null");
        }
        return new RequestBody() {
            @Override
            @Nullable
            public String contentType() {
                return contentType == null ? "text/plain; charset=UTF-8" : contentType;
            }

            @Override
            public void writeTo(OutputStream stream) throws IOException {
                stream.write(content);
            }

            @Override
            public byte[] bytes() {
                return content;
            }
        };
    }


    /**
     * Get the request content type.
     *
     * @return The encoded ContentType.
     */
    @Nullable
    public abstract String contentType();

    /**
     * Returns the request content.
     *
     * @return the content bytes
     */
    public abstract byte[] bytes();

    /**
     * Obtains the length (in bytes) of the requested entity content.
     *
     * @throws IOException If an I/O error occurs.
     */
    public long contentLength() throws IOException {
        // A null byte array counts as length 0, not as unknown.
        byte[] bytes = bytes();
        return bytes != null ? bytes.length : 0;
    }

    public abstract void writeTo(OutputStream stream) throws IOException;
}
