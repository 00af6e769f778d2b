/*
 * Runs one Request once through an ordered interceptor chain while a call timer watches it.
 * execute locks the call, starts the timer and the event listener, and then builds the chain. The
 * chain runs client interceptors, the shared Canceler, retry, cache, network interceptors and
 * finally UserAgentInterceptor, which sends the request over the transmitter. The Canceler is also
 * the cancel handle used by the timer hook, and its transmitter's connection is stored on the
 * request's ConnectionHolder. Failures go to the listener and are rethrown as an
 * InterruptedIOException when timeout.exit() reports true.
 */
package com.huawei.hms.framework.network.transport;

import com.huawei.hms.framework.network.http.monitor.CallEventListener;
import com.huawei.hms.framework.network.http.monitor.ConnectionInfo;
import com.huawei.hms.framework.network.http.monitor.EditableConnectionInfo;
import com.huawei.hms.framework.network.http.transport.cache.CacheInterceptor;
import com.huawei.hms.framework.network.http.transport.retry.RetryInterceptor;
import com.huawei.hms.framework.network.http.transport.timeout.CallTimeout;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class RealCall implements Call {

    private HttpClient client;
    private Request originalRequest;
    private CallEventListener eventListener;
    private boolean executed;
    /**
     * A single Canceler shared by the chain, timeoutExit and isCanceled, so a timeout cancel and
     * the cancel check act on the same object the chain runs through.
     */
    private Canceler connectionTracker;
    private final CallTimeout timeout;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.duplicate();
    }

    public RealCall(HttpClient client, Request originalRequest) {
        this.client = client;
        this.originalRequest = originalRequest;
        this.eventListener = client.getEventListenerFactory().create(this);
        this.connectionTracker = new Canceler();
        this.timeout = new CallTimeout() {
            @Override
            protected void timedOut() {
                timeoutExit();
            }
        };
        // The request's callTimeout, already forced by ClientConfiguration to 0 or at least 20, is
        // set in milliseconds before the call starts.
        timeout.timeout(originalRequest.getCallTimeout(), TimeUnit.MILLISECONDS);
    }

    @Override
    public Request request() {
        return originalRequest;
    }

    @Override
    public Response execute() throws IOException {
        // Holding the lock for the whole call makes a second execute wait and then fail on the
        // executed flag, instead of running in parallel.
        synchronized (this) {
            if (executed) {
                throw new IllegalStateException("Already Executed");
            }
            executed = true;
            timeout.enter();
            eventListener.callStart();
            try {
                Response response = getResponseWithInterceptorChain();
                eventListener.callEnd(response);
                timeout.exit();
                return response;
            } catch (Exception e) {
                // transformException exits the timer on this path, and its result decides whether
                // the caller sees the original error or an InterruptedIOException "timeout".
                Exception exception = transformException(e);
                eventListener.callFailed(exception);
                if (exception instanceof InterruptedIOException) {
                    throw (InterruptedIOException) exception;
                }
                throw e;
            }
        }
    }


    /**
     * Runs from the CallTimeout's timedOut hook: it reports the cancel to the listener, then
     * cancels the shared Canceler that isCanceled reads.
     */
    public void timeoutExit() {
        eventListener.callCanceled();
        connectionTracker.cancel();
    }

    public boolean isCanceled() {
        return connectionTracker.isCanceled();
    }

    public Call duplicate() {
        return null;
    }

    private Response getResponseWithInterceptorChain() throws IOException {
        // This check comes before any listener event, so a client without TLS setup fails with no
        // requestPrepare or requestStart.
        if (client.getTrustManager() == null || client.getSslSocketFactory() == null) {
            throw new IOException("The trustManager or sslSocketFactory of httpClient is null");
        }
        this.eventListener.requestPrepare();
        Request request = request();
        eventListener.requestStart(request);
        // A call cancelled before this point stops here, without building the chain.
        if (isCanceled()) {
            throw new IOException("Canceled");
        }
        // The order matters. UserAgentInterceptor must be last, because it sends the request and
        // never calls proceed. The chain starts with a null transmitter, so one of the links ahead
        // of UserAgentInterceptor must pass one on through proceed(request, transmitter).
        List<Interceptor> interceptors = new ArrayList<>(client.getInterceptors());
        interceptors.add(connectionTracker);
        interceptors.add(new RetryInterceptor());
        interceptors.add(new CacheInterceptor());
        interceptors.addAll(client.getNetworkInterceptors());
        interceptors.add(new UserAgentInterceptor());
        Interceptor.Chain chain = new RealInterceptorChain(client, request, interceptors, eventListener, 0, null);
        try {
            Response response = chain.proceed(request);
            // The connection of the final transmitter is recorded on the request's holder so
            // callers can inspect it after the call. A client interceptor that answers without
            // proceeding leaves no transmitter, and the holder stays empty.
            if (this.connectionTracker.getTransmitter() != null) {
                ConnectionInfo connection = this.connectionTracker.getTransmitter().getConnection();
                if (connection instanceof EditableConnectionInfo) {
                    ((EditableConnectionInfo) connection).setResponse(response);
                }
                originalRequest.getConnectionHolder().setConnection(connection);
            }
            return response;
        } catch (Exception e) {
            // On failure, the connection (if there is one) records the exception and is still
            // stored on the holder before the error propagates.
            if (this.connectionTracker.getTransmitter() != null) {
                ConnectionInfo connection = this.connectionTracker.getTransmitter().getConnection();
                if (connection instanceof EditableConnectionInfo) {
                    ((EditableConnectionInfo) connection).setException(e);
                }
                originalRequest.getConnectionHolder().setConnection(connection);
            }
            throw e;
        }
    }

    @Nullable
    Exception transformException(@Nullable Exception e) {
        // When exit returns false the exception passes through unchanged; when it returns true the
        // exception is wrapped, so a SocketException becomes InterruptedIOException("timeout")
        // with the SocketException as its cause.
        if (!timeout.exit()) {
            return e;
        }
        InterruptedIOException interruptedIOException = new InterruptedIOException("timeout");
        if (e != null) {
            interruptedIOException.initCause(e);
        }
        return interruptedIOException;
    }
}
