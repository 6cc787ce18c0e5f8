/*
 * Runs one SyncML client session as a state machine. synchronize creates a SessionState, and
 * process then loops over coreState, calling one run* handler per state. Each handler builds the
 * next request, reads the last response through ElementProcessor, sets the next state and may flag
 * a network exchange, which runNetwork performs after the handler returns, storing the decoded
 * reply in response. Client items, statuses and map commands are packed against the device's
 * maximum message size with SizeEstimation, and an item too large for one message is split across
 * messages through chunkedCmd and chunkedData. Received Add, Replace and Delete commands are
 * queued per Sync and applied in batches, and the resulting statuses and map entries go out in
 * later messages.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.F1Exception;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.WrapperIOException;
import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.configurator.DeviceInformation;
import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseTimeoutException;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAdd;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLBody;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDelete;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDevInfoDatastore;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLGet;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLHeader;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMapItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLModificationCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMove;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLReplace;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLResult;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatusAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLSync;
import com.torsavio.syncml.sdk.syncmlcodecs.VisitableElement;
import com.torsavio.syncml.sdk.syncmlcodecs.Visitor;
import com.torsavio.syncml.sdk.transport.ConnectionTimeoutException;
import com.torsavio.syncml.sdk.transport.Transport;
import com.torsavio.syncml.sdk.transport.TransportException;
import com.torsavio.syncml.sdk.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ClientCoreImpl implements ClientCore
{

    /**
     * State codes kept in coreState. The numbers only identify states and do not give their order.
     * Without remote search the handlers lead from INITIAL through PROCESS_AUTH_RESP,
     * PROCESS_SRV_ALERTS, SEND_CLIENT_ITEMS and CLIENT_ITEMS_CONFIRM to RECEIVE_SERVER_ITEMS, and
     * then through RECEIVE_MAP_ACK to FINISHED, with the CONTINUE states looping while statuses or
     * maps overflow a message.
     */
    public static final int STATE_CONTINUE_SEND_MAPS = 10;

    public static final int STATE_CLIENT_ITEMS_CONFIRM = 6;

    public static final int STATE_PROCESS_AUTH_RESP = 3;

    public static final int STATE_RECEIVE_SERVER_ITEMS = 7;

    public static final int STATE_CONTINUE_SEND_STATUSES = 11;

    public static final int STATE_PROCESS_SRV_ALERTS = 4;

    public static final int STATE_SEND_CLIENT_ITEMS = 5;

    public static final int STATE_FINISHED = 2;

    public static final int STATE_INITIAL = 1;

    public static final int STATE_RECEIVE_MAP_ACK = 8;

    public static final int STATE_SEND_CLIENT_ITEMS_ASYNC = 9;

    /**
     * Starts true, and createSyncHeader clears it after putting the software version into a
     * header. Nothing in this class sets it back, so only the first header built by this instance
     * carries the meta version.
     */
    private boolean sendMetaVersion = true;

    private DeviceInformation deviceInfo;

    /**
     * Created in runInitial from the configured encoding. It gives the byte size of a document or
     * element before that element is added, so each message stays under the device's maximum
     * message size.
     */
    private SizeEstimation sizeEst;

    /**
     * Chosen in runInitial by encoding and protocol version. NetworkOperation uses it on its
     * worker thread to encode the request and decode the reply.
     */
    private ProtocolCodec protoCodec;

    /**
     * Read by process to pick the handler and by ElementProcessor.processElement(SyncMLStatus) to
     * decide how a server status is handled. Handlers therefore run ElementProcessor before they
     * change this value.
     */
    private int coreState;

    private ProgressListener listener;

    /**
     * The document being built for the next exchange. createRequest replaces it, and an
     * asynchronous callback may replace it while runNetwork sends the previous one.
     */
    private SyncMLDocument request;

    /**
     * The last decoded server reply. runNetwork sets it only after a successful exchange, and
     * buildStatus and the handlers read their references from it.
     */
    private SyncMLDocument response;

    private SessionState sessionState;

    /**
     * Created in runInitial and cancelled in close. NetworkOperation schedules its
     * connection-timeout tasks on it.
     */
    private Timer timer;

    /**
     * Pending map data keyed by database source, each value a SyncMLMap of local-to-server id
     * pairs. createMapItem adds entries, sendMaps reads them without removing, and
     * processMapStatus removes only the items the server acknowledged.
     */
    private Hashtable itemMapping;

    /**
     * The Map commands sent most recently, keyed by database source, so that a returned map status
     * can find which items it acknowledges. It is created on first use in sendMaps.
     */
    private Hashtable mapCommands;

    /**
     * Set true before server items are processed. It is cleared whenever an element is received or
     * any status or map is queued, and runReceiveServerItems calls resumeNext(0) only if it is
     * still true.
     */
    private boolean mayChangeResume = false;

    /**
     * Set when the server answers with a 301 redirect. getFinalizedResult then records a failure
     * carrying this exception, even if the session otherwise completed.
     */
    private HttpException redirectHTTPException = null;

    /**
     * Statuses for received items, queued by the batch and Move handlers. sendStatuses drains them
     * oldest first, as far as each message has room.
     */
    private Vector statusesToBeSent = new Vector();

    /**
     * Set by requestNetwork. After each handler, process runs the exchange and clears the flag, so
     * at most one exchange follows each handler.
     */
    private boolean networkPending;

    /**
     * True while runNetwork is exchanging. sendClientItems waits for it to clear before continuing
     * a chunk, because chunkedCmd is also part of the message being encoded.
     */
    private boolean networkActive;

    private final SyncSettings settings;

    private final Configuration config;

    private final SyncResult result;

    /**
     * The outgoing command whose last item is being split. When it is non-null between messages,
     * the next sendClientItems call places the next chunk before any new record.
     */
    private SyncMLModificationCommand chunkedCmd;

    /**
     * Shared byte buffer. Outgoing, it holds the bytes of the split item not yet sent. Incoming,
     * it collects received chunks until the declared size is reached.
     */
    private ByteArrayOutputStream chunkedData;

    /**
     * Total size declared by the first chunk of an incoming item. checkForChunked compares the
     * buffer length with it to decide whether the item is complete.
     */
    private int chunkedSize;

    /**
     * A constructor for the class
     * 
     * @param Configuration config
     * @param SyncSettings settings
     */

    public ClientCoreImpl(Configuration config, SyncSettings settings)
    {
        // The result object is created once per instance, and each synchronize call records into
        // this same object and returns it.
        this.settings = settings;
        this.config = config;
        this.result = new SyncResult();

    }

    // for debug
    public void debug(String msg)
    {
        // Writes to standard output. It is used only for the batch timing messages in
        // ElementProcessor.
        System.out.println("Contact Batch:- ClientCoreImp:" + msg);
    }

    /*
     * Provides status information to the SyncEngine
     * 
     * @param ProgressListener l
     */
    public void setProgressListener(ProgressListener l)
    {
        this.listener = l;
    }

    /**
     * Invokes trigger for the SDK to sync
     * 
     * @return SyncResult
     */
    public SyncResult synchronize()
    {
        // Only these two flags and the session state are reset per call. Queues such as
        // statusesToBeSent, itemMapping and the chunk buffer, and sendMetaVersion, keep their
        // values from any earlier call.
        this.networkPending = false;
        this.redirectHTTPException = null;
        try
        {
            // If the SessionState constructor throws, sessionState stays at its previous value,
            // which is null on a first call. close and getFinalizedResult check for null for this
            // reason.
            this.sessionState = new SessionState(this.settings, this.config);

            setState(STATE_INITIAL);
            process();

        }
        catch (ConfigurationException e)
        {
            // Each listed exception is recorded in result instead of being thrown. Any other
            // runtime exception, such as the IllegalStateException for an unknown state, still
            // leaves the method after close has run.
            this.result.fail(e);
        }
        catch (HttpException e)
        {
            this.result.fail(e);
        }
        catch (TransportException e)
        {
            this.result.fail(e);
        }
        catch (SynchronizationException e)
        {
            this.result.fail(e);
        }
        catch (OperationCancelledException e)
        {
            this.result.fail(e);
        }
        catch (DatabaseException e)
        {
            this.result.fail(e);
        }
        catch (SecurityException e)
        {
            this.result.fail(e);
        }
        finally
        {
            // Runs on success and on failure. It closes the session and cancels the timer so that
            // no timeout task fires after the session ends.
            close();
        }
        return getFinalizedResult();
    }

    /**
     * Gets and refreshes any additional information to be displayed after the
     * complete Sync cycle
     * 
     * @return SyncResult
     */
    private SyncResult getFinalizedResult()
    {
        if (this.sessionState != null)
        {
            // Reports the URL held at the end, which runNetwork rewrites when it follows a 301 or
            // 302 redirect.
            this.result.setUrl(this.sessionState.getConnectionInfo().getUrl());
        }
        if (this.redirectHTTPException != null)
        {
            // A permanent redirect records failure code 20 with the redirect exception, even when
            // every state completed.
            this.result.fail(20,
                    this.redirectHTTPException);
        }
        return this.result;
    }

    /*
     * Close the current Sync session
     */
    private void close()
    {
        if (this.sessionState != null)
        {
            this.sessionState.close();
        }
        if (this.timer != null)
        {
            // Cancelling the timer discards any scheduled timeout tasks and stops its thread.
            this.timer.cancel();
        }
    }

    /**
     * A switch case scenario to decide on the state of the SDK and what to do
     * in that state
     * 
     * @throws TransportException
     * @throws HttpException
     * @throws SynchronizationException
     * @throws OperationCancelledException
     * @throws ConfigurationException
     * @throws DatabaseException
     */
    private void process() throws TransportException, HttpException,
            SynchronizationException, OperationCancelledException,
            ConfigurationException, DatabaseException
    {
        // Each pass notifies the listener, runs the handler for the current state, then performs
        // any exchange that handler requested. The loop ends only after runFinal or an exception.
        boolean finished = false;
        while (!finished)
        {
            if (listener != null)
            {
                try
                {
                    // The listener is told the state about to run. When suspend/resume is enabled
                    // its cancellation is ignored here, and the handler runs anyway.
                    this.listener.stateChanged(this.coreState);
                }
                catch (OperationCancelledException ex)
                {
                    if (!settings.isSuspendResumeEnabled())
                    {
                        throw ex;
                    }
                }
            }
            try
            {
                switch (this.coreState)
                {
                    case STATE_INITIAL:
                        runInitial();
                        break;
                    case STATE_FINISHED:
                        runFinal();
                        // FINISHED is the only state that stops the loop. runFinal requests no
                        // exchange, so the finally block does nothing on this pass.
                        finished = true;
                        break;
                    case STATE_PROCESS_AUTH_RESP:
                        runProcessAuth();
                        break;
                    case STATE_PROCESS_SRV_ALERTS:
                        runProcessServerAlerts();
                        break;
                    case STATE_SEND_CLIENT_ITEMS:
                        runSendClientItems();
                        break;
                    case STATE_CLIENT_ITEMS_CONFIRM:
                        runClientItemsConfirm();
                        break;
                    case STATE_RECEIVE_SERVER_ITEMS:
                        runReceiveServerItems();
                        break;
                    case STATE_RECEIVE_MAP_ACK:
                        runReceiveMapAck();
                        break;
                    case STATE_SEND_CLIENT_ITEMS_ASYNC:
                        runSendClientItemsAsync();
                        break;
                    case STATE_CONTINUE_SEND_MAPS:
                        runContinueSendMaps();
                        break;
                    case STATE_CONTINUE_SEND_STATUSES:
                        runContinueSendStatuses();
                        break;
                    default:
                        // Reached only if coreState holds a value that none of the handlers set.
                        // synchronize does not catch this exception.
                        throw new IllegalStateException("unknown core state");
                }
            }
            finally
            {
                // Runs even when the handler threw. This way the suspend alert queued before an
                // OperationCancelledException is rethrown still reaches the server. An exception
                // thrown by runNetwork here replaces the handler's exception.
                if (this.networkPending)
                {
                    runNetwork(null);
                    this.networkPending = false;
                }
            }
        }
    }

    /**
     * Case that is triggered when Map Elements are to be sent to the server
     * 
     * @throws OperationCancelledException
     * @throws SynchronizationException
     */
    private void runContinueSendMaps() throws OperationCancelledException,
            SynchronizationException
    {
        // The reply to the previous map message is processed first, so map statuses remove
        // acknowledged entries before sendMaps picks what to resend.
        ElementProcessor proc = new ElementProcessor();
        proc.process();
        createRequest();
        createSyncHeader();
        // sendMaps returns true when every pending map entry fit. The message is then marked final
        // and the session waits for the acknowledgement. Otherwise this state repeats with the
        // rest.
        if (sendMaps())
        {
            this.request.getBody().setFinalMsg(true);
            setState(STATE_RECEIVE_MAP_ACK);
        }
        else
        {
            this.request.getBody().setFinalMsg(false);
            setState(STATE_CONTINUE_SEND_MAPS);
        }
        requestNetwork();
    }

    /**
     * Scenario when Status elements are to be sent to the server
     * 
     * @throws OperationCancelledException
     * @throws SynchronizationException
     */
    private void runContinueSendStatuses() throws OperationCancelledException,
            SynchronizationException
    {
        // In this state ElementProcessor ignores server statuses. The call adds the header status
        // and answers any alerts or gets.
        ElementProcessor proc = new ElementProcessor();
        proc.process();
        createRequest();
        createSyncHeader();
        // Maps are added only after every queued status has fit. Across messages, all statuses
        // therefore go before any map.
        if (sendStatuses())
        {
            if (sendMaps())
            {
                this.request.getBody().setFinalMsg(true);
                setState(STATE_RECEIVE_MAP_ACK);
            }
            else
            {
                this.request.getBody().setFinalMsg(false);
                setState(STATE_CONTINUE_SEND_MAPS);
            }
        }
        else
        {
            this.request.getBody().setFinalMsg(false);
            setState(STATE_CONTINUE_SEND_STATUSES);
        }
        requestNetwork();
    }

    /**
     * Processes the ACK received from the server on receipt of mapping item.
     * 
     * @throws SynchronizationException
     * @throws OperationCancelledException
     */
    private void runReceiveMapAck() throws SynchronizationException,
            OperationCancelledException
    {
        // Applies the map statuses in the final reply and requests no exchange, so the next pass
        // runs runFinal.
        ElementProcessor proc = new ElementProcessor();
        proc.process();
        setState(STATE_FINISHED);
    }

    /**
     * Receives elements sent from the server
     * 
     * @throws SynchronizationException
     * @throws OperationCancelledException
     */
    private void runReceiveServerItems() throws SynchronizationException,
            OperationCancelledException
    {
        // The state to re-enter while the server still has messages to send. Each branch below
        // falls back to it when the server's message was not final.
        int resumeState = STATE_RECEIVE_SERVER_ITEMS;
        // Records resume point 2 in the session state before any server data is applied. runFinal
        // and the end of this method reset it to 0.
        this.sessionState.resumeNext(2);
        // Client records are committed once per session, on the first entry into this state. The
        // session flag stops later rounds from committing again.
        if (!this.sessionState.isClientRecordsCommited())
        {
            Enumeration eDcs = this.sessionState.getDcs();
            while (eDcs.hasMoreElements())
            {
                SyncDatabase dc = (SyncDatabase) eDcs.nextElement();
                dc.commitRecords(this.settings.isOptimizationsEnabled());
            }
            this.sessionState.setClientRecordsCommited();
        }
        // fromClientOnly ends the session here without reading server items.
        if (this.sessionState.fromClientOnly())
        {
            setState(STATE_FINISHED);
        }
        else
        {
            // Statuses from the reply are applied first. The current database is then cleared, so
            // that only a Sync in this reply selects one, which the finish test below depends on.
            this.sessionState.processResponse(
                    this.response.getHeader(),
                    this.response.getBody().getStatus());
            this.sessionState.setCurrentDc(null);
            createRequest();
            createSyncHeader();
            // Any element visited, or any status or map queued, clears this flag. Only a round
            // that received and queued nothing then resets the resume point.
            this.mayChangeResume = true;
            try
            {
                ElementProcessor proc = new ElementProcessor();
                proc.process();
            }
            catch (OperationCancelledException ex)
            {
                // With suspend/resume disabled, a cancel adds an alert with data 224 and a final
                // flag to the request, and rethrows. The finally block in process still sends that
                // alert. With suspend/resume enabled, the exception is rethrown and no alert is
                // added.
                if (!settings.isSuspendResumeEnabled())
                {
                    //
                    // we need to notify the server that we've intentionally
                    // cancelled the operation
                    //
                    SyncMLAlert suspend = new SyncMLAlert();
                    suspend.setId(this.sessionState.nextCommandId());
                    suspend.setData(Integer.toString(224));
                    suspend.setSource(this.deviceInfo.getDeviceId());
                    suspend.setTarget(this.sessionState.getConnectionInfo().getUrl());
                    this.request.getBody().addElement(suspend);
                    this.request.getBody().setFinalMsg(true);
                    requestNetwork();
                    setState(ClientCoreImpl.STATE_RECEIVE_MAP_ACK);
                    this.sessionState.alertSent();
                }
                throw ex;
            }
            // The session ends when the server's message is final and contained no Sync. A reply
            // with a Sync is always answered with the statuses for its items.
            if ((this.response.getBody().isFinalMsg())
                    && this.sessionState.getCurrentDc() == null)
            {
                setState(STATE_FINISHED);
            }
            else
            {
                // For example, if the server's message is not final and all statuses and maps fit,
                // the request copies the false final flag and the state stays
                // RECEIVE_SERVER_ITEMS. If the server's message is final and everything fit, the
                // request is final and the next state is RECEIVE_MAP_ACK.
                if (sendStatuses())
                {
                    if (sendMaps())
                    {
                        this.request.getBody().setFinalMsg(
                                this.response.getBody().isFinalMsg());
                        setState(this.response.getBody().isFinalMsg()
                                ? STATE_RECEIVE_MAP_ACK
                                : STATE_RECEIVE_SERVER_ITEMS);
                    }
                    else
                    {
                        // Statuses fit but maps remain. After the server's last message the
                        // remaining maps go in CONTINUE_SEND_MAPS. Otherwise more server items are
                        // fetched first.
                        setState(this.response.getBody().isFinalMsg()
                                ? STATE_CONTINUE_SEND_MAPS
                                : resumeState);
                    }
                }
                else
                {
                    // Statuses remain queued. The request keeps its default final flag, and after
                    // the server's last message the rest go in CONTINUE_SEND_STATUSES.
                    setState(this.response.getBody().isFinalMsg()
                            ? STATE_CONTINUE_SEND_STATUSES
                            : resumeState);

                }
                // Resets the resume point only if nothing was received or queued in this round.
                if (this.mayChangeResume)
                {
                    this.sessionState
                            .resumeNext(0);
                }
                requestNetwork();
            }
        }
    }

    /**
     * Calls the process status for the sent map commands
     * 
     * @param status
     */
    private void processMapStatus(SyncMLStatus status)
    {
        // Looks up the Map command sent under the status's source reference. A status with no
        // matching entry is ignored. The entry is removed so that a later status for the same
        // database does not act on the old command.
        String source = status.getSourceRef();
        SyncMLMap sentMap = (SyncMLMap) this.mapCommands.get(source);
        if (sentMap != null)
        {
            processMapStatus(sentMap);
            this.mapCommands.remove(source);
        }
    }

    /**
     * Processes the status for the sent map commands
     * 
     * @param sentMap
     */
    public void processMapStatus(SyncMLMap sentMap)
    {
        // Removes from the pending mapping each item that appeared in the sent command, matched by
        // item source. For example, pending items a, b and c with a and b sent leave only c.
        // Walking both vectors from the end keeps the indexes valid after removeElementAt.
        if (sentMap != null)
        {
            SyncMLMap map = (SyncMLMap) this.itemMapping.get(sentMap.getSource());
            if (map != null)
            {
                Vector mapItems = map.getElements();
                Vector sentMapItems = sentMap.getElements();
                for (int i = sentMapItems.size() - 1; i >= 0; i--)
                {
                    String source = ((SyncMLMapItem) sentMapItems.elementAt(i)).getSource();
                    for (int j = mapItems.size() - 1; j >= 0; j--)
                    {
                        if (((SyncMLMapItem) mapItems.elementAt(j)).getSource() == source)
                        {
                            mapItems.removeElementAt(j);
                            break;
                        }
                    }
                }
                // When every item for a database has been acknowledged, its entry is dropped, and
                // sendMaps no longer emits a Map for it.
                if (mapItems.size() == 0)
                {
                    this.itemMapping.remove(sentMap.getSource());
                }
            }
        }
    }

    /**
     * Sends mapping items present in the queue
     * 
     * @return boolean
     * @throws OperationCancelledException
     */
    private boolean sendMaps() throws OperationCancelledException
    {
        // Nothing pending counts as finished, so callers can mark the message final.
        if (this.itemMapping == null || this.itemMapping.isEmpty())
        {
            return true;
        }
        this.mayChangeResume = false;
        boolean bFinished = true;
        // Starts from the size of the request built so far, so the maps share the room left by
        // earlier elements.
        int packetSize = this.sizeEst.estimate(this.request);
        Enumeration e = this.itemMapping.elements();
        while (e.hasMoreElements())
        {
            SyncMLMap originalMap = (SyncMLMap) e.nextElement();
            SyncMLMap map = new SyncMLMap();
            map.setSource(originalMap.getSource());
            map.setTarget(originalMap.getTarget());
            int mapSize = this.sizeEst.estimate(map);
            // The empty Map command must fit first. For example, with a maximum of 10000, a
            // request of 9800 and a map header of 250, 10050 is at least 10000, so the method
            // stops and leaves the map for the next message.
            if ((packetSize + mapSize) >= this.deviceInfo.getMaxMsgSize())
            {
                return false;
            }
            packetSize += mapSize;
            Vector mapItems = originalMap.getElements();
            Enumeration eItems = mapItems.elements();
            while (eItems.hasMoreElements())
            {
                SyncMLMapItem mapItem = (SyncMLMapItem) eItems.nextElement();
                int mapItemSize = this.sizeEst.estimate(mapItem);
                // Items are added until the next one would reach the maximum. The break marks this
                // map as partial.
                if ((packetSize + mapItemSize) >= this.deviceInfo.getMaxMsgSize())
                {
                    bFinished = false;
                    break;
                }
                packetSize += mapItemSize;
                map.addElement(mapItem);
            }
            // A Map with no items is not sent. Returning false keeps the caller in a state that
            // sends another message.
            if (map.getElements().isEmpty())
            {
                return false;
            }
            if (this.mapCommands == null)
            {
                this.mapCommands = new Hashtable();
            }
            // Stored under the database source so that the returned status finds it. This replaces
            // any earlier command recorded for that database. Items stay in itemMapping until they
            // are acknowledged, so unacknowledged ones are sent again later.
            this.mapCommands.put(originalMap.getSource(), map);
            map.setId(this.sessionState.nextCommandId());
            this.request.getBody().addElement(map);
            // After a partial Map, later databases wait for the next message.
            if (!bFinished)
            {
                return bFinished;
            }
        }
        return bFinished;
    }

    /**
     * Sends all the completed status elements to the server
     * 
     * @return boolean
     * @throws OperationCancelledException
     */
    private boolean sendStatuses() throws OperationCancelledException
    {
        // Queued statuses clear the resume flag even if none of them fit in this message.
        if (!this.statusesToBeSent.isEmpty())
        {
            this.mayChangeResume = false;
        }
        int packetSize = this.sizeEst.estimate(this.request);
        // n only counts the queue length, while index 0 is always taken. Statuses therefore leave
        // in arrival order and each is added once. The loop stops at the first status that does
        // not fit, so later smaller ones also wait.
        for (int n = this.statusesToBeSent.size(); n > 0; n--)
        {
            SyncMLStatus status = (SyncMLStatus) this.statusesToBeSent.elementAt(0);
            int statusSize = this.sizeEst.estimate(status);
            if (packetSize + statusSize >= this.deviceInfo.getMaxMsgSize())
            {
                break;
            }
            this.request.getBody().addElement(status);
            this.statusesToBeSent.removeElementAt(0);
            packetSize += statusSize;
        }
        return this.statusesToBeSent.isEmpty();
    }

    /**
     * Processes the server response to the sent client items and decides on
     * the next state
     * 
     * @throws SynchronizationException
     * @throws OperationCancelledException
     */
    private void runClientItemsConfirm() throws SynchronizationException,
            OperationCancelledException
    {
        // Applies the statuses the server returned for the items just sent before the next step is
        // chosen.
        this.sessionState.processResponse(this.response.getHeader(),
                this.response.getBody().getStatus());

        // Default: send another message of client items.
        int nextState = STATE_SEND_CLIENT_ITEMS;
        if (this.request.getBody().isFinalMsg())
        {
            // A remote search finishes after its final message without receiving server items.
            if (this.settings.getRemoteSearch() != null)
            {
                nextState = STATE_FINISHED;
            }
            else if (this.settings.isAsyncDatabaseEnabled()
                    && !this.sessionState.isItemsSent())
            {
                // In asynchronous mode the final request was built by the callback while the
                // previous message was being sent, so it has not gone out yet. It is sent now, and
                // this state repeats to confirm it.
                this.sessionState.setItemsSent();
                requestNetwork();
                nextState = STATE_CLIENT_ITEMS_CONFIRM;
            }
            else
            {
                nextState = STATE_RECEIVE_SERVER_ITEMS;
            }

        }
        else
        {
            if (this.settings.isAsyncDatabaseEnabled())
            {
                nextState = STATE_SEND_CLIENT_ITEMS_ASYNC;
            }
            else
            {
                // Without asynchronous mode, a fresh request is built before the reply is
                // processed, so statuses for the reply go into the next message. In asynchronous
                // mode they go into the request the callback has already built.
                createRequest();
                createSyncHeader();
            }
        }
        try
        {
            // Runs while coreState is still CLIENT_ITEMS_CONFIRM. Sync statuses therefore select
            // the current database, and item statuses are applied to it.
            ElementProcessor proc = new ElementProcessor();
            proc.process();
        }
        catch (OperationCancelledException ex)
        {
            // With suspend/resume enabled a cancel is ignored here, and the state still advances.
            if (!settings.isSuspendResumeEnabled())
            {
                throw ex;
            }
        }
        setState(nextState);
    }

    /**
     * Scenario during which the client identifies new items to be sent to the
     * server
     * 
     * @throws DatabaseException
     * @throws SynchronizationException
     * @throws OperationCancelledException
     */
    private void runSendClientItems() throws DatabaseException,
            SynchronizationException, OperationCancelledException
    {
        // With suspend/resume, the resume point is set to 1 unless one is already recorded. Maps
        // delayed from an earlier session are then placed ahead of the new items.
        if (this.settings.isSuspendResumeEnabled())
        {
            if (this.sessionState.getResumeNext() == 0)
            {
                this.sessionState.resumeNext(1);
            }
            sendDelayedMaps();
        }
        sendClientItems();
        // In asynchronous mode a non-final message is not sent here. runSendClientItemsAsync sends
        // it while it builds the next one.
        if (this.settings.isAsyncDatabaseEnabled()
                && !this.request.getBody().isFinalMsg())
        {
            setState(STATE_SEND_CLIENT_ITEMS_ASYNC);
        }
        else
        {
            if (this.request.getBody().isFinalMsg())
            {
                // Marking items sent tells runClientItemsConfirm that this final message needs no
                // extra exchange.
                this.sessionState.setItemsSent();
            }
            setState(STATE_CLIENT_ITEMS_CONFIRM);
            requestNetwork();
        }
    }

    /**
     * Identifies the client items to be sent to the server and simultaneously
     * invokes network
     * 
     * @throws TransportException
     * @throws OperationCancelledException
     */
    private void runSendClientItemsAsync() throws TransportException,
            OperationCancelledException
    {
        // The callback builds the next request on its own thread while runNetwork sends the
        // current one. runNetwork takes the current request before starting the callback, so the
        // two do not mix.
        AsynchronousCallback cb = new AsynchronousCallback()
        {
            public void execute() throws Exception
            {
                createRequest();
                createSyncHeader();
                sendClientItems();
            }
        };
        // Returns only after both the exchange and the callback have finished. A callback
        // exception comes out as a TransportException.
        runNetwork(cb);
        setState(STATE_CLIENT_ITEMS_CONFIRM);
    }

    /**
     * Case when all Sync messages have been sent to the server
     */
    private void runFinal()
    {
        // Clears the resume point. A remote search ends without calling succeeded on the session
        // state.
        this.sessionState.resumeNext(0);
        if (this.settings.getRemoteSearch() == null)
        {
            this.sessionState.succeeded();
        }
    }

    /**
     * Processes the Alerts sent by the server
     * 
     * @throws SynchronizationException
     * @throws OperationCancelledException
     * @throws DatabaseException
     */
    private void runProcessServerAlerts() throws SynchronizationException,
            OperationCancelledException, DatabaseException
    {

        // The request is rebuilt before processing, so alert statuses and answers to a server Get
        // go into it.
        createRequest();
        createSyncHeader();
        ElementProcessor proc = new ElementProcessor();
        proc.process();
        // Stays true only when getDcs yields no database at all.
        boolean allDcsUnmanaged = true;
        SyncDatabase db;
        Enumeration e = this.sessionState.getDcs();
        while (e.hasMoreElements())
        {
            allDcsUnmanaged = false;
            db = (SyncDatabase) e.nextElement();
            if (db.isFullSync())
            {
                // Databases in full sync are reset before any client items are read.
                db.resetDatabase();
            }
        }
        if (allDcsUnmanaged)
        {
            // With no managed database, code 4 ends the session through synchronize's catch.
            throw new SynchronizationException("no managed databases",
                    4);
        }
        setState(STATE_SEND_CLIENT_ITEMS);
    }

    /**
     * 
     * Scenario executed when Sync is initialized
     * 
     * @throws ConfigurationException
     * @throws DatabaseException
     */
    private void runInitial() throws ConfigurationException, DatabaseException
    {
        // Codec, device info, size estimator and timer are set up here, and every later handler
        // and the network thread use them. INITIAL therefore has to run first in every session.
        this.protoCodec =
            this.config.getProtocolCodecFactory().getCodec(
                    this.settings.getEncoding(),
                    this.settings.getVersion());
        this.deviceInfo = this.config.getDeviceInfo();
        this.sizeEst = new SimpleSizeEstimation(this.settings.getEncoding());
        this.timer = new Timer();
        if (this.settings.isSuspendResumeEnabled())
        {
            // Loads maps left from an interrupted session, so they can be sent before new items.
            this.itemMapping = this.sessionState.getDelayedMap();
        }
        createRequest();
        createSyncHeader();
        createSyncAlerts();
        // A remote search sends no separate init exchange. Alerts and device info stay in this
        // request, and SEND_CLIENT_ITEMS appends the Sync to the same document.
        if (this.settings.getRemoteSearch() != null)
        {
            this.request.getBody().addElement(createDeviceInfo(null));
            setState(STATE_SEND_CLIENT_ITEMS);
        }
        else
        {
            if (this.settings.isForcedSendingDevinfo())
            {
                this.request.getBody().addElement(createDeviceInfo(null));
            }
            // The init message is final on its own, so the server answers before any items are
            // sent.
            this.request.getBody().setFinalMsg(true);
            requestNetwork();
            setState(STATE_PROCESS_AUTH_RESP);
        }
    }

    /**
     * Processes the auth response from the server
     * 
     */
    private void runProcessAuth() throws SynchronizationException,
            ConfigurationException, DatabaseException
    {
        // Applies the header and statuses of the init reply, which decides isAuthenticated.
        this.sessionState.processResponse(this.response.getHeader(),
                this.response.getBody().getStatus());
        // While not authenticated, the init message is rebuilt with fresh alerts and sent again.
        // This method has no retry count, so the state repeats until authentication succeeds or
        // something throws.
        if (!this.sessionState.isAuthenticated())
        {
            createRequest();
            createSyncHeader();
            createSyncAlerts();
            this.request.getBody().setFinalMsg(true);
            requestNetwork();
            setState(STATE_PROCESS_AUTH_RESP);
        }
        else
        {
            setState(STATE_PROCESS_SRV_ALERTS);
        }
    }

    /**
     * Unsent delayed map items are sent to the server
     * 
     * @throws OperationCancelledException
     */
    private void sendDelayedMaps() throws OperationCancelledException
    {
        // itemMapping is replaced by the session's delayed map. The result of sendMaps is ignored,
        // so anything that did not fit waits for a later message.
        this.itemMapping = this.sessionState.getDelayedMap();
        sendMaps();
    }

    /**
     * Sends the client items to the server
     * 
     * @throws DatabaseException
     * @throws SynchronizationException
     * @throws OperationCancelledException
     */
    private void sendClientItems() throws DatabaseException,
            SynchronizationException, OperationCancelledException
    {
        // Room is counted from the current request. itemsSent counts items across all databases in
        // this call.
        int packetSize = this.sizeEst.estimate(this.request);
        int itemsSent = 0;
        // Databases come one at a time from the session state. A return partway through leaves the
        // current database positioned for the next call.
        SyncDatabase db = this.sessionState.getClientDc();
        DatabaseItem dbItem;
        SyncMLModificationCommand command;
        SyncMLItem item;
        SyncMLSync sync;
        int mod, prevMod;
        boolean commandAdded;
        while (db != null)
        {
            // Every call opens a new Sync with a new command id, so a database continued in the
            // next message gets a fresh Sync.
            sync = new SyncMLSync();
            sync.setId(this.sessionState.nextCommandId());
            sync.setTarget(db.getTarget());
            sync.setSource(db.getSource());
            packetSize += this.sizeEst.estimate(sync);
            // Resets the database's timeout to the ping timeout before records are read.
            db.resetTimeout(this.settings.getPingTimeout());
            if (this.settings.getRemoteSearch() != null)
            {
                sync.setAvailableSlots(this.settings.getRemoteSearch()
                        .getLimit());
            }
            try
            {
                // A split item left from the previous message is finished before new records are
                // read.
                if (this.chunkedCmd != null)
                {
                    synchronized (this)
                    {
                        try
                        {
                            // Polls every 100 ms until the exchange ends, so chunkedCmd is not
                            // changed while the previous message that holds it is encoded. An
                            // interrupt is swallowed and does not stop the loop.
                            while (this.networkActive)
                            {
                                wait(100);
                            }
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }

                    boolean continueSendingChunk;
                    try
                    {
                        continueSendingChunk = continueSendingChunk(sync, null);
                    }
                    catch (IOException ioe)
                    {
                        throw new SynchronizationException(
                                "failed to process chunked item", ioe);
                    }
                    // The next chunk did not fit completely. continueSendingChunk has already
                    // added the Sync to the request, so this message ends here.
                    if (!continueSendingChunk)
                    {
                        return;
                    }
                    // The placed last chunk counts toward the message size.
                    packetSize += this.sizeEst.estimate(
                            (SyncMLModificationCommand) sync.getElements().lastElement());
                }
                // Command grouping restarts for each database.
                command = null;
                prevMod = 0;
                commandAdded = false;
                while (db.hasMoreRecords())
                {
                    dbItem = db.nextRecord();
                    if (db.isFullSync())
                    {
                        // In a full sync every record is sent as modification 1, which
                        // createChangeCommand turns into an Add.
                        mod = 1;
                    }
                    else
                    {
                        mod = dbItem.modification();
                    }
                    // With optimizations on, consecutive records with the same modification share
                    // one command. For example, modifications 1, 1, 2 give an Add with two items
                    // and a Replace with one item. With optimizations off, each record gets its
                    // own command.
                    if (!this.settings.isOptimizationsEnabled() || command == null || mod != prevMod)
                    {
                        command = createChangeCommand(mod);
                        // The command's size counts as soon as it is created, even if no item is
                        // later added to it.
                        packetSize += this.sizeEst.estimate(command);
                        commandAdded = false;
                        prevMod = mod;
                    }
                    try
                    {
                        item = createItem(mod, dbItem, db.supportsHierarchy());
                        packetSize += this.sizeEst.estimate(item);
                        // Once the message is full and at least one item is already in it, the
                        // record is rewound and the Sync closed. The method returns without the
                        // final flag, so another message follows. The first item of a call skips
                        // this test and goes to the chunk path below.
                        if (packetSize >= this.deviceInfo.getMaxMsgSize()
                                && itemsSent != 0)
                        {
                            db.rewindToPreviousRecord();
                            this.request.getBody().addElement(sync);
                            return;
                        }
                        if (this.settings.isOptimizationsEnabled())
                        {
                            dbItem.mark(false);
                        }
                        command.addElement(item);
                        // The item alone overflows the message, so it is split.
                        // continueSendingChunk keeps the rest of the data in chunkedData for the
                        // next call.
                        if (packetSize >= this.deviceInfo.getMaxMsgSize())
                        {
                            try
                            {
                                continueSendingChunk(sync, command);
                            }
                            catch (IOException ioe)
                            {
                                throw new SynchronizationException(
                                        "failed to process chunked item", ioe);
                            }
                            return;
                        }
                        else if (!commandAdded)
                        {
                            sync.addElement(command);
                            commandAdded = true;
                        }
                        itemsSent++;
                        if (this.listener != null)
                        {
                            // Reports progress per item. A cancellation thrown here is handled by
                            // the outer catch.
                            this.listener.sendingItem(db.getSource(),
                                    dbItem.getId(), dbItem.modification());
                        }
                    }
                    catch (DatabaseTimeoutException e)
                    {
                        this.request.getBody().addElement(sync);
                        return;
                    }
                    catch (DatabaseException e)
                    {
                    }
                }
                // The database has no more records. Its Sync joins the request, and the next
                // database starts.
                this.request.getBody().addElement(sync);
                db = this.sessionState.getNextClientDc();
            }
            catch (DatabaseTimeoutException e)
            {
                this.request.getBody().addElement(sync);
                return;
            }
            catch (OperationCancelledException e)
            {
                // With suspend/resume disabled, a cancel adds an alert with data 224, marks the
                // message final and records that the alert was sent before rethrowing. runNetwork
                // uses that record to keep the exchange going despite further cancels.
                if (!settings.isSuspendResumeEnabled())
                {
                    //
                    // we need to notify the server that we've intentionally
                    // cancelled the operation
                    //
                    SyncMLAlert suspend = new SyncMLAlert();
                    suspend.setId(this.sessionState.nextCommandId());
                    suspend.setData(Integer.toString(224));
                    suspend.setSource(this.deviceInfo.getDeviceId());
                    suspend.setTarget(this.sessionState.getConnectionInfo().getUrl());
                    this.request.getBody().addElement(suspend);
                    this.request.getBody().setFinalMsg(true);
                    this.sessionState.alertSent();
                    requestNetwork();
                }
                throw e;
            }
        }
        // Reached only when every database is exhausted. The final flag then tells the callers
        // that client items are done.
        this.request.getBody().setFinalMsg(true);
    }

    /**
     * Continues sending chunk elements to the server
     * 
     * @param sync
     * @param command
     * @return
     * @throws IOException
     * @throws OperationCancelledException
     */
    private boolean continueSendingChunk(SyncMLSync sync,
            SyncMLModificationCommand command) throws IOException,
            OperationCancelledException
    {
        // Returns true when the rest of the split item fit in this message, and false when more
        // chunks remain.
        boolean lastChunkPlaced = true;
        SyncMLItem item;
        if (command != null)
        {
            // First chunk: the command is kept and the item's data goes into the buffer. The
            // declared size is set to the full length. The listener receives 1 for Add, 2 for
            // Replace and 0 for other commands.
            this.chunkedCmd = command;
            if (this.chunkedData == null)
            {
                this.chunkedData = new ByteArrayOutputStream();
            }
            item = (SyncMLItem) this.chunkedCmd.getElements().lastElement();
            this.chunkedData.write(item.getBinaryData());
            item.setSize(this.chunkedData.size());
            if (this.listener != null)
            {
                this.listener.sendingItem(sync.getSource(), item.getSource(),
                        this.chunkedCmd instanceof SyncMLAdd
                                ? 1
                                : this.chunkedCmd instanceof SyncMLReplace
                                        ? 2
                                        : 0);
            }
        }
        else if (this.chunkedCmd != null)
        {
            // Continuation: the command gets a new command id, and the item carries the whole
            // remaining buffer with its size set to 0 before it is cut down below.
            this.chunkedCmd.setId(this.sessionState.nextCommandId());
            item = (SyncMLItem) this.chunkedCmd.getElements().lastElement();
            item.setBinaryData(this.chunkedData.toByteArray());
            item.setSize(0);
        }
        else
        {
            throw new IllegalArgumentException(
                    "chunked command processing has not been properly initialized");
        }
        // Room for data is the maximum, minus the request, minus the Sync, minus the command's
        // overhead. The command's estimate includes the buffered bytes, so they are subtracted
        // back out. For example, with a maximum of 8000, a request of 1200, a Sync of 300 and a
        // command of 20300 with 20000 bytes buffered, the room is 6200, so 6200 bytes go and 13800
        // remain.
        int chunkSize =
            this.deviceInfo.getMaxMsgSize()
                    - this.sizeEst.estimate(this.request)
                    - this.sizeEst.estimate(sync)
                    - (this.sizeEst.estimate(this.chunkedCmd) - this.chunkedData.size());
        // When there is no room, 10 bytes are still sent so each message makes progress.
        if (chunkSize <= 0)
        {
            chunkSize = 10;
        }
        // The rest fits: the last chunk is placed with moreData false, and the chunk state is
        // cleared. The Sync is not added to the request here, which the caller must do.
        if (chunkSize >= this.chunkedData.size())
        {
            item.setMoreData(false);
            sync.addElement(this.chunkedCmd);
            this.chunkedData.reset();
            this.chunkedCmd = null;
        }
        else
        {
            // The first chunkSize bytes go in this message. The rest is written back into the
            // buffer for the next call.
            byte[] buffered = this.chunkedData.toByteArray();
            byte[] sentPart = new byte[chunkSize];
            System.arraycopy(buffered, 0, sentPart, 0, chunkSize);
            item.setBinaryData(sentPart);
            byte[] remainingPart = new byte[buffered.length - chunkSize];
            System.arraycopy(buffered, chunkSize, remainingPart, 0, (buffered.length
                    - chunkSize));
            this.chunkedData.reset();
            this.chunkedData.write(remainingPart);
            item.setMoreData(true);
            sync.addElement(this.chunkedCmd);
            // With more chunks pending, the Sync is closed into the request here, and the caller
            // returns.
            this.request.getBody().addElement(sync);
        }
        if (this.chunkedCmd != null)
        {
            lastChunkPlaced = false;
        }
        return lastChunkPlaced;
    }

    /**
     * Creates a modification command based on the modifications specified in
     * the modification parameter
     * 
     * @param modification
     * @return {@link SyncMLModificationCommand}
     * @throws DatabaseException
     */
    private SyncMLModificationCommand createChangeCommand(int modification)
            throws DatabaseException
    {
        SyncMLModificationCommand cmd;
        // 1 gives Add, 2 gives Replace and 4 gives Delete. Any other value throws. The call in
        // sendClientItems sits outside the per-record try, so the exception ends the session
        // through synchronize.
        switch (modification)
        {
            case 1:
                cmd = new SyncMLAdd();
                break;
            case 2:
                cmd = new SyncMLReplace();
                break;
            case 4:
                cmd = new SyncMLDelete();
                break;
            default:
                throw new DatabaseException("unknown modification type "
                        + modification);
        }
        cmd.setId(this.sessionState.nextCommandId());
        return cmd;
    }

    /**
     * Creates a SyncMLItem available to be sent to the server
     * 
     * @param modification
     * @param dbItem
     * @param supportHierarchy
     * @return {@link SyncMLItem}
     * @throws DatabaseException
     */
    private SyncMLItem createItem(int modification, DatabaseItem dbItem,
            boolean supportHierarchy) throws DatabaseException
    {
        SyncMLItem item = new SyncMLItem();
        item.setSource(dbItem.getId());
        // A delete carries only the record id. Other modifications also carry parent, type,
        // field-level flag and data.
        if (modification != 4)
        {
            // When the database supports hierarchy, a missing parent becomes "/". Otherwise the
            // parent id is copied as is, which may be null.
            item.setParentSource(supportHierarchy && dbItem.getParentId() == null
                    ? "/" : dbItem.getParentId());
            item.setType(dbItem.getContentType());
            item.setFieldLevel(dbItem.isFieldLevel());
            item.setBinaryData(dbItem.getBinaryValue());
        }
        return item;
    }

    /**
     * Appends and sends the sync alert objects to the server
     * 
     * @throws ConfigurationException
     * @throws DatabaseException
     */
    private void createSyncAlerts() throws ConfigurationException, DatabaseException
    {
        // Databases are prepared before the enumeration, which then yields one alert per database.
        this.sessionState.prepareDatabases();
        java.util.Enumeration e = this.sessionState.getDcs();
        while (e.hasMoreElements())
        {
            SyncMLAlert alert = new SyncMLAlert();
            SyncDatabase db = (SyncDatabase) e.nextElement();
            alert.setId(this.sessionState.nextCommandId());
            alert.setData(Integer.toString(db.getSyncMLSyncMode()));
            alert.setSource(db.getSource());
            if (this.settings.getRemoteSearch() != null)
            {
                // A remote search puts its filter in the alert target instead of the database
                // target.
                alert.setTarget(this.settings.getRemoteSearch().getFilter());
            }
            else
            {
                alert.setTarget(db.getTarget());
            }
            // Sync mode 225 is sent without a last anchor. Every other mode includes it.
            if (db.getSyncMLSyncMode() != 225)
            {
                alert.setLastAnchor(db.getAnchor());
            }
            alert.setNextAnchor(db.getNextAnchor());
            alert.setMaxObjSize(db.getMaxItemSize());
            // Settings 1, 2 and 3 add a conflict-resolution extension. Any other value adds none.
            switch (this.settings.getConflictRes())
            {
                case 1:
                    alert.setEmi("conflictres=client_wins");
                    break;
                case 2:
                    alert.setEmi("conflictres=server_wins");
                    break;
                case 3:
                    alert.setEmi("conflictres=no_action");
                    break;
                default:
                    break;
            }
            this.request.getBody().addElement(alert);
        }
    }

    /**
     * Creates a new request document with an empty body
     * 
     */
    private void createRequest()
    {
        // Discards whatever the previous document held. Callers call createSyncHeader next so the
        // request always has a header.
        this.request = new SyncMLDocument();
        SyncMLBody body = new SyncMLBody();
        this.request.setBody(body);
    }

    /**
     * Creates a new SyncML Header from the device information and the session
     * state and sets it on the request
     */
    private void createSyncHeader()
    {
        SyncMLHeader header = new SyncMLHeader();
        header.setMaxMsgSize(this.deviceInfo.getMaxMsgSize());
        header.setSessionId(this.sessionState.getSessionId());
        // Every call takes a new message id, so a header rebuilt after a redirect sends the
        // retried message under a new id.
        header.setMessageId(this.sessionState.nextMsgId());
        header.setSource(this.deviceInfo.getDeviceId());
        header.setTarget(this.sessionState.getConnectionInfo().getUrl());

        if (this.settings.getUser() != null)
        {
            header.setLocName(this.settings.getUser());
        }

        // The session state writes its credentials into the header.
        this.sessionState.setAuth(header);
        // Both extension values are formatted with the device info and joined by a newline. They
        // are then cleared from the settings, so they appear in one header only.
        if ((this.settings.getSirp() != null)
                || (this.settings.getErp() != null))
        {
            StringBuffer emi = new StringBuffer();
            if (this.settings.getSirp() != null)
            {
                emi.append(this.settings.getSirp().format(this.deviceInfo));
            }
            if (this.settings.getErp() != null)
            {
                if (emi.length() > 0)
                {
                    emi.append('\n');
                }
                emi.append(this.settings.getErp().format(this.deviceInfo));
            }
            header.setEmi(emi.toString());
            this.settings.setErp(null);
            this.settings.setSirp(null);
        }
        if (this.sendMetaVersion)
        {
            header.setMetaVersion(this.deviceInfo.getSoftwareVersion());
            this.sendMetaVersion = false;
        }
        this.request.setHeader(header);
    }

    /**
     * Marks a network exchange as pending for the current request
     * 
     */
    private void requestNetwork()
    {
        // The exchange waits until the handler returns. This lets the handler finish the request
        // and set the next state first.
        this.networkPending = true;
    }

    /**
     * Helper method to set the state
     * 
     * @param newState
     */
    private void setState(int newState)
    {
        this.coreState = newState;
    }

    /**
     * Setup to start a network connection
     * 
     * @param callback
     * 
     * @throws HttpException
     * @throws TransportException
     * @throws OperationCancelledException
     */
    private void runNetwork(AsynchronousCallback callback) throws HttpException,
            TransportException, OperationCancelledException
    {
        // The retry budget counts only I/O-type failures and timeouts. Redirects do not use it.
        int retryCount = this.settings.getNetworkRetries();
        boolean succeeded = false;
        // The document to send is taken before any callback starts. The callback replacing
        // this.request therefore does not change what this exchange sends.
        SyncMLDocument requestToSend = this.request;
        try
        {
            this.networkActive = true;
            if (callback != null)
            {
                // The callback builds the next request on its own thread while this thread handles
                // the exchange.
                new Thread(callback).start();
            }
            while (!succeeded)
            {
                // Every attempt uses a fresh NetworkOperation with its own transport from the
                // configuration.
                NetworkOperation op = new NetworkOperation(requestToSend);
                Thread trd = new Thread(op);
                trd.start();

                // Polls every 100 ms and calls the listener between waits. A cancellation is
                // ignored only when suspend/resume is on and the suspend alert has already been
                // sent. Otherwise it ends the exchange.
                while (!op.completed)
                {

                    synchronized (op)
                    {
                        try
                        {
                            op.wait(100);
                        }
                        catch (InterruptedException e)
                        {
                            throw new TransportException("interrupted", e);
                        }
                    }

                    if (this.listener != null)
                    {
                        try
                        {
                            this.listener.communicating();
                        }
                        catch (OperationCancelledException e)
                        {
                            if (!this.settings.isSuspendResumeEnabled()
                                    || !this.sessionState.isAlertSent())
                            {
                                throw e;
                            }
                        }
                    }
                }

                if (op.failure != null || op.interrupted)
                {
                    // A timeout with no retries left is reported as a connection timeout.
                    if (op.interrupted && retryCount <= 0)
                    {
                        throw new ConnectionTimeoutException();
                    }
                    if (op.failure instanceof SecurityException)
                    {
                        // A security failure is thrown again as a new SecurityException without
                        // the original message.
                        throw new SecurityException();
                    }
                    else if (op.failure instanceof HttpException)
                    {
                        HttpException e = (HttpException) op.failure;
                        // For a 301 or 302, the Location header is resolved against the current
                        // URL. The result is stored in the connection info, the settings and the
                        // exception. The transport is closed, and the same document is sent again.
                        if ((e.getStatusCode() == 302) || (e.getStatusCode() == 301))
                        {
                            if (e.getStatusCode() == 301)
                            {
                                this.redirectHTTPException = e;
                            }
                            String newUrl =
                                Utils.extractServerUrl(
                                        this.sessionState.getConnectionInfo().getUrl(),
                                        (String) e.getHeader("Location"));
                            this.sessionState.getConnectionInfo().setUrl(newUrl);
                            this.settings.setUrl(newUrl);
                            e.putHeader("Location", newUrl);
                            op.transport.close();
                            // In the synchronous case requestToSend is this.request, so rebuilding
                            // its header points it at the new URL.
                            if (callback == null)
                            {
                                createSyncHeader();
                            }
                            else
                            {
                                // In the asynchronous state this.request is the next message, so
                                // the captured document's target is updated instead.
                                requestToSend.getHeader().setTarget(newUrl);
                            }
                            // A redirect leaves retryCount unchanged.
                            continue;
                        }
                        else
                        {
                            // Any other HTTP status ends the exchange with the original exception.
                            throw (HttpException) op.failure;
                        }
                    }
                    else if (retryCount == 0)
                    {
                        // With no retries left, an F1Exception becomes a TransportException with
                        // its cause and detail. A TransportException wrapped in a
                        // WrapperIOException is thrown as it is. Anything else is wrapped.
                        if (op.failure != null
                                && op.failure instanceof F1Exception)
                        {
                            throw new TransportException(
                                    op.failure.getMessage(),
                                    ((F1Exception) op.failure).getCause(),
                                    ((F1Exception) op.failure).getExceptionDetail());
                        }
                        else if ((op.failure != null)
                                && (op.failure instanceof WrapperIOException)
                                && ((WrapperIOException) op.failure).getCause() instanceof TransportException)
                        {
                            throw (TransportException) ((WrapperIOException) op.failure).getCause();
                        }
                        throw new TransportException(op.failure.getMessage(),
                                op.failure);
                    }
                    else if (op.interrupted
                            || op.failure instanceof IOException
                            || op.failure instanceof F1Exception
                                    && ((F1Exception) op.failure).getCause() instanceof IOException)
                    {
                        retryCount--;
                        int retryDelay = this.settings.getNetworkRetryDelay();
                        // retryDelay doubled times 500 ms equals retryDelay seconds. For example,
                        // a delay of 3 gives six 500 ms waits, with a cancel check after each.
                        retryDelay *= 2;
                        while (retryDelay > 0)
                        {
                            synchronized (op)
                            {
                                try
                                {
                                    op.wait(500);
                                }
                                catch (InterruptedException e)
                                {
                                    throw new TransportException("interrupted",
                                            e);
                                }
                            }
                            if (this.listener != null)
                            {
                                try
                                {
                                    this.listener.communicating();
                                }
                                catch (OperationCancelledException e)
                                {
                                    if (!this.settings.isSuspendResumeEnabled()
                                            || !this.sessionState.isAlertSent())
                                    {
                                        throw e;
                                    }
                                }
                            }
                            retryDelay--;
                        }
                    }
                    else
                    {
                        // Failures of any other kind end the exchange with retries still left.
                        if (op.failure instanceof F1Exception)
                        {
                            throw new TransportException(op.failure.getMessage(),
                                    ((F1Exception) op.failure).getCause());
                        }
                        throw new TransportException(op.failure.getMessage(),
                                op.failure);
                    }
                }
                else
                {
                    // A successful exchange stores the decoded reply for the next handler.
                    this.response = op.getResponse();
                    succeeded = true;
                }
            }
        }
        finally
        {
            // Cleared even on failure, so sendClientItems does not wait forever for a chunk.
            this.networkActive = false;
        }
        if (callback != null)
        {
            // The callback is waited for after the exchange and polled every 100 ms, so the next
            // request is complete before the next state runs.
            while (!callback.completed)
            {
                synchronized (callback)
                {
                    try
                    {
                        callback.wait(100);
                    }
                    catch (InterruptedException e)
                    {
                        throw new TransportException("interrupted", e);
                    }
                }
                if (this.listener != null)
                {
                    try
                    {
                        this.listener.communicating();
                    }
                    catch (OperationCancelledException e)
                    {
                        if (!this.settings.isSuspendResumeEnabled()
                                || !this.sessionState.isAlertSent())
                        {
                            throw e;
                        }
                    }
                }
            }
            if (callback.exception != null)
            {
                // An exception thrown by the callback is turned into a TransportException.
                throw new TransportException(
                        callback.exception.getMessage(),
                        callback.exception);
            }
        }
    }

    /**
     * Builds the device information result describing the device and its
     * databases
     * 
     * @param get
     * @return {@link SyncMLResult}
     */
    private SyncMLResult createDeviceInfo(SyncMLCommand get)
    {
        SyncMLResult devInfo = new SyncMLResult();
        devInfo.setId(this.sessionState.nextCommandId());
        // When the session has no reply yet, the result has no message reference.
        if (this.response != null)
        {
            devInfo.setMsgRef(this.response.getHeader().getMessageId());
        }
        // A command reference is set only when the result answers a server Get.
        if (get != null)
        {
            devInfo.setCmdRef(get.getId());
        }
        devInfo.setDeviceId(this.deviceInfo.getDeviceId());
        devInfo.setDeviceType(this.deviceInfo.getDeviceType());
        devInfo.setManufacturer(this.deviceInfo.getManufacturer());
        devInfo.setModel(this.deviceInfo.getModel());
        devInfo.setSoftwareVersion(this.deviceInfo.getSoftwareVersion());
        devInfo.setHardwareVersion(this.deviceInfo.getHardwareVersion());
        devInfo.setUTCSupported(this.deviceInfo.isUTCSupported());
        java.util.Enumeration e = this.sessionState.getDcs();
        // Adds one datastore per database with its content types, field-level and hierarchy
        // support, and supported fields per type.
        while (e.hasMoreElements())
        {
            SyncMLDevInfoDatastore ds = new SyncMLDevInfoDatastore();
            SyncDatabase db = (SyncDatabase) e.nextElement();
            java.util.Vector types = db.getContentTypes();
            java.util.Hashtable fields = new java.util.Hashtable();
            ds.setSource(db.getSource());
            ds.setContentTypes(types);
            ds.setSupportsFieldLevel(db.supportsFieldLevel());
            ds.setSupportsHierachy(db.supportsHierarchy());
            try
            {
                Enumeration n = types.elements();
                while (n.hasMoreElements())
                {
                    ContentType type = (ContentType) n.nextElement();
                    fields.put(type, db.getSupportedFields(type));
                }
            }
            catch (DatabaseException e1)
            {
            }
            ds.setSupportedFields(fields);
            devInfo.addElement(ds);
        }
        return devInfo;
    }

    /**
     * Runs one encode, exchange and decode on its own thread. runNetwork reads failure,
     * interrupted and the response after completed turns true.
     */
    private final class NetworkOperation implements Runnable
    {
        private Exception failure;

        private SyncMLDocument document;

        /**
         * Volatile because runNetwork polls it from another thread. The timeout task also sets it.
         */
        private volatile boolean completed;

        /**
         * Set only by the timeout task, and runNetwork treats it as a retryable timeout.
         */
        private boolean interrupted;

        private Transport transport;

        private SyncMLDocument docResponse;

        private InputStream respStream;

        public NetworkOperation(SyncMLDocument request)
        {
            this.document = request;
            // The transport comes from the configuration when the operation is created and is
            // closed when the run ends.
            this.transport = ClientCoreImpl.this.config.getTransport();
        }

        private SyncMLDocument getResponse()
        {
            return this.docResponse;
        }

        public void run()
        {
            TimerTask timerTask = null;
            // A timeout is set up only when the setting is positive. On expiry the task marks the
            // operation complete and interrupted and closes the transport, so runNetwork stops
            // waiting at once.
            if (ClientCoreImpl.this.settings.getConnectionTimeout() > 0)
            {
                timerTask = new TimerTask()
                {
                    public void run()
                    {
                        interrupted = true;
                        completed = true;
                        transport.close();
                    }
                };
            }
            try
            {
                if (timerTask != null)
                {
                    // The setting is in seconds and the timer takes milliseconds.
                    timer.schedule(timerTask,
                            ClientCoreImpl.this.settings.getConnectionTimeout() * 1000);
                }
                // The request is encoded straight into the stream that prepare opens for the
                // connection.
                ClientCoreImpl.this.protoCodec.encode(document,
                        this.transport.prepare(ClientCoreImpl.this.sessionState.getConnectionInfo()));
                this.respStream = this.transport.exchange();
                // The reply is not decoded if the timeout has already marked the operation
                // complete.
                if ((respStream != null) && !completed)
                {
                    this.docResponse =
                        ClientCoreImpl.this.protoCodec.decode(respStream);
                }
            }
            catch (Exception e)
            {
                this.failure = e;
            }
            catch (java.lang.Throwable t)
            {
                // Non-Exception throwables are reduced to an Exception with their text, because
                // runNetwork only handles Exception.
                this.failure = new Exception(t.toString());
            }
            finally
            {
                // Cancels the timeout and closes the transport on every path, before completed is
                // set below.
                if (timerTask != null)
                {
                    timerTask.cancel();
                }
                this.transport.close();
            }
            this.completed = true;
        }
    }

    /**
     * Visitor over one server reply. A new instance is used per reply, so the Add, Replace and
     * Delete queues start empty each time.
     */
    private class ElementProcessor implements Visitor
    {
        /**
         * Commands queued from the Sync being visited. processElement(SyncMLSync) applies them in
         * batches and clears them after its elements are visited.
         */
        private Vector syncMLAddItems;

        private Vector syncMLDeleteItems;

        private Vector syncMLReplaceItems;

        /**
         * Processes Sync status element
         * 
         * @param status
         */
        public void processElement(SyncMLStatus status)
        {
            // The same status is handled differently by state. Handlers call process before they
            // change coreState.
            switch (ClientCoreImpl.this.coreState)
            {
                case STATE_PROCESS_SRV_ALERTS:
                    if (isAlertStatus(status))
                    {
                        ClientCoreImpl.this.sessionState.processAlertStatus(status);
                    }
                    break;
                case STATE_CLIENT_ITEMS_CONFIRM:
                    if (isSyncStatus(status))
                    {
                        // A Sync status selects the database that later item statuses in the same
                        // reply apply to.
                        ClientCoreImpl.this.sessionState.setCurrentDc(status.getSourceRef());
                    }
                    else if (isItemModificationStatus(status))
                    {
                        // With optimizations on, item statuses are not passed to the database.
                        if (!ClientCoreImpl.this.settings.isOptimizationsEnabled())
                        {
                            ClientCoreImpl.this.sessionState.getCurrentDc().processStatus(status);
                        }
                    }
                    else if (isMapStatus(status))
                    {
                        processMapStatus(status);
                    }
                    break;
                case STATE_RECEIVE_SERVER_ITEMS:
                case STATE_RECEIVE_MAP_ACK:
                case STATE_CONTINUE_SEND_MAPS:
                    if (isMapStatus(status))
                    {
                        processMapStatus(status);
                    }
                    break;
                // Statuses in a reply to a status-only message are ignored.
                case STATE_CONTINUE_SEND_STATUSES:
                    break;
                default:
                    // Other states do not run ElementProcessor. Reaching this means a handler
                    // called it in an unexpected state.
                    throw new IllegalStateException("unknown core state");
            }
        }

        private boolean isMapStatus(SyncMLStatus status)
        {
            return "Map".equals(status.getCmd());
        }

        private boolean isItemModificationStatus(SyncMLStatus status)
        {
            return "Add".equals(status.getCmd())
                    || "Replace".equals(status.getCmd())
                    || "Delete".equals(status.getCmd())
                    || "Move".equals(status.getCmd());
        }

        private boolean isSyncStatus(SyncMLStatus status)
        {
            return "Sync".equals(status.getCmd());
        }

        private boolean isAlertStatus(SyncMLStatus status)
        {
            return "Alert".equals(status.getCmd());
        }

        /**
         * Processes Sync alert
         * 
         * @param alert
         */
        public void processElement(SyncMLAlert alert)
        {
            // Every alert not flagged no-response gets a status with data 200 that echoes its refs
            // and next anchor. The status goes straight into the request, not into the queue.
            if (!alert.getNoResponse())
            {
                SyncMLStatusAlert status = new SyncMLStatusAlert();
                status.setId(ClientCoreImpl.this.sessionState.nextCommandId());
                status.setMsgRef(ClientCoreImpl.this.response.getHeader().getMessageId());
                status.setCmdRef(alert.getId());
                status.setCmd(alert.name());
                status.setTargetRef(alert.getTarget());
                status.setSourceRef(alert.getSource());
                status.setData(Integer.toString(200));
                status.setNextAnchor(alert.getNextAnchor());
                ClientCoreImpl.this.request.getBody().addElement(status);
            }
        }

        /**
         * Answers a Get from the server with a status and the device
         * information
         */
        public void processElement(SyncMLGet get)
        {
            // Answers the Get with a status followed by the device info result that refers to it.
            SyncMLStatus status = buildStatus(get, 200);
            ClientCoreImpl.this.request.getBody().addElement(status);
            ClientCoreImpl.this.request.getBody().addElement(createDeviceInfo(get));
        }

        /**
         * Results and Maps received from the server need no answer here.
         */
        public void processElement(SyncMLResult res)
        {
        }

        public void processElement(SyncMLMap map)
        {
        }

        /**
         * Processes the sync command spread across other blocks to process what
         * to do with the content sent by the server
         * 
         * @param sync
         * @throws IOException
         * @throws OperationCancelledException
         */
        public void processElement(SyncMLSync sync) throws IOException,
                OperationCancelledException
        {
            // Sync contents are handled only while receiving server items or during a remote
            // search. In any other state the Sync is skipped without a status.
            if (ClientCoreImpl.this.coreState == STATE_RECEIVE_SERVER_ITEMS
                    || ClientCoreImpl.this.settings.getRemoteSearch() != null)
            {
                if (!sync.getNoResponse())
                {
                    SyncMLStatus status = buildStatus(sync, 200);
                    ClientCoreImpl.this.request.getBody().addElement(status);
                }
                // The target picks the current database, which the batch methods below use for
                // listener calls and map entries.
                ClientCoreImpl.this.sessionState.setCurrentDc(sync.getTarget());
                // Records the Sync's available slots as the total matches in the result.
                ClientCoreImpl.this.result.setTotalMatches(sync.getAvailableSlots());
                ClientCoreImpl.this.sessionState.getCurrentDc().resetParentMap();
                if (ClientCoreImpl.this.listener != null)
                {
                    try
                    {
                        ClientCoreImpl.this.listener.receivedChangesEstimation(
                                ClientCoreImpl.this.sessionState.getCurrentDc().getSource(),
                                sync.getNumberOfChanges(), sync.getItemStats().getAdds(),
                                sync.getItemStats().getDeletes(),
                                sync.getItemStats().getMoves(),
                                sync.getItemStats().getReplaces());
                    }
                    catch (OperationCancelledException e)
                    {
                        if (!ClientCoreImpl.this.settings.isSuspendResumeEnabled())
                        {
                            throw e;
                        }
                    }
                }
                boolean cancelled = false;
                Enumeration e = sync.getElements().elements();
                while (e.hasMoreElements())
                {
                    // Each received element clears the resume flag.
                    ClientCoreImpl.this.mayChangeResume = false;
                    SyncMLModificationCommand elem =
                        (SyncMLModificationCommand) e.nextElement();
                    try
                    {

                        ((VisitableElement) elem).accept(this);
                    }
                    catch (OperationCancelledException ex)
                    {
                        if (!settings.isSuspendResumeEnabled())
                        {
                            throw ex;
                        }
                        cancelled = true;
                    }
                }

                // Batches run in the order Add, Replace, Delete whatever their order in the Sync.
                // Each queue is cleared afterwards, so a second Sync in the same reply starts
                // empty.
                if (!cancelled && syncMLAddItems != null)
                {
                    debug("Firing Batch Insert with "
                            + syncMLAddItems.size());
                    long startTime = System.currentTimeMillis();
                    processSyncmlAdd(syncMLAddItems);
                    debug(syncMLAddItems.size()
                            + " Add batch commit takes: "
                            + (System.currentTimeMillis() - startTime) + " ms ");
                    syncMLAddItems.clear();
                }

                if (!cancelled && syncMLReplaceItems != null)
                {
                    debug("Firing Batch Replace with "
                            + syncMLReplaceItems.size());
                    long startTime = System.currentTimeMillis();
                    processSyncmlReplace(syncMLReplaceItems);
                    debug(syncMLReplaceItems.size()
                            + " Replace Batch commit takes: "
                            + (System.currentTimeMillis() - startTime) + " ms ");
                    syncMLReplaceItems.clear();
                }

                if (!cancelled && syncMLDeleteItems != null)
                {
                    debug("Firing Batch delete with "
                            + syncMLDeleteItems.size());
                    long startTime = System.currentTimeMillis();
                    processSyncmlDelete(syncMLDeleteItems);
                    debug(syncMLDeleteItems.size()
                            + " Delete Batch commit takes: "
                            + (System.currentTimeMillis() - startTime) + " ms ");
                    syncMLDeleteItems.clear();
                }

                // The cancel is rethrown only after every element has been visited.
                if (cancelled)
                {
                    throw new OperationCancelledException();
                }
            }
        }

        /**
         * Collects chunked item data and tells whether the item is complete
         * and can be processed
         * 
         * @param item
         * @return boolean
         * @throws IOException
         */
        private boolean checkForChunked(SyncMLItem item) throws IOException
        {
            boolean process = true;
            // A piece marked moreData is only buffered. The declared size is taken from the first
            // piece of an item, when the buffer is new or empty.
            if (item.isMoreData())
            {
                if (ClientCoreImpl.this.chunkedData == null)
                {
                    ClientCoreImpl.this.chunkedData = new ByteArrayOutputStream();
                    ClientCoreImpl.this.chunkedSize = item.getSize();
                }
                else if (ClientCoreImpl.this.chunkedData.size() == 0)
                {
                    ClientCoreImpl.this.chunkedSize = item.getSize();
                }
                ClientCoreImpl.this.chunkedData.write(item.getBinaryData());
                process = false;
            }
            else if (ClientCoreImpl.this.chunkedData != null
                    && ClientCoreImpl.this.chunkedData.size() > 0)
            {
                ClientCoreImpl.this.chunkedData.write(item.getBinaryData());
                if (ClientCoreImpl.this.chunkedData.size() != ClientCoreImpl.this.chunkedSize)
                {
                    process = false;
                }
                else
                {
                    item.setBinaryData(ClientCoreImpl.this.chunkedData.toByteArray());
                }
                ClientCoreImpl.this.chunkedData.reset();
                ClientCoreImpl.this.chunkedData.close();
                ClientCoreImpl.this.chunkedSize = 0;
            }
            return process;
        }

        /**
         * Queues a server sent Replace command for batch processing
         * 
         * @param replace
         */
        public void processElement(SyncMLReplace replace) throws IOException,
                OperationCancelledException
        {
            if (this.syncMLReplaceItems == null)
            {
                this.syncMLReplaceItems = new Vector();
            }
            this.syncMLReplaceItems.add(replace);
        }

        private void processSyncmlReplace(Vector syncMLReplaceItems)
                throws IOException, OperationCancelledException
        {
            // Items and their owning commands are kept in two index-aligned vectors, so each
            // result can be answered with its command's no-response flag.
            Vector syncmlItems = new Vector();
            // command each collected item belongs to
            Vector itemCommands = new Vector();
            int index;
            SyncMLStatus status;
            for (index = 0; index < syncMLReplaceItems.size(); index++)
            {
                SyncMLReplace replaceItem = (SyncMLReplace) syncMLReplaceItems.get(index);
                Enumeration items = replaceItem.getElements().elements();
                while (items.hasMoreElements())
                {
                    SyncMLItem item = (SyncMLItem) items.nextElement();
                    if (checkForChunked(item))
                    {
                        syncmlItems.add(item);
                        itemCommands.add(replaceItem);
                    }
                    else if (!replaceItem.getNoResponse())
                    {
                        // A piece still being collected gets status 213 right away, and a
                        // mismatched last piece gets 424 because the buffer was just reset. These
                        // go directly into the request, not the queue.
                        status =
                            buildStatus(item, ((ClientCoreImpl.this.chunkedData != null && ClientCoreImpl.this.chunkedData.size() > 0)
                                    ? 213
                                    : 424));
                        ClientCoreImpl.this.request.getBody().addElement(status);
                    }
                }
            }

            SessionState.ModificationResult result;
            SyncMLItem syncItem;
            SyncMLReplace syncmlReplace;
            // The results are read by the same index, so processItemReplaces must return one
            // result per item in the same order.
            Vector mResults =
                ClientCoreImpl.this.sessionState.processItemReplaces(syncmlItems);
            index = 0;
            int size = syncmlItems.size();
            for (; index < size; index++)
            {
                syncItem = (SyncMLItem) syncmlItems.get(index);
                result = (SessionState.ModificationResult) mResults.get(index);
                syncmlReplace = (SyncMLReplace) itemCommands.get(index);
                if (result.isSuccess() && ClientCoreImpl.this.listener != null)
                {
                    ClientCoreImpl.this.listener.receivingItem(
                            ClientCoreImpl.this.sessionState.getCurrentDc().getSource(),
                            syncItem.getSource() != null
                                    ? syncItem.getSource()
                                    : syncItem.getTarget(),
                            2);
                }
                // Statuses for applied items are queued and sent by sendStatuses in a later
                // message.
                if (!syncmlReplace.getNoResponse())
                {
                    ClientCoreImpl.this.statusesToBeSent.addElement(buildStatus(
                            syncItem, result.getCode()));
                }
                // A map entry is made only when the local id differs from the server's target. The
                // source is overwritten with the target first, so the map pairs the local id with
                // the server's id.
                if (result.getLocalId() != null
                        && !result.getLocalId().equals(syncItem.getTarget()))
                {
                    syncItem.setSource(syncItem.getTarget());
                    createMapItem(syncItem, result);
                }
            }
        }

        /**
         * process the move items spread by the server
         * 
         * @param move
         */
        public void processElement(SyncMLMove move)
                throws OperationCancelledException
        {
            // Moves are not applied. Each item gets status 510 in the queue unless the command has
            // no-response set.
            Enumeration items = move.getElements().elements();
            while (items.hasMoreElements())
            {
                SyncMLItem item = (SyncMLItem) items.nextElement();
                SessionState.ModificationResult res =
                    new SessionState.ModificationResult();
                res.setCode(510);
                if (!move.getNoResponse())
                {
                    ClientCoreImpl.this.statusesToBeSent.addElement(buildStatus(
                            item, res.getCode()));
                }
            }
        }

        /**
         * Queues a server sent Delete command for batch processing
         * 
         * @param delete
         */
        public void processElement(SyncMLDelete delete)
                throws OperationCancelledException
        {
            // Deletes are queued and applied after every element of the Sync has been visited.
            if (this.syncMLDeleteItems == null)
            {
                this.syncMLDeleteItems = new Vector();
            }
            this.syncMLDeleteItems.add(delete);
        }

        /**
         * Queues a server sent Add command for batch processing
         * 
         * @param add
         */
        public void processElement(SyncMLAdd add) throws IOException,
                OperationCancelledException
        {
            // Adds are queued and applied in one batch after the whole Sync has been visited.
            if (this.syncMLAddItems == null)
            {
                this.syncMLAddItems = new Vector();
            }
            this.syncMLAddItems.add(add);
        }

        /**
         * Batch processing for the SyncML Add
         * 
         * @param syncMLAddItems
         * @throws IOException
         * @throws OperationCancelledException
         */
        private void processSyncmlAdd(Vector syncMLAddItems) throws IOException,
                OperationCancelledException
        {
            Vector syncmlItems = new Vector();
            // command each collected item belongs to
            Vector itemCommands = new Vector();
            int index;
            SyncMLStatus status;
            for (index = 0; index < syncMLAddItems.size(); index++)
            {
                SyncMLAdd addItem = (SyncMLAdd) syncMLAddItems.get(index);
                Enumeration items = addItem.getElements().elements();
                while (items.hasMoreElements())
                {
                    SyncMLItem item = (SyncMLItem) items.nextElement();

                    if (checkForChunked(item))
                    {
                        syncmlItems.add(item);
                        itemCommands.add(addItem);
                    }
                    else if (!addItem.getNoResponse())
                    {
                        status =
                            buildStatus(item, ((ClientCoreImpl.this.chunkedData != null && ClientCoreImpl.this.chunkedData.size() > 0)
                                    ? 213
                                    : 424));
                        ClientCoreImpl.this.request.getBody().addElement(status);
                    }
                }
            }

            SessionState.ModificationResult result;
            SyncMLItem syncItem;
            SyncMLAdd syncmladd;
            // As with replaces, processItemAdds must return one result per item in order.
            Vector mResults =
                ClientCoreImpl.this.sessionState.processItemAdds(syncmlItems);

            index = 0;
            int size = syncmlItems.size();
            for (; index < size; index++)
            {
                syncItem = (SyncMLItem) syncmlItems.get(index);
                result = (SessionState.ModificationResult) mResults.get(index);
                syncmladd = (SyncMLAdd) itemCommands.get(index);

                if (result.isSuccess() && ClientCoreImpl.this.listener != null)
                {
                    ClientCoreImpl.this.listener.receivingItem(
                            ClientCoreImpl.this.sessionState.getCurrentDc().getSource(),
                            syncItem.getSource() != null
                                    ? syncItem.getSource()
                                    : syncItem.getTarget(),
                            1);
                }
                if (!syncmladd.getNoResponse())
                {
                    ClientCoreImpl.this.statusesToBeSent.addElement(buildStatus(
                            syncItem, result.getCode()));
                }
                // Every Add result goes to createMapItem, which records a mapping only for
                // successes.
                createMapItem(syncItem, result);

            }
        }

        private void processSyncmlDelete(Vector syncMLDelelteItems)
                throws IOException, OperationCancelledException
        {
            Vector syncmlItems = new Vector();
            // command each collected item belongs to
            Vector itemCommands = new Vector();
            int index;
            SyncMLStatus status;
            for (index = 0; index < syncMLDelelteItems.size(); index++)
            {
                SyncMLDelete deleteItem = (SyncMLDelete) syncMLDeleteItems.get(index);
                Enumeration items = deleteItem.getElements().elements();
                while (items.hasMoreElements())
                {
                    SyncMLItem item = (SyncMLItem) items.nextElement();
                    if (checkForChunked(item))
                    {
                        syncmlItems.add(item);
                        itemCommands.add(deleteItem);
                    }
                    else if (!deleteItem.getNoResponse())
                    {
                        status =
                            buildStatus(item, ((ClientCoreImpl.this.chunkedData != null && ClientCoreImpl.this.chunkedData.size() > 0)
                                    ? 213
                                    : 424));
                        ClientCoreImpl.this.request.getBody().addElement(status);
                    }
                }
            }

            SessionState.ModificationResult result;
            SyncMLItem syncItem;
            SyncMLDelete syncmlDelete;
            // Delete results only produce listener calls and statuses. No map entries are created
            // for deletes.
            Vector mResults =
                ClientCoreImpl.this.sessionState.processItemDeletes(syncmlItems);

            index = 0;
            int size = syncmlItems.size();
            for (; index < size; index++)
            {
                syncItem = (SyncMLItem) syncmlItems.get(index);
                result = (SessionState.ModificationResult) mResults.get(index);
                syncmlDelete = (SyncMLDelete) itemCommands.get(index);
                if (result.isSuccess() && ClientCoreImpl.this.listener != null)
                {
                    ClientCoreImpl.this.listener.receivingItem(
                            ClientCoreImpl.this.sessionState.getCurrentDc().getSource(),
                            syncItem.getSource() != null
                                    ? syncItem.getSource()
                                    : syncItem.getTarget(),
                            4);
                }
                if (!syncmlDelete.getNoResponse())
                {
                    ClientCoreImpl.this.statusesToBeSent.addElement(buildStatus(
                            syncItem, result.getCode()));
                }
            }
        }

        /*
         * creates a map item to be sent to the server
         */
        private void createMapItem(SyncMLItem modification,
                SessionState.ModificationResult res)
        {
            // Only successful results are mapped. Entries are grouped by the current database
            // source, and each pairs the local id with the item's source.
            if (res.isSuccess())
            {
                if (ClientCoreImpl.this.itemMapping == null)
                {
                    ClientCoreImpl.this.itemMapping = new Hashtable();
                }
                SyncMLMap dcMapping =
                    (SyncMLMap) ClientCoreImpl.this.itemMapping.get(ClientCoreImpl.this.sessionState.getCurrentDc().getSource());
                if (dcMapping == null)
                {
                    dcMapping = new SyncMLMap();
                    dcMapping.setSource(ClientCoreImpl.this.sessionState.getCurrentDc().getSource());
                    dcMapping.setTarget(ClientCoreImpl.this.sessionState.getCurrentDc().getTarget());
                    ClientCoreImpl.this.itemMapping.put(
                            ClientCoreImpl.this.sessionState.getCurrentDc().getSource(),
                            dcMapping);
                }
                SyncMLMapItem mapItem = new SyncMLMapItem();
                mapItem.setSource(res.getLocalId());
                mapItem.setTarget(modification.getSource());
                dcMapping.addElement(mapItem);
                // Under suspend/resume, the whole mapping is stored in the session state after
                // each addition, so a later session can resend it.
                if (ClientCoreImpl.this.settings.isSuspendResumeEnabled())
                {
                    ClientCoreImpl.this.sessionState.setDelayedMap(ClientCoreImpl.this.itemMapping);
                }
            }
        }

        public void process() throws SynchronizationException,
                OperationCancelledException
        {
            // The status for the reply header goes first with command reference 0. Each body
            // element is then visited in order.
            SyncMLStatus hdrStatus =
                buildStatus(ClientCoreImpl.this.response.getHeader(), 200);
            hdrStatus.setCmdRef(0);
            ClientCoreImpl.this.request.getBody().addElement(hdrStatus);
            Enumeration e =
                ClientCoreImpl.this.response.getBody().getElements().elements();
            while (e.hasMoreElements())
            {
                try
                {
                    ((VisitableElement) e.nextElement()).accept(this);
                }
                catch (IOException ex)
                {
                    // I/O errors from chunk buffering end the session as a
                    // SynchronizationException.
                    throw new SynchronizationException(
                            "failed to process sync element", ex);
                }
            }
        }

        /**
         * Builds a status for the received element
         * 
         * @param cmd
         * @param res
         * @return {@link SyncMLStatus}
         */
        private SyncMLStatus buildStatus(SyncMLCommand cmd, int res)
        {
            SyncMLStatus status = new SyncMLStatus();
            // Each status takes a new command id and refers to the message id of the last reply.
            status.setId(ClientCoreImpl.this.sessionState.nextCommandId());
            status.setMsgRef(ClientCoreImpl.this.response.getHeader().getMessageId());
            status.setCmdRef(cmd.getId());
            status.setCmd(cmd.name());
            status.setTargetRef(cmd.getTarget());
            status.setSourceRef(cmd.getSource());
            status.setData(Integer.toString(res));
            return status;
        }
    }

    /**
     * Work that runNetwork runs on a separate thread. runNetwork polls completed and then reads
     * exception.
     */
    private abstract class AsynchronousCallback implements Runnable
    {
        volatile boolean completed = false;

        Exception exception = null;

        public void run()
        {
            // Cleared at the start and set in finally, so completed turns true even when execute
            // throws.
            this.completed = false;
            try
            {
                execute();
            }
            catch (Exception e)
            {
                this.exception = e;
            }
            finally
            {
                this.completed = true;
            }
        }

        public abstract void execute() throws Exception;
    }
}
