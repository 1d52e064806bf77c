package com.pelvaro.vpn.pool;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A ByteBuffer that can be taken from and returned to an ObjectPool. Releasing it clears the
 * buffer (position 0, limit at capacity) for the next reader.
 */
public class PooledByteBuffer implements PoolableObject {
    private final ByteBuffer buf;
    private ObjectPool<?> pool;

    public PooledByteBuffer(ByteBuffer buf) {
        this.buf = buf;
    }

    public ByteBuffer getBuf() {
        return buf;
    }

    @Override
    public void setPool(ObjectPool<?> pool) {
        this.pool = pool;
    }

    @Override
    public void release() {
        ObjectPool<?> owner = pool;
        if (owner != null) {
            pool = null;
            ((Buffer) buf).clear();
            owner.giveBack(this);
        }
    }
}
