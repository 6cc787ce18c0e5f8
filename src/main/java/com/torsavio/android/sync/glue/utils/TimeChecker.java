/*
 * Measures elapsed time per label. start records the current time under a name in a map held by
 * one lazily created shared instance, and stopAndLog logs the milliseconds since then.
 */
package com.torsavio.android.sync.glue.utils;

import android.util.Log;

import java.util.Date;
import java.util.HashMap;

public final class TimeChecker {    
    HashMap<String, Date> times = new HashMap<String, Date>(); 
    
    private static TimeChecker singleton = null;
    private TimeChecker(){        
    }
    public static TimeChecker getInstance(){
        if(singleton ==null){
            singleton = new TimeChecker();
        }
        return singleton;
    }
    
    public void start(String functionName){
        Date start = new Date();
        times.put(functionName,start);
    }
    
    public void stopAndLog(String functionName){
        // Without a prior start nothing is logged. The entry is kept, so each later call measures
        // from the same start.
        if(times.get(functionName) != null) {
            Date end = new Date();
            Log.e(functionName, String.valueOf(end.getTime() - times.get(functionName).getTime()));
        }
    }
}
