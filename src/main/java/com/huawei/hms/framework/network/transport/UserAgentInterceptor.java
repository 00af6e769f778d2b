/*
 * The last link in the chain: it adds a User-Agent header when none is present and hands the
 * request to the chain's transmitter.
 */
package com.huawei.hms.framework.network.transport;

import com.huawei.hms.framework.common.StringUtils;
import com.huawei.hms.framework.network.http.Headers;
import com.huawei.hms.framework.network.http.UserAgent;
import com.huawei.hms.framework.network.util.ContextHolder;

import java.io.IOException;

public class UserAgentInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // Sends directly and never calls proceed, so it must be the last interceptor, and an
        // earlier link must already have set a transmitter.
        return ((RealInterceptorChain) chain).getTransmitter().sendRequest(withUserAgent(chain.request()));
    }

    /**
     * Obtain the modified Request by adding user-agent to the request header.
     *
     * @param request Original Request
     * @return Modified Request
     */
    public Request withUserAgent(Request request) {
        Headers headers = request.getHeaders();
        boolean hasUserAgent = false;
        for (int i = 0; i < headers.size(); i++) {
            String key = headers.name(i);
            // Header names are compared in lowercase, so "USER-AGENT" or "user-agent" counts as
            // present and the request is returned unchanged.
            if (key != null && StringUtils.toLowerCase(key).equals("user-agent")) {
                hasUserAgent = true;
                break;
            }

        }
        // newBuilder keeps the same ConnectionHolder and tags, so the rebuilt request still
        // reports to the caller's holder.
        return !hasUserAgent ? request.newBuilder().addHeader("User-Agent",
                UserAgent.get(ContextHolder.getContext())).build() : request;
    }
}
