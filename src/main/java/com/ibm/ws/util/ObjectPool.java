package com.ibm.ws.util;

import java.util.ArrayList;

/**
 * A pool of reusable objects. A subclass says how to make a new one.
 */
public abstract class ObjectPool
{
    private final int size;
    private final ArrayList pool = new ArrayList();

    /**
     * @param name the pool's name, for the reader of the caller
     * @param size the most objects the pool keeps
     */
    public ObjectPool(String name, int size)
    {
        this.size = size;
    }

    /**
     * @return a new object for the pool.
     */
    protected abstract Object createObject();

    /**
     * @return an object from the pool, or a new one when the pool is empty.
     */
    public Object remove()
    {
        // The lock covers only the take. createObject runs outside it, so a slow creation never
        // blocks other threads.
        synchronized (pool) {
            if (!pool.isEmpty())
                return pool.remove(pool.size() - 1);
        }
        return createObject();
    }

    /**
     * Keeps the object while the pool holds fewer than its size.
     *
     * @return true if the pool kept it.
     */
    public boolean add(Object o)
    {
        synchronized (pool) {
            // When the pool is full the caller keeps the object. A size of 0 never keeps any.
            if (pool.size() >= size)
                return false;
            pool.add(o);
            return true;
        }
    }
}
