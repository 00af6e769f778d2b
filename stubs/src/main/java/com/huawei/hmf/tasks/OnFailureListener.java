// Stand-in for HMS com.huawei.hmf.tasks.OnFailureListener: called with a task's exception.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
