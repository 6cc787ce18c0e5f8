package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * One MapItem of a Map command: the source is the local id (LUID) and the target the server's id
 * of the same item.
 */
public class SyncMLMapItem extends SyncMLCommand
{
	/**
	 * Element name specific.
	 */
	public String name()
	{
		return "MapItem";
	}
}
