/*
 * A pool thread that sleeps until ThreadPoolExecutor hands it one task through pickTask, runs it,
 * then calls workerReleased so the executor can give it the next queued task. Its state goes from
 * waiting to executing in pickTask and back after the run, and shutDown ends the loop.
 * setThreadPoolExecutor must be called before the thread starts, because run calls back into the
 * executor.
 */
package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.service.executor.ExecutorListener;
import com.torsavio.dsp.service.executor.Task;

class Worker extends Thread {

  private static final int STATE_WAITING = 0;
  private static final int STATE_EXECUTING = 1;
  private static final int STATE_SHUTTING_DOWN = 2;

  /** State of the thread **/
  private int fState = STATE_WAITING;

  /** Work set to execute **/
  private Object fTaskToExecute;

  /** Reference to the thread pool manager/executor **/
  private ThreadPoolExecutor fThreadPoolExecutor;

  public Worker() {
    // default constructor
  }

  /**
   * A new task has been assigned to this worker
   */
  protected synchronized boolean pickTask( Object task ) {
    // A busy or shutting-down worker refuses the task and returns false, so assignTaskToWorker
    // leaves it in the queue.
    if ( fState == STATE_WAITING ) {
      fState = STATE_EXECUTING;
      fTaskToExecute = task;
      // Wakes the wait in run.
      notify();
      return true;
    }
    return false;
  }

  protected synchronized void shutDown() {
    fState = STATE_SHUTTING_DOWN;
    interrupt();
  }

  public void run() {
    while ( fState != STATE_SHUTTING_DOWN ) {
      synchronized ( this ) {
        try {
          // Waiting only when no task is set means a task picked before the thread reached this
          // point is not missed. The interrupt from shutDown ends the wait with no task, and the
          // loop then exits.
          if ( fTaskToExecute == null ) {
            wait();
          }
        } catch ( InterruptedException e ) {
        }
      }
      if ( fTaskToExecute != null ) {
        ExecutorListener executorListener = null;
        int id = 0;
        Object task = fTaskToExecute;
        // A plain Runnable from execute(Runnable) is run with id 0 and no listener.
        if ( fTaskToExecute instanceof TaskWrapper ) {
          TaskWrapper taskWrapper = ( TaskWrapper ) fTaskToExecute; 
          executorListener = taskWrapper.getExecutorListener();
          id = taskWrapper.getId();
          task = taskWrapper.getTask();
        }
        executeTask( task, id, executorListener );
      }
      synchronized ( this ) {
        fTaskToExecute = null;
        // Inform the thread pool manager that we are available to
        // do more work
        if ( fState != STATE_SHUTTING_DOWN ) {
          fState = STATE_WAITING;
        }
      }
      // Even after shutdown this call is harmless, because pickTask refuses work unless the state
      // is waiting.
      fThreadPoolExecutor.workerReleased( this );
    }
  }
  
  /**
   * Only RuntimeException is caught; it is logged and passed to taskFailed. An object that is
   * neither Runnable nor Task is skipped but still reported through taskExecuted.
   */
  private void executeTask( Object task, int id, ExecutorListener executorListener ) {
    try {
      if (executorListener != null) {
        executorListener.taskStarted();
      }
      if ( task instanceof Runnable ) {
        ( ( Runnable ) task ).run();
      } else if ( task instanceof Task ) {
        ( ( Task ) task ).run( id );
      }
      if (executorListener != null) {
        executorListener.taskExecuted();
      }      
    } catch ( RuntimeException e ) {
      // Just log the exception, notify the listener and continue
      fThreadPoolExecutor.fLogService.log( 1000, e.getMessage(), e );
      if (executorListener != null) {
        executorListener.taskFailed(e);
      }
    }    
  }

  public boolean isFree() {
    // A thread that has ended is never counted as free.
    return isAlive() && fState == STATE_WAITING;
  }

  public void setThreadPoolExecutor( ThreadPoolExecutor threadPoolExecutor ) {
    fThreadPoolExecutor = threadPoolExecutor;
  }

  /**
   * Returns the wrapper itself rather than the unwrapped task, so queueBusy can read its queue
   * name.
   */
  public Object getCurrentTask() {
    return fTaskToExecute;
  }
}
