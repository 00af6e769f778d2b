// Stand-in for HMS com.huawei.hms.support.api.entity.auth.Scope: an authorisation scope URI; the local account grants every scope.
package com.huawei.hms.support.api.entity.auth;

public class Scope {
    public Scope(String scopeUri) {
    }
}
