/*
 * Carries a status code, headers and an optional ResponseBody, assembled by Builder; closing the
 * response closes and drops the body.
 */
package com.huawei.hms.framework.network.transport;

import com.huawei.hms.framework.network.http.Headers;

import java.io.Closeable;
import java.io.IOException;

public class Response implements Closeable {

    private int code;

    private String message;

    private ResponseBody body;

    private Headers headers;

    private Response(Builder builder) {
        this.body = builder.body;
        this.headers = builder.headers;
        this.code = builder.code;
        this.message = builder.message;
    }

    /**
     * Nulls the body after closing it, so a second close does nothing and body() returns null from
     * then on.
     */
    public void close() throws IOException {
        if (body != null) {
            body.close();
            body = null;
        }
    }

    public Headers headers() {
        return headers;
    }


    public int code() {
        return code;
    }

    public ResponseBody body() {
        return body;
    }

    /**
     * Only exactly 200 counts: 201, 204 and 304 all return false.
     */
    public boolean isSuccessful() {
        return code == 200;
    }

    public static final class Builder {
        private ResponseBody body;

        private Headers headers;

        /**
         * Defaults to 0 when setCode is never called, and isSuccessful reports that as false.
         */
        private int code;

        private String message;

        public Builder() {
        }

        public Builder setBody(ResponseBody body) {
            this.body = body;
            return this;
        }

        public Builder setHeaders(Headers headers) {
            this.headers = headers;
            return this;
        }

        public Builder setCode(int code) {
            this.code = code;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Response build() {
            return new Response(this);
        }
    }

}
