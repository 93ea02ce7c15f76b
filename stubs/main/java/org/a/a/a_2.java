package org.a.a;

import org.a.f.h;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * Stand-in for an obfuscated copy of Java-WebSocket's client: the real WebSocketClient, with the
 * opening handshake handed to onOpen(h).
 */
public abstract class a_2 extends WebSocketClient {
    public a_2(URI uri) {
        super(uri);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        onOpen(new h(handshake));
    }

    public abstract void onOpen(h handshake);
}
