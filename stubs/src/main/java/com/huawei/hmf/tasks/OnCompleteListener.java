// Stand-in for HMS com.huawei.hmf.tasks.OnCompleteListener: called when a task has finished either way.
package com.huawei.hmf.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
