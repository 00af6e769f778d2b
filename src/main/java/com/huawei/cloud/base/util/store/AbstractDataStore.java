/*
 * Skeleton for a key-value store of serializable values that belongs to a factory and is known by
 * a string id. Its four query helpers are derived from get, values and keySet, which a subclass
 * supplies, so each helper costs as much as the call it rests on.
 */
package com.huawei.cloud.base.util.store;

import com.huawei.cloud.base.util.Preconditions;

import java.io.IOException;
import java.io.Serializable;

/**
 * DataStore 抽象
 */

public abstract class AbstractDataStore<V extends Serializable> implements DataStore<V> {
    private final DataStoreFactory dataStoreFactory;

    private final String id;

    protected AbstractDataStore(DataStoreFactory dataStoreFactory, String id){
        this.dataStoreFactory = Preconditions.checkNotNull(dataStoreFactory);
        this.id = Preconditions.checkNotNull(id);
    }

    @Override
    public DataStoreFactory getDataStoreFactory(){
        return dataStoreFactory;
    }

    @Override
    public final String getId(){
        return id;
    }

    @Override
    public boolean containsKey(String key) throws IOException{
        // A key whose stored value is null counts as absent, because only a non-null result from
        // get is taken as present.
        return get(key) != null;
    }

    @Override
    public boolean containsValue(V value) throws IOException{
        return values().contains(value);
    }

    @Override
    public boolean isEmpty() throws IOException{
        return size() == 0;
    }

    @Override
    public int size() throws IOException{
        return keySet().size();
    }
}
