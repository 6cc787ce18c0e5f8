package com.torsavio.dsp.service.executor;

/**
 * A unit of work for the ExecutorService. Unlike a Runnable it is handed the id it was queued with.
 */
public interface Task {

	void run(int id);
}
