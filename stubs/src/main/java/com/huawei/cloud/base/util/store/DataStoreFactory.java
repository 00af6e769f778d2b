// Stand-in for the Drive SDK DataStoreFactory: the type that makes DataStores.
package com.huawei.cloud.base.util.store;

public interface DataStoreFactory {
}
