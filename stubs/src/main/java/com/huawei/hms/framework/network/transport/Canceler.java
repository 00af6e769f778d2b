// Stand-in for the HMS transport Canceler: creates the call's Transmitter in the chain and cancels it on demand.
package com.huawei.hms.framework.network.transport;

import java.io.IOException;

public class Canceler implements Interceptor {
    private volatile boolean canceled;

    private volatile Transmitter transmitter;

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        RealInterceptorChain realChain = (RealInterceptorChain) chain;
        transmitter = realChain.getClient().createTransmitter();
        if (canceled) {
            transmitter.cancel();
        }
        return realChain.proceed(chain.request(), transmitter);
    }

    public void cancel() {
        canceled = true;
        Transmitter current = transmitter;
        if (current != null) {
            current.cancel();
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    public Transmitter getTransmitter() {
        return transmitter;
    }
}
