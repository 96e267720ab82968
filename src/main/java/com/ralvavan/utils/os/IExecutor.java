package com.ralvavan.utils.os;

/**
 * Runs posted tasks.
 */
public interface IExecutor {
	void post(Task<?, ?> task);

	/**
	 * Drops the tasks not started yet.
	 */
	void clear();

	void terminate();
}
