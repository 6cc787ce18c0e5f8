/*
 * Holds the client side of one synchronization session and turns server replies and incoming item
 * commands into database changes and status codes. The constructor reads any saved suspend/resume
 * state. getSessionId, nextMsgId and nextCommandId number the outgoing messages, and setAuth and
 * processResponse together settle which credentials go into each header. prepareDatabases builds
 * the set of databases keyed by source, and the alert and item methods then act on currentDc.
 * close commits the databases, saves resume data and releases the settings store, so it should be
 * the last call of a session.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseFullException;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.ItemNotFoundException;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;
import com.torsavio.syncml.sdk.settingsstorage.StorableInt;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCred;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLHeader;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.transport.ConnectionInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.util.encoders.Base64;

/**
 * Mutable per-session state shared by the sync engine; not synchronized, so one session object is
 * meant to be driven by one sequence of calls.
 */
class SessionState {

    public static final int RESUME_NONE   = 0;
    public static final int RESUME_CLIENT = 1;
    public static final int RESUME_SERVER = 2;

    private static final String AUTH_BASIC = "syncml:auth-basic";
    private static final String AUTH_MD5   = "syncml:auth-md5";
    private static final String AUTH_NONE  = "";

    private static final String SETTINGS_RESUME = "resume";
    private static final String SETTINGS_MAP = "delayedMap";
    
    private final SyncSettings settings;

    private String sessionId;
    private int    messageId;
    private int    commandId;
    /**
     * Starts as basic authentication; processResponse can switch it to MD5 after a challenge, or
     * to none once the server accepts the session with 212.
     */
    private String authType = AUTH_BASIC;
    /**
     * Nonce from the server's last challenge, still in its Base64 form; it is mixed into the next
     * MD5 credential.
     */
    private String nextNonce;
    /**
     * Database named as target by the server's current command, chosen through setCurrentDc; the
     * item methods all write to it.
     */
    private SyncDatabase currentDc;
    // Used by Large Sync/Retry to know the current Database it was on
    private SyncDatabase clientDc;
    private boolean authenticated;
    /**
     * Walks the values of dcs once; getNextClientDc advances it, and it is created only by
     * prepareDatabases.
     */
    private Enumeration dcEnumeration;
    /**
     * Maps each database's source URI to its SyncDatabase; stays null until prepareDatabases runs,
     * and close and getDcs use that null to tell whether databases were ever opened.
     */
    private Hashtable dcs;
    private boolean succeeded;
    private SettingsStorage srStore;
    /**
     * One of the RESUME_ constants, read from the store at start and written back in close.
     */
    private int resumeNext;
    /**
     * Per-source SyncMLMap objects not yet sent, keyed by database source and saved to the store
     * in close so a later session can send them.
     */
    private Hashtable delayedMap;
    private boolean alertSent = false;
    private boolean itemsSent = false;
    /**
     * Once set, close skips commitRecords so records already committed by the engine are not
     * committed twice.
     */
    private boolean clientRecordsCommited = false;
    private final Configuration config;
    private ConnectionInfo connInfo;

    public SessionState(SyncSettings settings, Configuration config) throws SynchronizationException {
        this.settings = settings;
        this.config = config;
        // The settings store is opened only when suspend/resume is on; every later srStore use
        // checks the same flag, because srStore stays null otherwise.
        if (this.settings.isSuspendResumeEnabled()) {
            srStore = config.getSettings();
            try {
                srStore.open("SRSTATE");
                // Reads the resume state left by the previous session's close, passing
                // StorableInt(0) as the default, which equals RESUME_NONE.
                Integer oldState = ((StorableInt)srStore.get(SETTINGS_RESUME, new StorableInt(0))).getValue();
		resumeNext = oldState.intValue();
            } 
            catch (SettingsStorageException se) {
                throw new SynchronizationException("failed to open session state", se);
            }
        }
    }

    public String getSessionId() {
        if (sessionId == null) {
            // Uses the low 32 bits of the clock, made non-negative; it is created on first call
            // and reused for the rest of the session.
            int time = Math.abs((int) System.currentTimeMillis());
            // A zero value is bumped to 1, so the session id is never "0".
            if (time == 0) time++;
            sessionId = Integer.toString(time);
        }
        return sessionId;
    }

    public int nextMsgId() {
        // Command ids restart with each message: after nextMsgId returns 3, nextCommandId returns
        // 1, then 2, and so on.
        commandId = 0;
        return ++messageId;
    }

    public int nextCommandId() {
        return ++commandId;
    }

    public void setAuth(SyncMLHeader header) {

        // After a 212 reply the header carries no credentials at all.
        if (authType.equals(AUTH_NONE)) return;
        SyncMLCred cred = new SyncMLCred();
        StringBuffer data = new StringBuffer();
        data.append(settings.getUser());
        data.append(':');
        data.append(settings.getPassword());
        // Credentials are built as user, a colon, then password, using the platform's default
        // charset, for example "bob:pw".
        byte[] userPassword = data.toString().getBytes();

        cred.setType(authType);
        cred.setFormat("b64");

        if (authType.equals(AUTH_BASIC)) {
            cred.setData(new String(Base64.encode(userPassword)));
            header.setCred(cred);
        }
        else if (authType.equals(AUTH_MD5)) {
            // MD5 credential is Base64(MD5(Base64(MD5("user:password")) + ":" + raw nonce bytes));
            // the nonce is Base64-decoded before it is appended.
            MD5Digest digest = new MD5Digest();
            digest.update(userPassword, 0, userPassword.length);
            byte[] pass1 = new byte[digest.getDigestSize()];
            digest.doFinal(pass1, 0);
            byte[] pass1encoded = Base64.encode(pass1);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try { os.write(pass1encoded); } catch (IOException e) {}
            os.write(':');
            if (nextNonce != null) try { Base64.decode(nextNonce, os); } catch (IOException e) {}
            byte[] pass2src = os.toByteArray();
            // BouncyCastle's doFinal resets the digest, so the same MD5Digest instance can be
            // reused for the second hash.
            digest.update(pass2src, 0, pass2src.length);
            byte[] pass2 = new byte[digest.getDigestSize()];
            digest.doFinal(pass2, 0);
            cred.setData(new String(Base64.encode(pass2)));
            header.setCred(cred);
        }
        else {
            throw new IllegalStateException("unknown authentication type");
        }
    }

    public ConnectionInfo getConnectionInfo() {
        if (connInfo == null) {
            connInfo = new ConnectionInfo();
            connInfo.setEncoding(settings.getEncoding());
            connInfo.setUrl(settings.getUrl());
        }
        return connInfo;
    }

    public void processResponse(SyncMLHeader header, SyncMLStatus status) throws SynchronizationException {

	// Writes into connInfo directly, so getConnectionInfo must have created it before a response
	// carrying a RespURI is processed.
	if (header.getRespURI() != null) {
            connInfo.setUrl(header.getRespURI());
	}

        // The header status data must be a numeric string, or parseInt throws
        // NumberFormatException.
        int authCode = Integer.parseInt(status.getData());

        if (authCode == 101) { 
	    throw new SynchronizationException("server is busy", 8);
        }
        if (authCode == 410) {
            throw new SynchronizationException("expired", 10);
        }
        if (authCode == 418) {
	    throw new SynchronizationException("item exists", 11);
        }
        if (authCode == 402) {
            throw new SynchronizationException("payment required", 12);
        }
        if (authCode == 500) {
	    throw new SynchronizationException("server failure", 15);
        }
        if (authCode == 514) {
	    throw new SynchronizationException("data sync failure", 16);
        }
        if (authCode == 425) {
	    throw new SynchronizationException("permission denied", 13);
        }
        // A 401 without a challenge is fatal at once; a 401 that carries a challenge falls through
        // to the challenge handling below.
        if (authCode == 401 && status.getChal() == null) {
	    throw new SynchronizationException("unauthorized", 17);
        }
        if (authCode == 403) {
	    throw new SynchronizationException("forbidden", 18);
        }

	
        // Any code other than 200 or 212 is treated as an authentication challenge and needs a
        // Chal element.
        if (authCode != 200 && authCode != 212) {
            if (status.getChal() == null) {
                throw new SynchronizationException("unknown status for SyncHdr: " + authCode, 6);
            }
            // The server challenges again with the same scheme that was just sent, so retrying
            // cannot help.
            if (status.getChal().getType().equals(authType)) { //previous authentication attempt failed
                throw new SynchronizationException("authentication failed", 2);
            }
            // For example, basic credentials answered by a challenge of type syncml:auth-md5
            // switch the next message to MD5 using the new nonce.
            authType = AUTH_MD5; //try MD5 next time around
            nextNonce = status.getChal().getNextNonce();
        }
        else {
            authenticated = true;
            if (authCode == 212) {
                authType = AUTH_NONE;
            }
        }
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void prepareDatabases() throws DatabaseException, ConfigurationException {
        // Runs only once per session; later calls keep the databases already built.
        if (dcs == null) {
            dcs = new Hashtable();

            Enumeration e = settings.getDataclasses().elements();
            while (e.hasMoreElements()) {
                SyncSettings.SyncDataclass dc = (SyncSettings.SyncDataclass) e.nextElement();
                // A dataclass whose database cannot be configured is dropped silently; only an
                // empty result fails.
                try {
                    SyncDatabase db = new SyncDatabase(dc, config.getDatabaseFactory());
                    // A pending remote search forces fixed sync modes
                    if (settings.getRemoteSearch() != null) {
                        db.setSyncMode(204);
                        db.setSyncMLSyncMode(260);
                    }
                    // When resuming, SyncML mode 225 is used; a server-side resume also forces
                    // mode 204, and a client-side resume turns a full-sync database into mode 200
                    // unless it is already 205.
                    if (settings.isSuspendResumeEnabled() && resumeNext != RESUME_NONE) {
                        db.setSyncMLSyncMode(225);
                        if (resumeNext == RESUME_SERVER) {
                            db.setSyncMode(204);
                        }
                        else if (db.isFullSync() && db.getSyncMode() != 205) {
                            db.setSyncMode(200);
                        }
                        if (delayedMap == null) {
			    delayedMap = new Hashtable();
                        }
                        try {
                            // The stored map key is SETTINGS_MAP plus the source's hashCode, the
                            // same key close uses when saving.
                            SyncMLMap map = 
                                ((StorableSyncMLMap)srStore.get(SETTINGS_MAP + db.getSource().hashCode(), 
								new StorableSyncMLMap(null))).getValue();
                            if (map != null) {
                                delayedMap.put(db.getSource(), map);
                            }
                        }
                        catch (SettingsStorageException e1) {
			    // no stored map for this source
                        }
                    }
                    // Duplicate sources replace earlier entries, so each source maps to one
                    // database.
                    dcs.put(db.getSource(), db);
                } catch (ConfigurationException ce) {
                    //unsupported dataclass, ignore
                }
            }
            if (dcs.isEmpty()) {
                throw new ConfigurationException("no databases configured for sync");
            }
            // The enumeration follows Hashtable order, not the configured order, and the first
            // database becomes both currentDc and clientDc.
            dcEnumeration = getDcs();
	    currentDc = getNextClientDc();
        }
    }

    public Enumeration getDcs() {
        return dcs != null ? dcs.elements() : null;
    }

    public void close() {
        // Nothing was opened if prepareDatabases never ran, so only the settings store needs
        // closing.
        if (getDcs() == null) {
            closeSuspendResumeStore();
            return;
        }
        
        if (settings.isSuspendResumeEnabled()) {
            //store the end state of resumeNext to know how to suspend/resume
            try {
                srStore.set(SETTINGS_RESUME, new StorableInt(resumeNext));
            }
            catch (SettingsStorageException se) {
                // Fall through... 
            }
        }

        Enumeration e = getDcs();
        while (e.hasMoreElements()) {
            SyncDatabase db = (SyncDatabase) e.nextElement();
            try {
                // With suspend/resume on, anchors are advanced even if the session did not
                // succeed, so the next session can resume from this point.
                if (succeeded || settings.isSuspendResumeEnabled()) {
                    if (!clientRecordsCommited) db.commitRecords(false);
                    db.updateAnchor();
                }
                if (settings.isSuspendResumeEnabled() && delayedMap != null) {
                    try {
			// The old stored map is always deleted first and rewritten only if a map is still
			// pending, so sources with nothing pending leave no stale entry behind.
			srStore.delete(SETTINGS_MAP + db.getSource().hashCode());
			SyncMLMap dcMap = (SyncMLMap)delayedMap.get(db.getSource());
			if (dcMap != null) {
			    StorableSyncMLMap storeMap = new StorableSyncMLMap(dcMap);
			    srStore.set(SETTINGS_MAP + db.getSource().hashCode(), storeMap);
			}
                    }
                    catch (SettingsStorageException se) { }
                }
            }
            catch (DatabaseException de) {
                // FALL THROUGH
            }
            // Every database is closed even when committing or storing its map failed.
            try {
                db.close();
            } 
            catch (DatabaseException de) { }
        }
        // The store is closed last because the resume state and the maps above are written into
        // it.
        closeSuspendResumeStore();
    }

    private void closeSuspendResumeStore() {
        if (settings.isSuspendResumeEnabled()) {
            try {
                srStore.close();
            }
            catch (SettingsStorageException se) {
                // Fall through...
            }
        }
    }

    public void processAlertStatus(SyncMLStatus status) {
        // Alert statuses are matched to a database by SourceRef; an unknown source raises an
        // unchecked exception.
        SyncDatabase db = (SyncDatabase) dcs.get(status.getSourceRef());
        if (db == null) {
            throw new RuntimeException("database not supported: " + status.getSourceRef());
        }
        int code = Integer.parseInt(status.getData());
        // A 508 reply forces mode 201 and drops any pending map for that source.
        if (code == 508) {
            db.setSyncMode(201);
            if (settings.isSuspendResumeEnabled() && delayedMap != null) {
                delayedMap.remove(db.getSource());
            }
        } else if (code == 410) {
            if (settings.isSuspendResumeEnabled() && delayedMap != null) {
                delayedMap.remove(db.getSource());
            }
            dcs.remove(status.getSourceRef());
            currentDc = getNextClientDc();
            try {db.close();} catch (DatabaseException de) {}
        } else if (code != 200) {
            throw new IllegalStateException("unknown status for Alert: " + status.getData());
        }
    }

    public SyncDatabase getCurrentDc() {
        return currentDc;
    }

    public SyncDatabase getClientDc() {
        return clientDc;
    }

    public SyncDatabase getNextClientDc() {
	// clientDc is cleared first, so once the enumeration runs out, both the return value and
	// getClientDc give null.
	clientDc = null;
        if (dcEnumeration.hasMoreElements()) {
            clientDc = (SyncDatabase)dcEnumeration.nextElement();
	}
	return clientDc;
    }

    public void setCurrentDc(String target) {
        // A target that is not a known source also leaves currentDc null, because Hashtable.get
        // returns null.
        if (target != null) {
            currentDc = (SyncDatabase)dcs.get(target);
        }
	else {
	    currentDc = null;
	}
    }

    public ModificationResult processItemDelete(SyncMLItem delete) {
        ModificationResult result = new ModificationResult();
        try {
            // Codes: 200 when deleted, 211 when the record is not found, 510 for any other
            // database error.
            currentDc.deleteRecord(delete.getTarget(), delete.getParentTarget());
            result.setCode(200);
        } 
	catch (ItemNotFoundException nfe) {
            result.setCode(211);
        }
	catch (DatabaseException de) {
            result.setCode(510);
        }
        return result;
    }

    public ModificationResult processItemAdd(SyncMLItem add) {
        ModificationResult result = new ModificationResult();
        try {
            result.setLocalId(currentDc.addRecord(add.getBinaryData(), add.getType(),
		    currentDc.lookupParent(add)));
            result.setCode(201);
            // For hierarchical databases the server's source id is mapped to the new local id so
            // that later children can find their parent.
            if (currentDc.supportsHierarchy()) {
                currentDc.addParentMap(add.getSource(), result.getLocalId());
            }
        } catch (DatabaseFullException dfe) {
            result.setCode(420);
        } catch (DatabaseException de) {
            result.setCode(510);
        }
        return result;
    }

    /**
     * Works in two phases: it builds one DatabaseItem per SyncML item, runs them as a single
     * batch, then maps the results back in input order.
     */
    public Vector processItemAdds(Vector syncmlItems) {

	int errorcode = 510;
        Vector databaseItems = new Vector();
	
	int size = syncmlItems.size();
	// Marks items whose DatabaseItem could not be built; such items have no entry in
	// databaseItems, which is why dbIndex advances separately.
	boolean[] failed = new boolean[size];
	for (int index = 0; index < size; index++) {
	    SyncMLItem add = (SyncMLItem) syncmlItems.get(index);
            try {
		databaseItems.add(currentDc.createAddRecord(null, add.getBinaryData(), add.getType(),
		    currentDc.lookupParent(add)));
            } catch (DatabaseException de) {
		de.printStackTrace();
		errorcode = 510;
		failed[index] = true;
            }
	}

	try {
            // A batch failure sets one error code for the whole batch: 420 when the database is
            // full, otherwise the initial 510.
            currentDc.executeAddItemsBatch(databaseItems);
        } catch (DatabaseFullException dfe) {
            errorcode = 420;
        } catch (DatabaseException de) {}

	Vector mResults = new Vector();
	size = syncmlItems.size();
        // Example: with three items where building the second failed, index 0 uses dbIndex 0,
        // index 1 gets 510, and index 2 uses dbIndex 1.
        for (int index = 0, dbIndex = 0; index < size; index++) {
            ModificationResult result = new ModificationResult();
	    if (failed[index]) {
		result.setCode(510);
		mResults.add(result);
		continue;
	    }
            DatabaseItem item = (DatabaseItem)databaseItems.get(dbIndex++);
            SyncMLItem syncmlItem = (SyncMLItem)syncmlItems.get(index);

	    // An item counts as added only if the batch gave it a non-blank id; otherwise it gets the
	    // batch's error code.
	    if (item.getId() != null && item.getId().trim().length() > 0) {
		result.setLocalId(item.getId());
                result.setCode(201);
	    } else {
		result.setCode(errorcode);
	    }

	    // Runs for every item that was built, whether or not it was added, so a failed add maps
	    // its source to a null local id.
	    if (currentDc.supportsHierarchy()) {
                currentDc.addParentMap(syncmlItem.getSource(), result.getLocalId());
	    }
	    mResults.add(result);
        }
	databaseItems.clear();
	return mResults;
    }

    public Vector processItemDeletes(Vector syncmlItems) {

	int errorcode = 510;
        Vector databaseItems = new Vector();
	
	int size = syncmlItems.size();
	boolean[] failed = new boolean[size];
	for (int index = 0; index < size; index++) {
	    SyncMLItem delete = (SyncMLItem) syncmlItems.get(index);
            try {
		// The record type is chosen from the target id alone: targets containing "g" get the
		// contact group type, all others the vCard type.
		if (delete.getTarget().contains("g")) {
		    databaseItems.add(currentDc.createAddRecord(delete.getTarget(), null, 
			"text/x-f1-mobilecontactgroup", delete.getParentTarget()));
		} else {
		    databaseItems.add(currentDc.createAddRecord(delete.getTarget(), null, 
			"text/x-vcard", delete.getParentTarget()));
		}
            } catch (DatabaseException de) {
		de.printStackTrace();
		errorcode = 510;
		failed[index] = true;
            }
	}

	try {
            currentDc.executeDeleteItemsBatch(databaseItems);
        }
	catch (ItemNotFoundException nfe) {
            // Batch-wide error codes: 404 for a missing item, 420 for a full database, 510 for
            // other errors or when nothing was thrown.
            errorcode = 404;
        } 
	catch (DatabaseFullException dfe) {
            errorcode = 420;
        } 
	catch (DatabaseException de) {}

	Vector mResults = new Vector();
	size = syncmlItems.size();
        for (int index = 0, dbIndex = 0; index < size; index++) {
            ModificationResult result = new ModificationResult();
	    if (failed[index]) {
		result.setCode(510);
		mResults.add(result);
		continue;
	    }
            DatabaseItem item = (DatabaseItem)databaseItems.get(dbIndex++);
            SyncMLItem syncmlItem = (SyncMLItem)syncmlItems.get(index);

	    // A non-blank id after the batch means the delete succeeded (200).
	    if (item.getId() != null && item.getId().trim().length() > 0) {
                result.setCode(200);
	    } else {
		result.setCode(errorcode);
	    }
	    mResults.add(result);
        }
	databaseItems.clear();
	return mResults;
    }

    public ModificationResult processItemReplace(SyncMLItem replace) {
        ModificationResult result = new ModificationResult();
        try {
            String targetId = replace.getTarget();
            result.setLocalId(currentDc.replaceRecord(targetId, replace.getBinaryData(), replace.getType(),
                replace.isFieldLevel(), replace.getParentTarget()));
            // 201 when the database stored the record under a new id, 200 when it kept the target
            // id; a null target id would throw here rather than yield a status.
            result.setCode(!targetId.equals(result.getLocalId()) ? 201 : 200);
        } 
	catch (ItemNotFoundException nfe) {
            result.setCode(404);
        } 
	catch (DatabaseFullException dfe) {
            result.setCode(420);
        } 
	catch (DatabaseException de) {
            result.setCode(510);
        }
        return result;
    }

    /**
     * Uses the same two-phase batch scheme as processItemAdds, but with the server's target id as
     * the record id.
     */
    public Vector processItemReplaces(Vector syncmlItems) {

	int errorcode = 510;
        Vector databaseItems = new Vector();
	
	int size = syncmlItems.size();
	boolean[] failed = new boolean[size];
	for (int index = 0; index < size; index++) {
	    SyncMLItem replace = (SyncMLItem) syncmlItems.get(index);
            try {
                databaseItems.add(currentDc.createAddRecord(replace.getTarget(), replace.getBinaryData(), 
		    replace.getType(), replace.getParentTarget()));
            } catch (DatabaseException de) {
		de.printStackTrace();
		errorcode = 510;
		failed[index] = true;
            }
	}

	try {
            currentDc.executeReplaceItemsBatch(databaseItems);
        }
	catch (ItemNotFoundException nfe) {
            errorcode = 404;
        }
	catch (DatabaseFullException dfe) {
            errorcode = 420;
        } 
	catch (DatabaseException de) {}

	Vector mResults = new Vector();
	size = syncmlItems.size();
        for (int index = 0, dbIndex = 0; index < size; index++) {
            ModificationResult result = new ModificationResult();
	    if (failed[index]) {
		result.setCode(510);
		mResults.add(result);
		continue;
	    }
            DatabaseItem item = (DatabaseItem)databaseItems.get(dbIndex++);
            SyncMLItem syncmlItem = (SyncMLItem)syncmlItems.get(index);

	    if (item.getId() != null && item.getId().trim().length() > 0) {
		result.setLocalId(item.getId());
                // As in the single replace, a changed id gives 201 and the same id gives 200.
                result.setCode(!item.getId().equals(syncmlItem.getTarget()) ? 201 : 200);
	    } else {
		result.setCode(errorcode);
	    }
	    mResults.add(result);
        }
	databaseItems.clear();
	return mResults;
    }

    /**
     * True only when every database is in mode 202 or 203; requires prepareDatabases to have run,
     * since getDcs is null before that.
     */
    public boolean fromClientOnly() {
        boolean onlyFromClient = true;
        Enumeration e = getDcs();
        while (e.hasMoreElements()) {
            SyncDatabase db = (SyncDatabase) e.nextElement();
            if (db.getSyncMode() != 202
                    && db.getSyncMode() != 203) {
                onlyFromClient = false;
                break;
            }
        }
        return onlyFromClient;
    }

    public void resumeNext(int state) {
        resumeNext = state;
    }

    public int getResumeNext() {
        return resumeNext;
    }

    public void succeeded() {
        succeeded = true;
    }

    public Hashtable getDelayedMap() {
        return delayedMap;
    }

    public void setDelayedMap(Hashtable delayedMap) {
        this.delayedMap = delayedMap;
    }

    public boolean isAlertSent() {
        return alertSent;
    }

    public void alertSent() {
        this.alertSent = true;
    }

    public boolean isItemsSent() {
        return itemsSent;
    }

    public void setItemsSent() {
        this.itemsSent = true;
    }

    public boolean isClientRecordsCommited() {
        return clientRecordsCommited;
    }

    public void setClientRecordsCommited() {
        this.clientRecordsCommited = true;
    }


    /**
     * Result of one item command: a status code plus the local id, which is set only on a
     * successful add or replace.
     */
    static class ModificationResult {

	/**
	 * Stays 0 until a setCode call, which isSuccess treats as failure.
	 */
	private int code;
	private String localId;

	public ModificationResult() {}

	public int getCode() {
	    return code;
	}

	public void setCode(int code) {
	    this.code = code;
	}

	/**
	 * Only 200 and 201 count as success; codes such as 211 or 404 do not.
	 */
	public boolean isSuccess() {
	    return code == 200 || code == 201;
	}

	public String getLocalId() {
	    return localId;
	}

	public void setLocalId(String localId) {
	    this.localId = localId;
	}
    }
}
