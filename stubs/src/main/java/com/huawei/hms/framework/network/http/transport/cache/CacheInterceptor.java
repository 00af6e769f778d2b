// Stand-in for the HMS CacheInterceptor: an in-memory cache of successful GET bodies, used when the client enables cache.
package com.huawei.hms.framework.network.http.transport.cache;

import com.huawei.hms.framework.network.transport.Interceptor;
import com.huawei.hms.framework.network.transport.RealInterceptorChain;
import com.huawei.hms.framework.network.transport.Request;
import com.huawei.hms.framework.network.transport.Response;
import com.huawei.hms.framework.network.transport.ResponseBody;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheInterceptor implements Interceptor {
    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        if (!((RealInterceptorChain) chain).getClient().isCacheEnabled() || request.isBypassCache()
                || !"GET".equals(request.getMethod())) {
            return chain.proceed(request);
        }
        String key = String.valueOf(request.getUrl());
        Object[] hit = CACHE.get(key);
        if (hit == null) {
            Response response = chain.proceed(request);
            if (!response.isSuccessful()) {
                return response;
            }
            hit = new Object[] {response, response.body().bytes()};
            CACHE.put(key, hit);
        }
        Response cached = (Response) hit[0];
        byte[] bytes = (byte[]) hit[1];
        return new Response.Builder().setCode(cached.code()).setHeaders(cached.headers())
                .setBody(new ResponseBody.Builder().setContentLength(bytes.length)
                        .setStream(new ByteArrayInputStream(bytes)).build())
                .build();
    }
}
