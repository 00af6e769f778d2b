// Stand-in for the Drive SDK Task: a unit of work that keeps the Future of the pool running it.
package com.huawei.cloud.client.task;

import java.util.concurrent.Future;

public abstract class Task implements Runnable {
    private volatile Future<?> future;

    public void setFuture(Future<?> future) {
        this.future = future;
    }

    public Future<?> getFuture() {
        return future;
    }
}
