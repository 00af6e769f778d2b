/*
 * Marks one position in an interceptor list. proceed gives the interceptor at index a fresh chain
 * for index + 1, which carries the request and transmitter down so that later links can read them.
 */
package com.huawei.hms.framework.network.transport;

import com.huawei.hms.framework.network.http.monitor.CallEventListener;

import java.io.IOException;
import java.util.List;

public class RealInterceptorChain implements Interceptor.Chain {

    private Request request;

    private List<Interceptor> interceptors;

    private CallEventListener eventListener;

    private HttpClient client;

    private final int index;

    private Transmitter transmitter;

    public RealInterceptorChain(HttpClient client, Request request, List<Interceptor> interceptors,
                                CallEventListener eventListener, int index, Transmitter transmitter) {
        this.client = client;
        this.request = request;
        this.interceptors = interceptors;
        this.index = index;
        this.eventListener = eventListener;
        this.transmitter = transmitter;
    }

    public CallEventListener getEventListener() {
        return eventListener;
    }

    public HttpClient getClient() {
        return client;
    }

    @Override
    public Request request() {
        return request;
    }

    /**
     * Forwards the transmitter this chain was built with, so a transmitter set by an earlier link
     * passes through links that use the plain proceed.
     */
    @Override
    public Response proceed(Request request) throws IOException {
        return proceed(request, transmitter);
    }

    public Response proceed(Request request, Transmitter transmitter)
            throws IOException {
        // Reached when the last interceptor calls proceed; in the list RealCall builds,
        // UserAgentInterceptor is last and sends directly instead.
        if (index >= interceptors.size()) {
            throw new AssertionError();
        }

        RealInterceptorChain next = new RealInterceptorChain(client, request, interceptors, eventListener, index + 1, transmitter);
        Interceptor interceptor = interceptors.get(index);
        Response response = interceptor.intercept(next);
        // A null answer becomes an exception that names the offending interceptor, instead of
        // being passed back up the chain.
        if (response == null) {
            throw new NullPointerException("interceptor " + interceptor + " returned null");
        }
        return response;
    }

    //Provide transmitter
    public Transmitter getTransmitter() {

        return transmitter;
    }
}
