package com.melnefen.newad.core.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The pool that runs requests which are not run on the calling thread.
 */
class TaskExecutor {

	/**
	 * A cached pool reuses idle threads and creates new ones on demand, so concurrent requests do
	 * not queue.
	 */
	static final ExecutorService executor = Executors.newCachedThreadPool();
}
