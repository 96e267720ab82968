/*
 * Runs posted tasks one at a time, in the order they were posted, on this thread itself. post
 * starts the thread on first use and appends to a blocking queue. run takes tasks from that queue
 * until terminate sets the flag or the thread is interrupted. The clear and remove methods affect
 * only tasks still waiting, never one already taken.
 */
package com.ralvavan.utils.os;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p/>
 * Task executor
 * <p/>
 * Runs the posted tasks one after another on a single background thread,
 * which is started on the first post.
 * <p/>
 */

public class SingleThreadExecutor extends Thread implements IExecutor {
    LinkedBlockingQueue<Task<?, ?>> _blockingTileQueue;
    AtomicBoolean _terminated;

    public SingleThreadExecutor() {
        super();
        _blockingTileQueue = new LinkedBlockingQueue<Task<?, ?>>();
        _terminated = new AtomicBoolean(false);
    }

    @Override
    public void run() {
        super.run();

        // Both exit conditions are checked only between tasks, so after terminate the loop still
        // runs the task it next takes before it stops.
        while (!_terminated.get() && !Thread.currentThread().isInterrupted()) {
            try {
                Task<?, ?> t = _blockingTileQueue.take();
                if (t != null) {
                    t.run();
                }
            } catch (InterruptedException ex) {
                // Re-setting the interrupt flag lets the while condition see it and end the loop.
                Thread.currentThread().interrupt();
            } catch (Exception ex) {
                // A task that throws is logged, and the loop goes on to the next task.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Synchronized so that two first posts cannot both reach start.
     */
    public synchronized void post(Task<?, ?> t) {
        if (!this.isAlive()) {
            this.setPriority(4);
            this.start();
        }

        _blockingTileQueue.add(t);
    }

    public synchronized void clear() {
        _blockingTileQueue.clear();
    }

    /**
     * Counts removed tasks as the drop in queue size. For example, size 5 with two matches left in
     * the queue gives 3, so it returns 2; removeAll drops every occurrence.
     */
    public int removeTasks(List<Task<?, ?>> tasks) {
        int lastSize = _blockingTileQueue.size();
        _blockingTileQueue.removeAll(tasks);
        int currentSize = _blockingTileQueue.size();
        return lastSize - currentSize;
    }

    /**
     * Returns 0 or 1, because remove drops only the first equal occurrence.
     */
    public int removeTask(Task<?, ?> task) {
        int lastSize = _blockingTileQueue.size();
        _blockingTileQueue.remove(task);
        int currentSize = _blockingTileQueue.size();
        return lastSize - currentSize;
    }

    public Iterable<Task<?, ?>> iterable() {
        return _blockingTileQueue;
    }

    public Iterator<Task<?, ?>> iterator() {
        return _blockingTileQueue.iterator();
    }

    @Override
    public void terminate() {
        _terminated.set(true);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
