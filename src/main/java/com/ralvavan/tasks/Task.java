package com.ralvavan.tasks;

import android.content.Context;
import android.os.Handler;

import com.ralvavan.utils.SafeHandler;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A background job run by TasksManagerProxy, with an id, an optional notification (TaskInfo) and a chain:
 * the task given to then() runs after this one has succeeded, and cancelling a task cancels the rest of its
 * chain. Callbacks come on the main thread.
 */
public abstract class Task<Params, Progress, Result> {

	static final int STATE_RUNNING = 0;
	static final int STATE_SUCCESS = 1;
	static final int STATE_CANCELLED = 2;
	static final int STATE_EXCEPTION = 3;

	private static final AtomicLong sNextId = new AtomicLong(1);

	protected final Context _context;
	protected final TaskInfo _taskInfo;
	protected final Handler _handler = SafeHandler.getInstance().createHandler();

	private final long _id = sNextId.getAndIncrement();
	private Task<?, ?, ?> _previous;
	private Task<?, ?, ?> _next;
	private volatile boolean _cancelled;
	private volatile Thread _thread;

	public Task(Context context, TaskInfo taskInfo) {
		_context = context;
		_taskInfo = taskInfo;
	}

	public long getId() {
		return _id;
	}

	public TaskInfo getTaskInfo() {
		return _taskInfo;
	}

	/**
	 * @return the first task of the chain this task belongs to
	 */
	public Task<?, ?, ?> head() {
		Task<?, ?, ?> task = this;
		while (task._previous != null) {
			task = task._previous;
		}
		return task;
	}

	/**
	 * Runs next (with no parameters) once this task has succeeded.
	 */
	public void then(Task<?, ?, ?> next) {
		_next = next;
		next._previous = this;
	}

	Task<?, ?, ?> getNext() {
		return _next;
	}

	/**
	 * Runs this task with no parameters: an empty array of the type its doInBackground takes.
	 */
	@SuppressWarnings("unchecked")
	void executeWithoutParams() {
		Class<?> type = Object.class;
		for (Class<?> c = getClass(); c != Task.class && type == Object.class; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals("doInBackground") && !method.isBridge()) {
					type = method.getParameterTypes()[0].getComponentType();
				}
			}
		}
		TasksManagerProxy.getInstance(_context).execute(this, (Params[]) Array.newInstance(type, 0));
	}

	@SafeVarargs
	public final void execute(Params... params) {
		TasksManagerProxy.getInstance(_context).execute(this, params);
	}

	/**
	 * Cancels this task and the tasks chained after it. A running task sees isCancelled() and stops; with
	 * mayInterruptIfRunning its thread is interrupted too. onCancelled() follows on the main thread.
	 */
	public void cancel(boolean mayInterruptIfRunning) {
		_cancelled = true;
		Thread thread = _thread;
		if (mayInterruptIfRunning && thread != null) {
			thread.interrupt();
		}
		if (_next != null) {
			_next.cancel(mayInterruptIfRunning);
		}
	}

	public boolean isCancelled() {
		return _cancelled;
	}

	void setThread(Thread thread) {
		_thread = thread;
	}

	/**
	 * Hands values to onProgressUpdate on the main thread.
	 */
	@SafeVarargs
	protected final void publishProgress(final Progress... values) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				if (!isCancelled()) {
					onProgressUpdate(values);
				}
			}
		});
	}

	/**
	 * Does the work on a background thread; throws to fail the task.
	 */
	protected abstract Result doInBackground(Params... params) throws Exception;

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}

	protected void onException(Exception e) {
	}
}
