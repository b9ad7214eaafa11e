package com.elvalia.websocket.framing;

import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.FramedataImpl1;

/**
 * The frame a client sends back for a ping of the server: a pong carrying the ping's payload.
 */
public class GoBackFrame extends FramedataImpl1 {
	public GoBackFrame(Framedata ping) {
		super(ping);
		setOptcode(Framedata.Opcode.PONG);
	}
}
