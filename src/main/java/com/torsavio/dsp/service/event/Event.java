/*
 * Carries a topic, an arbitrary data payload, an optional property table and an integer result
 * code, plus a link to another Event given as its result. Properties are looked up by the string
 * key constants declared here. The table is created only on the first setProperty, so readers must
 * allow for it being absent.
 */
package com.torsavio.dsp.service.event;

import java.util.Hashtable;

public class Event {
	
	public static final String RETRY_AFTER_TIME = "RETRY_AFTER_TIME";

	public static final String OPERATION_RESULT_CODE = "resultCode";
	
	public static final String OPERATION_EXCEPTION = "exception";
	
	public static final String OPERATION_UNIQUE_TOKEN = "id";

	/**
	 * RESULT_SUCCEEDED (0x00) successfully ended
	 */
	public static final int RESULT_SUCCEEDED = 0;
	
	/**
	 * RESULT_NOT_COMPLETED (0x01) has not finished yet
	 */
	public static final int RESULT_NOT_COMPLETED = 1;
	
	/**
	 * RESULT_CANCELLED (0x02) was cancelled
	 */
	public static final int RESULT_CANCELLED = 2;
	
	/**
	 * RESULT_FAILED (0x03) failed to finish ( see properties for details )
	 */
	public static final int RESULT_FAILED = 3;
	
	private Object fData;
	
	private String fTopic;
	
	private int fOperationResult;
	
	private Event fResult;
	
	private Hashtable fProperties;
	
	/**
	 * Leaves every field unset, so the result code starts at 0, which equals RESULT_SUCCEEDED
	 * rather than RESULT_NOT_COMPLETED.
	 */
	public Event() {
		super();
	}

	/**
	 * Marks the event as not yet completed and keeps the properties table as given, even if it is
	 * null.
	 */
	public Event(String topic, Object data, Hashtable properties) {
		this(topic, data, properties, RESULT_NOT_COMPLETED);
	}

	public Event(String topic, Object data, Hashtable properties, int operationResult) {
		fTopic = topic;
		fData = data;
		fProperties = properties;
		fOperationResult = operationResult;
	}

	public String getTopic() {
		return fTopic;
	}

	public void setTopic(String topic) {
		fTopic = topic;
	}

	public Object getData() {
		return fData;
	}

	public void setData(Object data) {
		fData = data;
	}

	public Hashtable getProperties() {
		return fProperties;
	}

	public void setProperties(Hashtable properties) {
		fProperties = properties;
	}
	
	/**
	 * Hashtable rejects a null name or value with NullPointerException.
	 */
	public void setProperty(String name, Object value) {
		if(fProperties == null)
			fProperties = new Hashtable();
		fProperties.put(name, value);
	}
	
	/**
	 * Returns null both when the key is absent and when no table exists yet.
	 */
	public Object getPropertyByName(String name) {
		return fProperties == null ? null : fProperties.get(name);
	}

	public Event getResult() {
		return fResult;
	}

	public void setResult(Event result) {
		fResult = result;
	}

	public void setOperationResult(int operationResult) {
		fOperationResult = operationResult;
	}
	
	public int getOperationResult() {
		return fOperationResult;
	}
}
