/*
 * Contract for chain links: each intercept may rewrite chain.request(), call proceed, or answer
 * directly.
 */
package com.huawei.hms.framework.network.transport;

import java.io.IOException;

public interface Interceptor {

    Response intercept(Interceptor.Chain chain) throws IOException;


    public interface Chain {

        Request request();

        Response proceed(Request request) throws IOException;
    }
}
