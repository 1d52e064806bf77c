package com.pelvaro.vpn.pool;

/**
 * An object that an ObjectPool hands out and takes back: release() returns it to the pool that
 * gave it out, or does nothing for an object made outside a pool.
 */
public interface PoolableObject {

    void setPool(ObjectPool<?> pool);

    void release();
}
