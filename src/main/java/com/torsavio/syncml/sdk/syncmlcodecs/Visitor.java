/*
 * Declares one processing method for each kind of SyncML command element, so that a visited
 * element calls back the overload matching its own class. The Sync, Add, Replace, Delete and Move
 * overloads may also throw OperationCancelledException.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.OperationCancelledException;

import java.io.IOException;

/**
 * Processes each kind of SyncML protocol element.
 */
public interface Visitor {
    void processElement(SyncMLSync syncElement) throws IOException, OperationCancelledException;

    void processElement(SyncMLAdd addElement) throws IOException, OperationCancelledException;

    void processElement(SyncMLReplace replaceElement) throws IOException, OperationCancelledException;

    /**
     * Alert, Get, Map, Result and Status handlers declare only IOException, so implementations
     * cannot throw the checked cancellation exception from these overloads.
     */
    void processElement(SyncMLAlert syncMLAlert) throws IOException;

    void processElement(SyncMLDelete syncMLDelete) throws IOException, OperationCancelledException;

    void processElement(SyncMLGet syncMLGet) throws IOException;

    void processElement(SyncMLMap syncMLMap) throws IOException;

    void processElement(SyncMLMove syncMLMove) throws IOException, OperationCancelledException;

    void processElement(SyncMLResult syncMLResult) throws IOException;

    void processElement(SyncMLStatus syncMLStatus) throws IOException;
}
