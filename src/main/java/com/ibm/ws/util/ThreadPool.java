package com.ibm.ws.util;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pool of threads that runs Runnables on at most its maximum number of
 * threads; execute waits while every thread is busy.
 */
public class ThreadPool
{
    private static final TraceComponent tc = Tr.register(ThreadPool.class);

    private final String name;
    private final int maximumPoolSize;
    private final Semaphore free;
    private final ThreadPoolExecutor executor;

    /**
     * @param name    the prefix of the threads' names
     * @param minimum the threads kept when idle
     * @param maximum the most threads that run at once
     */
    public ThreadPool(String name, int minimum, int maximum)
    {
        this.name = name;
        this.maximumPoolSize = maximum;
        // There is one permit per thread. execute takes a permit before handing off a task, so the
        // executor never holds more tasks than maximum.
        free = new Semaphore(maximum);
        final AtomicInteger count = new AtomicInteger();
        // A SynchronousQueue holds no tasks. A task goes to an idle thread, or to a new one up to
        // maximum. Threads above minimum end after 60 seconds idle.
        executor = new ThreadPoolExecutor(minimum, maximum, 60, TimeUnit.SECONDS,
                                          new SynchronousQueue<Runnable>(),
                                          r -> {
                                              Thread t = new Thread(r, name + "." + count.incrementAndGet());
                                              // Daemon threads do not keep the JVM running.
                                              t.setDaemon(true);
                                              return t;
                                          },
                                          (r, pool) -> {
                                              // A thread has finished its task but is not yet
                                              // waiting for the next: hand the task to it.
                                              try {
                                                  pool.getQueue().put(r);
                                              } catch (InterruptedException e) {
                                                  // This exception reaches execute's catch, which
                                                  // returns the permit.
                                                  throw new RejectedExecutionException(e);
                                              }
                                          });
    }

    public int getMaximumPoolSize()
    {
        return maximumPoolSize;
    }

    /**
     * Runs the task on a pool thread, waiting while every thread is busy.
     *
     * @exception InterruptedException if interrupted while waiting.
     */
    public void execute(final Runnable task) throws InterruptedException
    {
        if (tc.isDebugEnabled())
            Tr.debug(tc, name + " execute", task);

        // Waits while every permit is taken. The wrapper's finally returns the permit even if the
        // task throws.
        free.acquire();
        try {
            executor.execute(() -> {
                try {
                    task.run();
                } finally {
                    // The permit comes back just before the thread waits for new work. A task
                    // submitted in that gap is the case the rejection handler covers.
                    free.release();
                }
            });
        } catch (RuntimeException e) {
            free.release();
            throw e;
        }
    }
}
