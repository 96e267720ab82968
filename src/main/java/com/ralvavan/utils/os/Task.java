package com.ralvavan.utils.os;

import android.os.Handler;
import android.os.Looper;

import com.ralvavan.utils.SafeHandler;

/**
 * Represent an asynchronous task.
 * The execution of this task is controlled under an Executor.
 *
 * @param <T> DATA type
 * @param <R> RESULT type
 */
public abstract class Task<T, R> implements Runnable {

    /**
     * Every task shares this executor unless another is passed, so by default all tasks in the
     * process run one after another on one thread.
     */
    protected static IExecutor _defaultExecutor = new SingleThreadExecutor();

    protected TaskStatus _status;
    protected IExecutor _executor;
    protected Handler _handler;

    protected boolean _isCanceled;
    protected T _data;

    public Task(T data) {
        _executor = _defaultExecutor;
        _handler = SafeHandler.getInstance().createHandler();
        _isCanceled = false;

        _data = data;
        setStatus(TaskStatus.PENDING);
    }

    public T getData() {
        return _data;
    }

    /**
     * Outside RUNNING, onCancelled() fires at once. A still-queued task later runs, skips
     * doInBackground and calls onCancelled() again. While RUNNING, only the flag is set and run()
     * reports the cancellation.
     */
    public synchronized void cancel() {
        _isCanceled = true;

        if (getStatus() != TaskStatus.RUNNING) {
            onCancelled();
            setStatus(TaskStatus.PENDING);
        }
    }

    public synchronized boolean isCancelled() {
        return _isCanceled;
    }

    public synchronized TaskStatus getStatus() {
        return _status;
    }

    private synchronized void setStatus(TaskStatus status) {
        _status = status;
    }

    @Override
    public void run() {
        setStatus(TaskStatus.RUNNING);

        R result = null;

        // A task cancelled before it starts never calls doInBackground, and the result stays null.
        if (!isCancelled()) {
            result = doInBackground();
        }

        // Off the main looper, completion goes through _handler. Cancellation is checked again
        // there, so a cancel between the end of the work and delivery still wins.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            final R finalResult = result;

            _handler.post(new Runnable() {

                @Override
                public void run() {
                    if (!isCancelled()) {
                        setStatus(TaskStatus.FINISHED);
                        postExecute(finalResult);
                    } else {
                        // Cancelled tasks go back to PENDING, never FINISHED.
                        setStatus(TaskStatus.PENDING);
                        onCancelled();
                    }
                }
            });
        } else {
            if (!isCancelled()) {
                setStatus(TaskStatus.FINISHED);
                postExecute(result);
            } else {
                setStatus(TaskStatus.PENDING);
                onCancelled();
            }
        }
    }

    /**
     * Does the work of the task in the background.
     * If there is a cancellation, you have to cancel and clean properly what has been done.
     *
     * @return Result of the treatment
     */
    public abstract R doInBackground();

    /**
     * This method is called when the task has been executed
     *
     * @param r Result of DoInBackground
     */
    public abstract void postExecute(R r);

    public void execute() {
        _executor.post(this);
    }

    /**
     * The new executor is kept, so a later execute() also uses it.
     */
    public void executeOnExecutor(IExecutor executor) {
        if (_executor != executor) {
            _executor = executor;
        }

        _executor.post(this);
    }

    private final Runnable _executeRunnable = new Runnable() {

        @Override
        public void run() {
            _executor.post(Task.this);
        }
    };

    /**
     * The delay is in milliseconds. The executor is swapped at once, but the post to it happens
     * only after the delay.
     */
    public void executeOnExecutor(IExecutor executor, int delay) {
        if (_executor != executor) {
            _executor = executor;
        }

        _handler.postDelayed(_executeRunnable, delay);
    }

    /**
     * Clears the whole executor queue, dropping every other task queued there without calling
     * their onCancelled().
     */
    public void cancelAll() {
        cancel();
        _executor.clear();
    }

    public void onCancelled() {

    }

    public enum TaskStatus {
        PENDING, RUNNING, FINISHED;
    }
}
