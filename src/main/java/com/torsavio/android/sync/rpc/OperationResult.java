/*
 * Carries the outcome of an operation across processes: an int status code, one data value of any
 * Parcel-writable type, and an optional map of named extras. The parcel layout is code, data,
 * extras count, then each key followed by its value; writeToParcel and readFromParcel must keep
 * this order. CREATOR builds an empty instance and fills it through readFromParcel.
 */
package com.torsavio.android.sync.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class OperationResult implements Parcelable {
	/**
	 * Status values stored in the code field; getCode returns one of these if the producer used
	 * them.
	 */
	public static final int RESULT_SUCCEEDED = 0;
	public static final int RESULT_NOT_COMPLETED = 1;
	public static final int RESULT_CANCELLED = 2;
	public static final int RESULT_FAILED = 3;
	public static final String FAILURE_RETRY = "failure.retry";
	public static final Parcelable.Creator<OperationResult> CREATOR = new Parcelable.Creator<OperationResult>() {
		public OperationResult createFromParcel(Parcel in) {
			OperationResult result = new OperationResult();
			result.readFromParcel(in);
			return result;
		}

		public OperationResult[] newArray(int size) {
			return new OperationResult[size];
		}
	};
	public static String RETRY_AFTER_TIME = "RETRY_AFTER_TIME";
	private int fCode;
	private Object fData;
	private Map<String, Object> fExtras;

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		try {
			out.writeInt(this.fCode);
			out.writeValue(this.fData);
			// A null map and an empty map both write count 0.
			if (this.fExtras != null) {
				out.writeInt(this.fExtras.size());
				for (String key : this.fExtras.keySet()) {
					out.writeString(key);
					out.writeValue(this.fExtras.get(key));
				}
			} else {
				out.writeInt(0);
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	public void readFromParcel(Parcel in) {
		try {
			this.fCode = in.readInt();
			this.fData = in.readValue(null);
			// The map is reset first, so with count 0 it stays null; for example, an empty map
			// that was written comes back as null rather than as an empty map.
			this.fExtras = null;
			int count = in.readInt();
			if (count > 0) {
				this.fExtras = new HashMap<String, Object>();
				for (int i = 0; i < count; i++)
					this.fExtras.put(in.readString(), in.readValue(null));
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	public void setCode(int code) {
		this.fCode = code;
	}

	public int getCode() {
		return this.fCode;
	}

	public void setData(Object value) {
		this.fData = value;
	}

	public Object getData() {
		return this.fData;
	}

	/**
	 * Stores the caller's map reference itself, so later changes to that map show up here.
	 */
	public void setExtras(Map<String, Object> extras) {
		this.fExtras = extras;
	}

	public Map<String, Object> getExtras() {
		return this.fExtras;
	}
}
