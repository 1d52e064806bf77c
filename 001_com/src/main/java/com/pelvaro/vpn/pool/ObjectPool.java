package com.pelvaro.vpn.pool;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * A pool of reusable objects. acquire() takes a free object or makes a new one with create();
 * released objects go back to the pool while it holds fewer than its capacity, and are dropped
 * otherwise.
 */
public abstract class ObjectPool<T extends PoolableObject> {
    private final ArrayBlockingQueue<T> free;
    private final boolean releaseToPool;

    /**
     * @param capacity      the most objects kept for reuse
     * @param releaseToPool whether released objects are kept for reuse
     */
    public ObjectPool(int capacity, boolean releaseToPool) {
        this.free = new ArrayBlockingQueue<T>(capacity);
        this.releaseToPool = releaseToPool;
    }

    public abstract PoolableObject create();

    public abstract void onAcquire(PoolableObject element);

    public abstract void onRelease(PoolableObject element);

    @SuppressWarnings("unchecked")
    public T acquire() {
        T element = free.poll();
        if (element == null) {
            element = (T) create();
        }
        element.setPool(this);
        onAcquire(element);
        return element;
    }

    /**
     * Called by a pooled object's release().
     */
    @SuppressWarnings("unchecked")
    public void giveBack(PoolableObject element) {
        onRelease(element);
        if (releaseToPool) {
            free.offer((T) element);
        }
    }
}
