package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * Parent of the commands that change an item (Add, Replace, Delete, Move). Their children are
 * SyncMLItems.
 */
public abstract class SyncMLModificationCommand extends SyncMLCommand
{
}
