/*
 * Carries a queued task object together with its optional listener, numeric id and queue name.
 * ThreadPoolExecutor fills it in when queueing, and Worker unwraps it before running the task; an
 * unset id stays 0.
 */
package com.torsavio.dsp.framework.impl;

import com.torsavio.dsp.service.executor.ExecutorListener;

class TaskWrapper {
  
  private Object fTask;
  private ExecutorListener fExecutorListener;
  private int fId;
  /**
   * A null queue name puts no limit on the task; ThreadPoolExecutor only holds back tasks whose
   * non-null name matches a task already running.
   */
  private String fQueueName;
  
  public Object getTask() {  
    return fTask;  
  }

  public void setTask( Object task ) {  
    fTask = task;  
  }

  public ExecutorListener getExecutorListener() {  
    return fExecutorListener;  
  }

  public void setExecutorListener( ExecutorListener executorListener ) {  
    fExecutorListener = executorListener;  
  }

  public int getId() {  
    return fId;  
  }

  public void setId( int id ) {  
    fId = id;  
  }

  public String getQueueName() {  
    return fQueueName;  
  }

  public void setQueueName( String queueName ) {  
    fQueueName = queueName;  
  }
   
}
