/*
 * Runs a blocking network exchange on a fresh worker thread while the caller polls in 250 ms steps
 * for completion, timeout or cancellation, then retries or reports the failure. Subclasses
 * implement runNetwork to perform the exchange and closeNetwork to release it, and requestNetwork
 * drives both. activeThread marks the worker of the current attempt, so a worker that outlives its
 * attempt neither records a result nor, through isCallerActive, keeps working. Retry count, retry
 * delay and timeout come from setConnectionProperties and default to zero.
 */
package com.torsavio.syncml.sdk.am;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.WrapperIOException;
import com.torsavio.syncml.sdk.http.HttpException;
import com.torsavio.syncml.sdk.transport.ConnectionTimeoutException;
import com.torsavio.syncml.sdk.transport.TransportException;

import java.io.IOException;

public abstract class NetworkConnection implements Runnable {
    /**
     * Set by the worker and read by the polling caller. Because run does not notify, completion is
     * only noticed at the next 250 ms wake-up.
     */
    private boolean completed;
    private Thread activeThread;
    private Throwable failure;

    private int connRetries;
    private int connRetryDelay;
    private int connTimeout;
    private InterruptRequestor interruptRequestor;

    public abstract void runNetwork() throws TransportException;

    public abstract void closeNetwork();

    /**
     * Any exception or error from runNetwork is captured instead of escaping the worker. It is
     * kept only if this thread is still the active one.
     */
    public void run() {
        Throwable fail = null;
        try {
            runNetwork();
        } catch (Exception e) {
            fail = e;
        } catch (Throwable t) {
            fail = t;
        }

        synchronized (this) {
            if (activeThread == Thread.currentThread()) {
                completed = true;
                failure = fail;
            }
        }
    }

    public void setInterruptRequestor(InterruptRequestor interruptRequestor) {
        this.interruptRequestor = interruptRequestor;
    }

    public void setConnectionProperties(int connectionRetries,
            int connectionRetryDelay, int connectionTimeout) {

        connRetries = connectionRetries;
        // Both values become counts of 250 ms waits by multiplying by four, so one unit is one
        // second; a timeout of 30 allows 120 waits.
        connRetryDelay = (connectionRetryDelay << 2);
        connTimeout = (connectionTimeout << 2);
    }

    public void requestNetwork()
                throws TransportException, OperationCancelledException {

        // Retries count extra attempts, so 2 allows up to three attempts in total.
        int retries = connRetries;

        for (;;) {
            failure = null;
            completed = false;
            int timeLeft = connTimeout;
            try {
                synchronized (this) {
                    // create and start the Thread that will perform the request
                    activeThread = new Thread(this);
                    activeThread.start();

                    try {
                        for (;;) {
                            if (completed) {
                                break;
                            }
                            // A timeout of 0 waits without limit. When the budget runs out,
                            // timeLeft ends at -1, which later tells a timeout apart from
                            // completion.
                            if (connTimeout != 0 && timeLeft-- <= 0) {
                                break;
                            }

                            waitAndCheckInterrupted();
                        }
                    } finally {
                        // activeThread is cleared before the lock is released, so any late result
                        // from the worker is ignored in run.
                        activeThread = null;
                    }
                }
            } finally {
                // The transport is closed after every attempt, whether it completed, timed out,
                // failed or was cancelled.
                closeNetwork();
            }

            if (failure != null) {
                // SecurityException and HttpException are rethrown at once, without retry.
                if (failure instanceof SecurityException) {
                    throw (SecurityException) failure;
                } else if (failure instanceof HttpException) {
                    throw (HttpException) failure;
                } else if (failure instanceof TransportException) {
                    // A TransportException is retried only while retries remain and its cause is
                    // an IOException; otherwise it is thrown.
                    if (retries <= 0
                            || !(((TransportException) failure).getCause()
                                        instanceof IOException)) {

                        System.out.println("NetworkConnection::failure instanceof TransportException " + failure + "detail = " + ((TransportException) failure).getExceptionDetail());

                        throw (TransportException) failure;
                    }
                } else if (failure instanceof WrapperIOException
                        && ((WrapperIOException) failure).getCause() instanceof TransportException
                        && retries <= 0) {

                    // A WrapperIOException around a TransportException is unwrapped and thrown
                    // only when no retries remain. With retries left, it reaches the last branch
                    // and is wrapped like any other failure.
                    System.out.println("NetworkConnection::failure instanceof IOException "
                                + ((WrapperIOException) failure).getCause()
                                + "detail = " 
                                + ((TransportException) ((WrapperIOException) failure).getCause()).getExceptionDetail());

                    throw (TransportException) ((WrapperIOException) failure).getCause();

                } else {
                    throw new TransportException("Connection failure", failure);
                }
            } else if (timeLeft >= 0) {
                // No failure and an unspent budget mean the worker completed.
                break;
            } else if (retries <= 0) {
                // the request timed out and no retries are left
                throw new ConnectionTimeoutException();
            }

            // Only two cases reach this point: a TransportException with an IOException cause, or
            // a timeout with retries left.
            retries--;

            int delay = connRetryDelay;
            // The retry delay is spent in 250 ms waits that still honour cancellation.
            while (delay-- > 0) {
                waitAndCheckInterrupted();
            }
        }
    }

    /**
     * Called from the worker, and true only while it is the thread of the attempt still being
     * waited on.
     */
    protected synchronized boolean isCallerActive() {
        return activeThread == Thread.currentThread();
    }

    private void waitAndCheckInterrupted()
                throws TransportException, OperationCancelledException {

        synchronized (this) {
            try {
                // wait releases the lock, which lets the worker's run update completed and
                // failure.
                wait(250);
            } catch (InterruptedException e) {
                throw new TransportException("Connection interrupted");
            }
        }

        if (interruptRequestor != null
                && interruptRequestor.isInterruptRequested()) {

            throw new OperationCancelledException();
        }
    }
}
