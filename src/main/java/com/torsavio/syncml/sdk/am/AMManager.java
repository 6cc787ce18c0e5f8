/*
 * Batches AMTransaction requests for one session and exchanges them with a server through a
 * Transport, running each exchange on NetworkConnection's worker thread. add tags each transaction
 * with the session id, send packs the queue into one request, and the reply is split and handed
 * back to each transaction in order. Requests are Base64-encoded on the wire and replies are
 * Base64-decoded before parsing. A 301 or 302 reply moves the connection to the Location URL and
 * repeats the exchange.
 */
package com.torsavio.syncml.sdk.am;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.ConnectionInfo;
import com.torsavio.syncml.sdk.transport.Transport;
import com.torsavio.syncml.sdk.transport.TransportException;
import com.torsavio.syncml.sdk.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.bouncycastle.util.encoders.Base64;

public final class AMManager extends NetworkConnection {
    private final Transport transport;
    private final ConnectionInfo connectionInfo;
    private final String sessionID;
    private final Vector vtx;
    /**
     * Collects the raw reply of the current attempt; it is reset at the start of each attempt.
     */
    private final ByteArrayOutputStream baos;
    /**
     * Request bytes handed from the calling thread to runNetwork; set only for the duration of one
     * private send.
     */
    private byte[] req;

    public AMManager(Transport transport, ConnectionInfo connectionInfo,
            String sessionID) {

        this.transport = transport;
        this.connectionInfo = connectionInfo;
        this.sessionID = sessionID;
        vtx = new Vector();
        baos = new ByteArrayOutputStream(256);
    }

    public void add(AMTransaction tx) {
        tx.setSessionId(sessionID);
        vtx.addElement(tx);
    }

    public void send() throws TransportException, OperationCancelledException {
        if (vtx.isEmpty()) {
            return;
        }

        // With several transactions, each is appended as '<' plus its text. The closing '>' is
        // then inserted two characters before the end of the buffer, so the last two characters of
        // each transaction's text follow the bracket.
        if (vtx.size() != 1) {
            StringBuffer sbuf = new StringBuffer();
            for (int i = 0; i < vtx.size(); i++) {
                sbuf.append('<');
                sbuf.append(vtx.elementAt(i));
                sbuf.insert((sbuf.length() - 2), '>');
            }

            String response = send(sbuf.toString());

            int i = 0;
            int close = 0;
            int open;
            // Each '<'…'>' segment of the reply goes to the next transaction in queue order. The
            // loop ends at the first '<' with no later '>'.
            while ((open = response.indexOf('<', close)) != -1
                    && (close = response.indexOf('>', open)) != -1) {
                ((AMTransaction) vtx.elementAt(i++)).setResponse(
                        response.substring(open + 1, close));
            }
        } else {
            // A single transaction is sent without brackets and receives the whole decoded reply.
            AMTransaction tx = (AMTransaction) vtx.elementAt(0);
            tx.setResponse(send(tx.toString()));
        }
    }

    public AMTransaction get(int i) {
        return (AMTransaction) vtx.elementAt(i);
    }

    /**
     * send leaves the queue intact, so only clear empties it; a repeated send resends the same
     * transactions.
     */
    public void clear() {
        vtx.removeAllElements();
    }

    public int size() {
        return vtx.size();
    }

    private String send(String request)
                throws TransportException, OperationCancelledException {

        // requestNetwork blocks until the worker finishes, times out, fails or is cancelled. On
        // success baos holds the Base64 reply, which is decoded here with the platform default
        // charset.
        req = request.getBytes();
        try {
            requestNetwork();
            return new String(Base64.decode(baos.toByteArray()));
        } finally {
            req = null;
        }
    }

    public void runNetwork() throws TransportException, HttpException {
        byte[] buff = new byte[32];

        try {
            int n;
            // This check runs under the lock, so a worker abandoned after a timeout cannot reset
            // the buffer a newer attempt is filling.
            synchronized (this) {
                if (!isCallerActive()) {
                    return;
                }
                baos.reset();
            }
            // The request is Base64-encoded straight into the stream that the transport prepares
            // for the current URL.
            Base64.encode(req, transport.prepare(connectionInfo));

            InputStream is = transport.exchange();

            while ((n = is.read(buff)) != -1) {
                // Each chunk is written only while this thread is still the active one, so a late,
                // abandoned worker stops without touching baos.
                synchronized (this) {
                    if (!isCallerActive()) {
                        return;
                    }
                    baos.write(buff, 0, n);
                }
            }
        } catch (IOException e) {
            throw new TransportException("I/O operation failed", e);
        } catch (HttpException he) {
            // A 301 also marks the connection as moved. Both codes take the new URL from the
            // Location header, close the transport and rerun this exchange on the same thread.
            if (he.getStatusCode() == 302 || he.getStatusCode() == 301) {
                if (he.getStatusCode() == 301) {
                    connectionInfo.setMoved(true);
                }
                System.out.println("Moved");
                String regUrl = (String) he.getHeader("Location");
                String newUrl = Utils.extractServerUrl(connectionInfo.getUrl(), regUrl);
                connectionInfo.setUrl(newUrl);
                transport.close();
                runNetwork();
            } else {
                throw he;
            }
        }
    }

    public void closeNetwork() {
        transport.close();
    }
}
