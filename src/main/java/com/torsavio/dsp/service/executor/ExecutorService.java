package com.torsavio.dsp.service.executor;

/**
 * Overloads add an ExecutorListener and a group name. Task variants also take a priority.
 */
public interface ExecutorService {
	/**
	 * The PID of the ExecutorService
	 */
	public static final String EXECUTOR_SERVICE_PID = ExecutorService.class.getName() + "/pid";
	
	/**
	 * The Service Property for Number of Threads on the Service
	 */
	public static final String NUMBER_OF_THREADS = "numthreads";
	
	void execute(Runnable runnable);

	void execute(Runnable runnable, ExecutorListener listener);
	
	void execute(Runnable runnable, ExecutorListener listener, String groupName);

	void execute(Task task, int priority);

	void execute(Task task, int priority, ExecutorListener listener);
	
	void execute(Task task, int priority, ExecutorListener listener, String groupName);
}
