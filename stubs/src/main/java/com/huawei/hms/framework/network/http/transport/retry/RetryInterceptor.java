// Stand-in for the HMS RetryInterceptor: resends after an I/O failure up to the request's retry count when the client enables retry.
package com.huawei.hms.framework.network.http.transport.retry;

import com.huawei.hms.framework.common.Logger;
import com.huawei.hms.framework.network.transport.Interceptor;
import com.huawei.hms.framework.network.transport.RealInterceptorChain;
import com.huawei.hms.framework.network.transport.Request;
import com.huawei.hms.framework.network.transport.Response;

import java.io.IOException;

public class RetryInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        RealInterceptorChain realChain = (RealInterceptorChain) chain;
        Request request = chain.request();
        int retries = realChain.getClient().isRetryEnabled() ? request.getRetryCount() : 0;
        for (int attempt = 0; ; attempt++) {
            try {
                return chain.proceed(request);
            } catch (IOException e) {
                if (attempt >= retries || realChain.getTransmitter().isCanceled()) {
                    throw e;
                }
                Logger.w("RetryInterceptor", "retry " + (attempt + 1) + " after " + e);
            }
        }
    }
}
