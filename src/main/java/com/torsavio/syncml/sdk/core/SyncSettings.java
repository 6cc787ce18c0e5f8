/*
 * Holds the settings for one sync run: connection URL, user and password, protocol version,
 * encoding, conflict policy, network timeout and retry values, feature switches, the dataclasses
 * to sync, and optional ERP, SIRP and remote-search records. Callers fill it through setters and
 * the one-way enable methods, then read it back through getters. Only enableSuspendResume checks
 * anything. Suspend/resume and remote search exclude each other: enabling suspend/resume needs
 * version 2 and no remote search, and setting a remote search turns suspend/resume off again, so
 * setVersion(2) must come before enableSuspendResume.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.configurator.DeviceInformation;

import java.util.Vector;

public class SyncSettings {

    public static final int CONFLICTRES_CLIENT = 1;

    public static final int CONFLICTRES_SERVER = 2;

    public static final int CONFLICTRES_NOACTN = 3;

    /**
     * Defaults to CONFLICTRES_CLIENT; setConflictRes stores any int, so values outside the three
     * constants pass through as given.
     */
    private int conflictRes = CONFLICTRES_CLIENT;

    private String encoding;

    /**
     * Starts at 0, which makes enableSuspendResume throw until setVersion(2) has been called.
     */
    private int version;

    private String url;

    private String password;

    private String user;

    /**
     * Dataclasses in the order added; addDataclass appends without looking for duplicates, so the
     * same one can appear twice.
     */
    private Vector dcs = new Vector();

    private InfoERP erp;

    private InfoSIRP sirp;

    /**
     * Set true only by enableSuspendResume and cleared only by setRemoteSearch.
     */
    private boolean srEnabled;

    private RemoteSearchInfo rsi;

    private int connectionTimeout = 0;
    
    private int networkRetryDelay = 0;

    /**
     * Starts at 1, while the connection timeout and retry delay start at 0.
     */
    private int networkRetries = 1;
    
    private boolean optimizationsEnabled;

    private int pingTimeout;
    
    private boolean asyncDatabaseEnabled;
    
    private boolean forceSendingDevinfo;
    
    /*
     * PUBLIC
     */

    public void addDataclass(SyncDataclass dc) {
        dcs.addElement(dc);
    }

    /**
     * Returns the internal Vector itself, so elements the caller adds or removes change these
     * settings.
     */
    public Vector getDataclasses() {
        return this.dcs;
    }

    public String getEncoding() {
        return this.encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUser() {
        return this.user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public InfoERP getErp() {
        return this.erp;
    }

    public void setErp(InfoERP erp) {
        this.erp = erp;
    }

    public InfoSIRP getSirp() {
        return this.sirp;
    }

    public void setSirp(InfoSIRP sirp) {
        this.sirp = sirp;
    }

    public void enableSuspendResume() {
        // The checks run in this order, so when the version is not 2 the version message is thrown
        // even if a remote search is also set.
        if (version != 2) {
            throw new IllegalStateException("suspend/resume is not supported for current protocol version");
        }
        if (rsi != null) {
            throw new IllegalStateException("suspend/resume must not be enabled for remote search");
        }

        srEnabled = true;
    }

    public boolean isSuspendResumeEnabled() {
        return srEnabled;
    }

    public void setConflictRes(int conflictRes) {
        this.conflictRes = conflictRes;
    }

    public int getConflictRes() {
        return this.conflictRes;
    }

    public void setRemoteSearch(RemoteSearchInfo rsi) {
        this.rsi = rsi;
        // Clears suspend/resume even when rsi is null, so suspend/resume stays off after any call
        // here until enableSuspendResume runs again.
        srEnabled = false;
    }
    
    public RemoteSearchInfo getRemoteSearch() {
    	return rsi;
    }

    public int getConnectionTimeout(){
        return connectionTimeout;
    }
    

    public int getNetworkRetryDelay(){
        return networkRetryDelay;
    }
    

    public int getNetworkRetries(){
        return networkRetries;
    }
    
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setNetworkRetryDelay(int networkRetryDelay) {
        this.networkRetryDelay = networkRetryDelay;
    }

    public void setNetworkRetries(int networkRetries) {
        this.networkRetries = networkRetries;
    }
    
    public boolean isOptimizationsEnabled() {
        return optimizationsEnabled;
    }
    
    /**
     * Like enableAsyncDatabase and forceSendingDevinfo, this only switches its flag on; nothing in
     * the class switches it back.
     */
    public void enableOptimizations(){
        optimizationsEnabled = true;
    }
    
    public int getPingTimeout() {
        return pingTimeout;
    }

    public void setPingTimeout(int pingTimeout) {
        this.pingTimeout = pingTimeout;
    }
    
    public boolean isAsyncDatabaseEnabled() {
        return asyncDatabaseEnabled;
    }
    
    public void enableAsyncDatabase() {
        this.asyncDatabaseEnabled = true;
    }
    
    public boolean isForcedSendingDevinfo() {
    	return forceSendingDevinfo;
    }
    
    public void forceSendingDevinfo() {
    	forceSendingDevinfo = true;
    }

    /*
     * =========================
     * 
     * INNER CLASSES
     * 
     * =========================
     */

    public static class SyncDataclass {

        /**
         * Unlike source and target this is not final, so subclasses and classes in the same
         * package can change the mode after construction.
         */
        protected int syncMode;

        protected final String source;

        protected final String target;

        public SyncDataclass(int syncMode, String source, String target) {
            this.syncMode = syncMode;
            this.source = source;
            this.target = target;
        }

        public String getSource() {
            return this.source;
        }

        public int getSyncMode() {
            return this.syncMode;
        }

        public String getTarget() {
            return this.target;
        }
    }
    
    /**
     * Filter and limit are stored exactly as passed to the constructor and cannot be changed
     * afterwards.
     */
    public static class RemoteSearchInfo {

        private String filter;
        private int limit;
        public RemoteSearchInfo(String filter, int limit){
        	this.filter = filter;
        	this.limit = limit;
        }
		public String getFilter() {
			return filter;
		}
		
		public int getLimit() {
			return limit;
		}
    }

    public static class InfoERP {
        private final int code;

        private final String cause;

        public InfoERP(int code, int cause) {
            // Turns the numeric cause into its decimal text, so new InfoERP(5, 7) and new
            // InfoERP(5, "7") hold the same cause.
            this(code, Integer.toString(cause));
        }

        public InfoERP(int code, String cause) {
            this.code = code;
            this.cause = cause;
        }

        public int getCode() {
            return this.code;
        }

        public String getCause() {
            return this.cause;
        }

        /**
         * Builds a comma-separated line: for model "X", software version "1.0", code 5 and cause
         * "7" the result is "ERP,X-1.0,5,7"; commas inside the model or cause are copied as they
         * are.
         */
        public String format(DeviceInformation devInfo) {
            return "ERP," + devInfo.getModel() + "-" + devInfo.getSoftwareVersion() + ',' + this.code + ',' + this.cause;
        }

    }

    public static class InfoSIRP {

        /**
         * The constructor does not limit code to these three initiator values; any int is kept.
         */
        public static final int INITIATOR_MANUAL = 1;

        public static final int INITIATOR_SCHEDULED = 2;

        public static final int INITIATOR_WAKEUP_SMS = 3;

        private final int code;

        public InfoSIRP(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Same layout as InfoERP.format without the cause, e.g. "SIRP,X-1.0,2" for model "X",
         * software version "1.0" and code 2.
         */
        public String format(DeviceInformation devInfo) {
            return "SIRP," + devInfo.getModel() + "-" + devInfo.getSoftwareVersion() + ',' + this.code;
        }
    }
}
