/*
 * Wraps ObjectPool's acquire and release in one private lock, so threads sharing a pool take
 * turns. Each call runs the inherited logic unchanged under that lock and returns its result.
 */
package app.pool;

public class SynchronizedPool extends ObjectPool {
    private final Object lock;

    public SynchronizedPool(int maxPoolSize) {
        super(maxPoolSize);
        this.lock = new Object();
    }

    @Override // app.pool.ObjectPool
    public boolean release(Object instance) {
        boolean z;
        synchronized (this.lock) {
            z = super.release(instance);
        }
        return z;
    }

    @Override // app.pool.ObjectPool
    public Object acquire() {
        Object obj;
        synchronized (this.lock) {
            obj = super.acquire();
        }
        return obj;
    }
}
