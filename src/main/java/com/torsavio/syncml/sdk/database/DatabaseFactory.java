/*
 * Declares one lookup that returns the Database for a dataclass name.
 */
package com.torsavio.syncml.sdk.database;

public interface DatabaseFactory {

    Database getDatabase(String dataclass) throws DatabaseException;
}
