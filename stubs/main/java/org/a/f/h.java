package org.a.f;

import org.java_websocket.handshake.ServerHandshake;

/**
 * Stand-in for an obfuscated copy of Java-WebSocket's server handshake: wraps the real one.
 */
public class h {
    public final ServerHandshake handshake;

    public h(ServerHandshake handshake) {
        this.handshake = handshake;
    }
}
