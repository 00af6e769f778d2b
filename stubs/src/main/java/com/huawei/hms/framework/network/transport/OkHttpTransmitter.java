// Stand-in for the HMS Transmitter implementation: sends the Request through OkHttp (the shared HttpClientProvider client).
package com.huawei.hms.framework.network.transport;

import com.huawei.hms.framework.network.restclient.httpclient.HttpClientProvider;
import com.huawei.hms.framework.network.http.Headers;
import com.huawei.hms.framework.network.http.monitor.ConnectionInfo;
import com.huawei.hms.framework.network.http.monitor.EditableConnectionInfo;
import com.huawei.hms.framework.network.http.transport.exchange.Exchange;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

class OkHttpTransmitter implements Transmitter {
    private final HttpClient client;

    private final EditableConnectionInfo connection = new EditableConnectionInfo();

    private okhttp3.Call call;

    private boolean canceled;

    OkHttpTransmitter(HttpClient client) {
        this.client = client;
    }

    @Override
    public Response sendRequest(Request request) throws IOException {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl().toString());
        Headers headers = request.getHeaders();
        for (int i = 0; i < headers.size(); i++) {
            builder.addHeader(headers.name(i), headers.value(i));
        }
        RequestBody body = request.getBody();
        builder.method(request.getMethod(), body == null ? null
                : okhttp3.RequestBody.create(body.contentType() == null ? null : MediaType.parse(body.contentType()), body.bytes()));
        OkHttpClient okClient = HttpClientProvider.getInstance().getClient().newBuilder()
                .connectTimeout(request.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(request.getReadTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(request.getWriteTimeout(), TimeUnit.MILLISECONDS)
                .followRedirects(request.isFollowRedirects())
                .retryOnConnectionFailure(false)
                .sslSocketFactory(client.getSslSocketFactory(), client.getTrustManager())
                .build();
        okhttp3.Call current;
        synchronized (this) {
            if (canceled) {
                throw new IOException("Canceled");
            }
            current = call = okClient.newCall(builder.build());
        }
        okhttp3.Response response = current.execute();
        Headers.Builder responseHeaders = new Headers.Builder();
        for (int i = 0; i < response.headers().size(); i++) {
            responseHeaders.add(response.headers().name(i), response.headers().value(i));
        }
        okhttp3.ResponseBody responseBody = response.body();
        MediaType type = responseBody.contentType();
        return new Response.Builder().setCode(response.code()).setMessage(response.message())
                .setHeaders(responseHeaders.build())
                .setBody(new ResponseBody.Builder().setContentType(type == null ? null : type.toString())
                        .setContentLength(responseBody.contentLength()).setStream(responseBody.byteStream()).build())
                .build();
    }

    @Override
    public synchronized void cancel() {
        canceled = true;
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public synchronized boolean isCanceled() {
        return canceled;
    }

    @Override
    public ConnectionInfo getConnection() {
        return connection;
    }

    @Override
    public Exchange getExchange() {
        return null;
    }
}
