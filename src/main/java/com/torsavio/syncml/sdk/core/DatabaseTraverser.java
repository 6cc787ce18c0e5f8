/*
 * Declares the contract the sync core uses on one database. It walks the outgoing records one at a
 * time, with the ability to step back one record. It applies incoming add, replace, create and
 * delete changes, either one at a time or as batches. It also records which ids were sent so they
 * can be committed later.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItem;

import java.util.Vector;

interface DatabaseTraverser {
	public boolean hasMoreRecords() throws DatabaseException, OperationCancelledException;
	public DatabaseItem nextRecord() throws DatabaseException, OperationCancelledException;
	/**
	 * Steps back so that the next nextRecord returns the same record again.
	 */
	public void rewindToPreviousRecord();
	public DatabaseItem add(byte[] data, String type, String parentId) throws DatabaseException;
	public DatabaseItem replace(String id, byte[] data, boolean fieldLevel, String parentId) throws DatabaseException;
	public DatabaseItem create(String target, byte[] data, String type, String parentId) throws DatabaseException;
	public void delete(String id, String parentId) throws DatabaseException;
	/**
	 * Finalises the records that were reported through itemSent.
	 */
	public void commitRecords();
	public void itemSent(String id);
	public void executeAddBatchRecords(Vector dbAddRecords) throws DatabaseException;
	public void executeReplaceBatchRecords(Vector dbReplaceRecords) throws DatabaseException;
	public void executeDeleteBatchRecords(Vector dbDeleteRecords) throws DatabaseException;
}
