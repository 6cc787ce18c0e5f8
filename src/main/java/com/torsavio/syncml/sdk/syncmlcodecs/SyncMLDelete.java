package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.OperationCancelledException;

import java.io.IOException;

/**
 * SyncML Delete command element.
 */
public class SyncMLDelete extends SyncMLModificationCommand implements VisitableElement
{
	/**
	 * Element name specific.
	 */
	public String name()
	{
		return "Delete";
	}

	/*
	 * (non-Javadoc)
	 * @see com.torsavio.syncml.sdk.syncmlcodecs.VisitableElement#accept(com.torsavio.syncml.sdk.syncmlcodecs.Visitor)
	 */
	public void accept(Visitor pVisitor) throws IOException, OperationCancelledException
	{
		// Passing this selects the visitor overload for SyncMLDelete at compile time, giving
		// double dispatch.
		pVisitor.processElement(this);
	}
}
