// Stand-in for the Drive SDK HttpRequestInitializer: marks what sets up Drive requests (a DriveCredential).
package com.huawei.cloud.base.http;

public interface HttpRequestInitializer {
}
