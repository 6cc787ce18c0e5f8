package com.torsavio.dsp.service.executor;

/**
 * Told by the executor when its task starts, ends, or fails with a RuntimeException.
 */
public interface ExecutorListener {

	void taskStarted();

	void taskExecuted();

	void taskFailed(Exception e);
}
