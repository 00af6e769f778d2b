// Stand-in for the HMS transport Call: one executable request.
package com.huawei.hms.framework.network.transport;

import java.io.IOException;

public interface Call {
    Request request();

    Response execute() throws IOException;
}
