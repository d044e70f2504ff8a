/*
 * Runs queued tasks one at a time. b(task) registers this object as the task's listener and then
 * queues the task. Each completion callback clears the running task and starts the next one from
 * the deque on a single-thread executor.
 */
package com.iab.omid.library.cydevan.walking.async;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class c implements b.a_2
{
    private final ArrayDeque<b> c = new ArrayDeque<>();
    /**
     * Non-null while a task is running; b starts the queue only when this is null.
     */
    private b d = null;

    private final BlockingQueue<Runnable> a = new LinkedBlockingQueue<>();
    private final ThreadPoolExecutor b = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, a);

    private void a()
    {
        d = c.poll();
        if (d != null) d.a(b);
    }

    @Override
    public void a(b task)
    {
        d = null;
        a();
    }

    public void b(b task)
    {
        task.a(this);
        c.add(task);

        if (d == null)
        {
            a();
        }
    }
}
