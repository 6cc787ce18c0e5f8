package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.executor.ExecutorListener;
import com.torsavio.dsp.service.executor.ExecutorService;
import com.torsavio.dsp.service.executor.Task;
import com.torsavio.dsp.service.log.LogService;

import java.util.Vector;

/**
 * Workers are created lazily, filling fWorkers from index 0 with no gaps. queueBusy and stop rely
 * on this and stop at the first null slot.
 */
public class ThreadPoolExecutor implements ExecutorService, BundleActivator {

  /** How many threads do we use by default **/
  public static final int DEFAULT_NUMBER_OF_THREADS_IN_POOL = 10;

  /** Context **/
  private BundleContext fContext;

  /** Reference to logging service **/
  protected LogService fLogService;

  /** Tasks queue **/
  private Vector fQueue;

  /** Current workers **/
  private Worker[] fWorkers;
  
  /**
   * Queues a plain Runnable for execution; a worker runs its run method
   * directly.
   */
  public void execute( Runnable r ) {
    // start must have run first, because fQueue and fWorkers are null until then. A plain Runnable
    // has no queue name, so it is always eligible to run.
    fQueue.addElement( r );
    assignTaskIfAvailableWorkerExists();
  }

  /**
   * executes a runnable task
   * 
   * @param r
   *          task to execute
   * @param executorListener
   *          listens to the task lifecycle events
   */
  public void execute( Runnable r, ExecutorListener executorListener ) {
    TaskWrapper taskWrapper = new TaskWrapper();
    taskWrapper.setTask( r );
    taskWrapper.setExecutorListener( executorListener );
    execute( taskWrapper );
  }

  /**
   * executes a runnable task
   * 
   * @param r
   *          task to execute
   * @param executorListener
   *          listens to the task lifecycle events
   * @param queueName
   *          if queueName is not null, then only one task per queue will
   *          execute at one time
   */
  public void execute( Runnable r, ExecutorListener executorListener,
      String queueName ) {
    TaskWrapper taskWrapper = new TaskWrapper();
    taskWrapper.setTask( r );
    taskWrapper.setExecutorListener( executorListener );
    taskWrapper.setQueueName( queueName );
    execute( taskWrapper );
  }

  /**
   * executes a task with given id
   * 
   * @param id
   *          taskId
   */
  public void execute( Task r, int id ) {
    TaskWrapper taskWrapper = new TaskWrapper();
    taskWrapper.setTask( r );
    taskWrapper.setId( id );
    execute( taskWrapper );
  }

  /**
   * executes a task with given id and a callback
   * 
   * @param id
   *          taskId
   * @param executorListener
   *          listens to the task lifecycle events
   */
  public void execute( Task r, int id, ExecutorListener executorListener ) {
    TaskWrapper taskWrapper = new TaskWrapper();
    taskWrapper.setTask( r );
    taskWrapper.setId( id );
    taskWrapper.setExecutorListener( executorListener );
    execute( taskWrapper );
  }

  /**
   * executes a task with given id, a callback and queue name
   * 
   * @param id
   *          task id
   * @param executorListener
   *          listens to the task lifecycle events
   * @param queueName
   *          if queueName is not null, then only one task per queue will
   *          execute at one time
   */
  public void execute( Task r, int id, ExecutorListener executorListener,
      String queueName ) {
    TaskWrapper taskWrapper = new TaskWrapper();
    taskWrapper.setTask( r );
    taskWrapper.setId( id );
    taskWrapper.setExecutorListener( executorListener );
    taskWrapper.setQueueName( queueName );
    execute( taskWrapper );
  }

  /**
   * Executes a task wrapper
   * 
   * @param taskWrapper
   *          wrapper to execute
   */
  private void execute( TaskWrapper taskWrapper ) {
    fQueue.addElement( taskWrapper );
    fLogService.log( Integer.MIN_VALUE,
        "ThreadPoolExecutor: queueing TaskWrapper for execution: "
            + taskWrapper );
    assignTaskIfAvailableWorkerExists();
  }

  /**
   * Looks for a worker that could pick up a task
   */
  private void assignTaskIfAvailableWorkerExists() {
    // Each queued task offers work to one worker only. If that worker does not take it, the task
    // waits until some worker is released.
    synchronized ( fWorkers ) {
      for ( int i = 0; i < fWorkers.length; i++ ) {
        Worker worker = fWorkers[i];
        // Pick the first available worker, or create a new if none
        // there are none available but there are less yet than we
        // need in the pool.
        if ( worker == null ) {
          Worker newWorker = new Worker();
          newWorker.setThreadPoolExecutor( this );
          newWorker.start();
          fWorkers[i] = newWorker;
          // pickTask works even if the new thread has not reached wait yet, because run checks
          // fTaskToExecute before waiting.
          assignTaskToWorker( newWorker );
          break;
        } else if ( worker.isFree() ) {
          assignTaskToWorker( worker );
          break;
        }
      }
    }
  }
  
  private void assignTaskToWorker( Worker worker ) {
    synchronized( fQueue ) {
      if ( ! fQueue.isEmpty() ) {
        int index = 0;
        Object task = null;
        // find something in the task queue that is available to run
        for ( ; index < fQueue.size(); index++ ) {
          Object currentTask = fQueue.elementAt( index );
          if ( ! ( currentTask instanceof TaskWrapper )
              || ! queueBusy( ((TaskWrapper) currentTask).getQueueName())) {
            task = currentTask;
            break;
          }
        }
        if ( task != null ) {
          // The task is removed only once the worker accepts it; otherwise it stays queued.
          if ( worker.pickTask( task ) ) {
            fQueue.removeElementAt( index );
          }
        }
      }
    }
  }

  private boolean queueBusy( String queueName ) {
    boolean queueBusy = false;
    // A null name is never busy. The scan stops at the first empty slot because the slots fill
    // contiguously.
    if ( queueName != null ) {
      for ( int i = 0; i < fWorkers.length; i++ ) {
        Worker worker = fWorkers[i];
        if ( worker == null ) {
          return queueBusy;
        } else if ( ! worker.isFree() ) {
          Object task = worker.getCurrentTask();
          if ( task instanceof TaskWrapper ) {
            if ( queueName.equals( ((TaskWrapper) task).getQueueName() ) ) {
              queueBusy = true;
            } 
          }
        }  
      }
    }
    return queueBusy;
  }

  /**
   * Work assignment. Whenever a worker becomes available this method is called
   */
  protected void workerReleased( Worker worker ) {
    fLogService.log( Integer.MIN_VALUE,
        "ThreadPoolExecutor: worker released: " + worker );
    // The released worker takes at most one task here.
    assignTaskToWorker( worker );
  }

  /**
   * @see com.torsavio.dsp.framework.BundleActivator#start
   *      (com.torsavio.dsp.framework.BundleContext)
   */
  public void start( BundleContext context ) throws Exception {
    fContext = context;
    fLogService = ( LogService ) fContext.getService( LogService.class
        .getName() );
    // See if there is a thread count parameter specified for this bundle, if
    // not, default to 10.
    int maxThreadNum = DEFAULT_NUMBER_OF_THREADS_IN_POOL;
    ServiceReference referenceToMyself = context
        .getServiceReferenceByPid( ExecutorService.EXECUTOR_SERVICE_PID );
    if ( referenceToMyself != null ) {
      Integer pageSizeFromProperties = ( Integer ) referenceToMyself
          .getProperty( "numthreads" );
      if ( pageSizeFromProperties != null ) {
        maxThreadNum = pageSizeFromProperties.intValue();
      }
    }
    // initialize everything
    fQueue = new Vector();
    // Each start replaces the queue and pool, dropping any tasks still queued.
    fWorkers = new Worker[maxThreadNum];
  }

  /**
   * @see com.torsavio.dsp.framework.BundleActivator#stop
   *      (com.torsavio.dsp.framework.BundleContext)
   */
  public void stop( BundleContext context ) throws Exception {
    // signal all workers to shutdown
    for ( int i = 0; i < fWorkers.length; i++ ) {
      Worker worker = fWorkers[i];
      if ( worker == null )
        break; // no more workers
      // Workers are flagged and interrupted only. Queued tasks are neither run nor cleared.
      worker.shutDown();
    }
  }
}
