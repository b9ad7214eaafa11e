package com.elvalia.websocket.client;

import com.elvalia.websocket.framing.GoBackFrame;

import java.net.URI;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.framing.Framedata;

/**
 * The chat's socket client: Java-WebSocket's client with what the chat asks of it besides, the
 * open/closed state on the client itself and two frame hooks. onFragment gets each fragment of a
 * message sent in parts. With goBack set, a ping is answered here by a GoBackFrame, which is
 * then handed to onFraming; otherwise the library answers pings itself.
 */
public abstract class WebSocketClient extends org.java_websocket.client.WebSocketClient {
	private final boolean goBack;

	public WebSocketClient(URI serverUri, Draft draft, boolean goBack) {
		super(serverUri, draft);
		this.goBack = goBack;
	}

	public boolean isOpen() {
		return getConnection().isOpen();
	}

	public boolean isClosed() {
		return getConnection().isClosed();
	}

	@Override
	public void onWebsocketMessageFragment(WebSocket conn, Framedata frame) {
		onFragment(frame);
	}

	@Override
	public void onWebsocketPing(WebSocket conn, Framedata ping) {
		if (!goBack) {
			super.onWebsocketPing(conn, ping);
			return;
		}
		GoBackFrame pong = new GoBackFrame(ping);
		conn.sendFrame(pong);
		onFraming(pong);
	}

	public void onFragment(Framedata frame) {
	}

	public void onFraming(GoBackFrame frame) {
	}
}
