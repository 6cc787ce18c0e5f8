/*
 * Callback told of an incoming message, given the connection it arrived on.
 */
package com.torsavio.dsp.service.io.message;

public interface MessageListener {
	void notifyIncomingMessage(MessageConnection con);
}
