// Stand-in for the Drive SDK DataStore: string keys mapped to Serializable values.
package com.huawei.cloud.base.util.store;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

public interface DataStore<V extends Serializable> {
    DataStoreFactory getDataStoreFactory();

    String getId();

    boolean containsKey(String key) throws IOException;

    boolean containsValue(V value) throws IOException;

    boolean isEmpty() throws IOException;

    int size() throws IOException;

    V get(String key) throws IOException;

    Collection<V> values() throws IOException;

    Set<String> keySet() throws IOException;

    DataStore<V> set(String key, V value) throws IOException;
}
