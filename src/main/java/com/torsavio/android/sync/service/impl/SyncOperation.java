/*
 * Turns one event topic and its properties into a remote operation that callers can start, cancel,
 * observe and wait on. start() marks the operation waiting, takes a partial wake lock and submits
 * this object to the executor queue as both the task and its listener. run() posts the event and
 * maps its result, while the listener callbacks move the state and notify observers.
 * fOperationState is guarded by this object's monitor, and join() waits on that monitor until
 * taskExecuted or taskFailed calls notify(). fResult is volatile because run() and taskFailed
 * replace it while getResult() reads it without the lock.
 */
package com.torsavio.android.sync.service.impl;

import android.content.Context;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.IOperationObserver;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.executor.ExecutorListener;
import com.torsavio.dsp.service.executor.ExecutorService;
import com.torsavio.syncml.sdk.configurator.DeviceInformation;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SyncOperation extends IOperation.Stub implements Runnable, ExecutorListener {

	/**
	 * Result properties whose keys start with this prefix are copied into the result extras by
	 * run().
	 */
	public static final String EXTRAS_PREFIX = "failure.";
	
	private static final String TAG = "DSP";
	
	public static final String QUEUE_NAME = "rpcOperation";
	
	private static final String KEY_RESULT_0 = "results_0";
	
	private BundleContext fContext;
	private PowerManager.WakeLock fWakeLock;
	private Hashtable fProps;
	
	private String fEventTopic;
	
	private volatile OperationResult fResult;
	
	/**
	 * Created by the first setObserver call; while it is null, the fire methods broadcast nothing.
	 */
	private RemoteCallbackList<IOperationObserver> fCallbacks;
	
	// 0 = not started, 1 = waiting, 2 = running, 3 = cancelling, 4 = stopped
	private int fOperationState;
	
	@SuppressWarnings("unchecked")
	public SyncOperation(BundleContext context, String eventTopic,Map<String, Object> props) {
		fContext = context;
		// The copy keeps later changes to the caller's map out of the event; a Hashtable throws
		// NullPointerException if any key or value is null.
		fProps = ((null == props)? null : new Hashtable<String,Object>(props));
		fEventTopic = eventTopic;
		fOperationState = 0;
		fResult = new OperationResult();
		// Code 1 stands until run() or taskFailed() replaces the result.
		fResult.setCode(1);
		 // The loop only logs property keys, and any Throwable is printed and swallowed, so the
		 // constructor never fails here.
		 try{
		 
		    Set set=null;
			Iterator it=null;
		    if(fProps!=null){
		       set = fProps.entrySet();
	         if(set!=null){
	           it= set.iterator();
		        if(it!=null){
		          while(it.hasNext()){
		        	 Map.Entry me= (Map.Entry)it.next();
		        	 if(me!=null)
		        	   Log.i(TAG, "SyncOperation Proprties are: " + me.getKey());
		          }//end of while loop
		        }
	         }
		    }
		  }catch(Throwable t){
			  t.printStackTrace();
		  }
	}
	
	public OperationResult getResult() throws RemoteException {
		return fResult;
	}

	public int getState() throws RemoteException {
		return fOperationState;
	}

	public synchronized OperationResult join() throws RemoteException {
		// Blocks while the state is waiting, running or cancelling, and returns at once if it is
		// not started or stopped. If interrupted, it restores the interrupt flag and returns the
		// current result, which may still carry code 1.
		while (fOperationState != 4 && fOperationState != 0) {
			try {
				wait();
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return getResult();
	}

	/**
	 * cancel this operation
	 */
	public synchronized void cancel() throws RemoteException {
		// A waiting operation is only marked; run() then sees state 3 and reports code 2 without
		// sending the event.
		if (fOperationState == 1) {
			Log.i(TAG,"Cancelling operation in waiting state: " + fEventTopic);
			fOperationState = 3;
		} else if (fOperationState == 2) {
			Log.i(TAG,"Cancelling operation: " + fEventTopic);
			fOperationState = 3;
			fContext.sendEvent(new Event("sp/action/cancel", null, null));
		} else {
			Log.i(TAG,"Cancel operation ignored. Operation is not in runnable state: " + fEventTopic);
			// Any other state releases the wake lock, which does nothing if none is held.
			releaseLock();
		}
	}

	public synchronized void start() throws RemoteException {
		// The state is set before submission so that taskStarted() and run() see it as waiting.
		fOperationState = 1;
		acquireLock();
		 
		// submit so that events can be sent asynchronously
		ExecutorService es = (ExecutorService)fContext.getService(ExecutorService.class.getName());
		es.execute(this,this,QUEUE_NAME);
	}

	public void run() {
        // The device information lookup only logs the software version.
        ServiceReference deviceInfoRef=fContext.getServiceReference(DeviceInformation.class.getName());
       
        if(deviceInfoRef!=null){
			DeviceInformation deviceInformation = (DeviceInformation)deviceInfoRef.getService();
			String sdkVersion=deviceInformation.getSoftwareVersion();
			Log.i(TAG, "SyncOperation sdkVersion: " + sdkVersion);
        }
		OperationResult opResult = new OperationResult();
		if (fOperationState == 3) {
			Log.i(TAG,"Operation canceled without start: " + fEventTopic);
			opResult.setCode(2);
		} else {
			Log.i(TAG,"Starting operation: " + fEventTopic);
			Event in = new Event(fEventTopic, null, fProps);
			fContext.sendEvent(in);
			Event result = in.getResult();
			// Maps the event's code: 0 stays 0, 3 stays 3 and logs the "exception" property, and
			// any other value is reported as cancelled, code 2.
			int code = result.getOperationResult();
			if (code == 0) {
				opResult.setCode(0);
			} else if(3 == code){
				opResult.setCode(3);
				Exception ex = (Exception)result.getPropertyByName("exception");
				Log.e(TAG,"Exception during SyncOperation: " + fEventTopic,ex);
			} else {
				Log.i(TAG,"Operation canceled: " + fEventTopic);
				opResult.setCode(2);
			}	
			//Return the result data.
			Object opData = result.getData();
			// Falls back to the "resultCode" property when the event carries no data.
			opResult.setData((opData != null? opData : result.getPropertyByName("resultCode")));
			
			Map<String,Object> extraMap = null;        
            // Keeps only results_0, RETRY_AFTER_TIME and keys with the prefix, so "failure.reason"
            // is kept and "status" is dropped. The extras map can end up empty.
            Hashtable inputHash = result.getProperties();        
            if(null != inputHash){
            	extraMap = new HashMap<String,Object>();
            	Iterator iter = inputHash.entrySet().iterator();  
            	while(iter.hasNext()){     
            		Map.Entry element=(Map.Entry) iter.next();
            		if(element.getKey().equals(KEY_RESULT_0)){
            			extraMap.put(KEY_RESULT_0, element.getValue());
            		} else if (element.getKey().equals("RETRY_AFTER_TIME")){
            			extraMap.put("RETRY_AFTER_TIME", element.getValue());
            		} else if (element.getKey().toString().startsWith(EXTRAS_PREFIX)){
            			extraMap.put(element.getKey().toString(), element.getValue());
            		}
            	}
            	opResult.setExtras(extraMap);
            }	
		}
		// The result is published only after it is fully built.
		fResult = opResult;
	}
	
	public synchronized void taskExecuted() {
		// Setting the state to stopped before fireCompleted() lets observers see state 4, notify()
		// releases a thread blocked in join(), and the wake lock is released last.
		fOperationState = 4;
		fireCompleted();
		notify();
		releaseLock();
	}

	public synchronized void taskFailed(Exception ex) {
		fOperationState = 4;
		OperationResult opResult = new OperationResult();
		opResult.setCode(3);
		opResult.setData(11);
		// Code 3 with data 11 replaces anything run() stored.
		fResult = opResult;
		Log.e(TAG,"taskFailed: " + fEventTopic,ex);
		fireCompleted();
		notify();
		releaseLock();
	}
	
	/**
	 * Observers are called outside the lock. Only a waiting operation becomes running, so a
	 * cancelled one keeps state 3.
	 */
	public void taskStarted() {
		fireCommunicating();
		synchronized (this) {
			if (fOperationState == 1) {
				fOperationState = 2;
			}
		}
	}
	
	public void setObserver(IOperationObserver callback) throws RemoteException {
		Log.i(TAG,"setting IOperationObserver: " + (callback == null ? "NULL" : "BUA"));
		if (fCallbacks == null) {
			fCallbacks = new RemoteCallbackList<IOperationObserver>();
		}
		// A null callback still creates the list but registers nothing.
		if (callback != null) {
			fCallbacks.register(callback);
		}
	}
	
	private void fireCommunicating() {
		Log.i(TAG,"firing COMMUNICATING event "  + fEventTopic);
		if (fCallbacks != null) {
			// beginBroadcast must be paired with finishBroadcast, which the finally block
			// guarantees. A RemoteException from one observer does not stop delivery to the
			// others.
			int count = fCallbacks.beginBroadcast();
			try {
				for (int i = 0; i < count; i++) {
					try {
						fCallbacks.getBroadcastItem(i).communicating(this);
					} catch (RemoteException e) { 
						e.printStackTrace();
					}
				}
			} finally {
				fCallbacks.finishBroadcast();
			}
			
		}
	}
	
	private void fireCompleted() {
		Log.i(TAG,"firing COMPLETED event " + fEventTopic);
		if (fCallbacks != null) {
			int count = fCallbacks.beginBroadcast();
			try {
				for (int i = 0; i < count; i++) {
					try {
						fCallbacks.getBroadcastItem(i).completed(this);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} finally {
				fCallbacks.finishBroadcast();
			}
			
		}
	}
	
	private void acquireLock() {
		/** Ensure we hold a wake lock now, throughout the transaction */
		PowerManager powerManager = (PowerManager)((Context)fContext.getService(Context.class.getName())).getSystemService(Context.POWER_SERVICE);
		// The partial wake lock keeps the CPU running until releaseLock() is called.
		fWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "syncOperationLock");
		fWakeLock.acquire();
		
	}
	
	private void releaseLock() {
		if (fWakeLock != null) {
			fWakeLock.release();
			// Clearing the field means a second release call does nothing.
			fWakeLock = null;
		}
	}
}
