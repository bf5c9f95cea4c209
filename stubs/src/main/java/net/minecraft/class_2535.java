// Stand-in for Minecraft's Connection, which no registry serves: a client's connection and its
// remote address.
package net.minecraft;

import java.net.SocketAddress;

public final class class_2535 {
    private final SocketAddress address;
    private volatile boolean connected = true;

    public class_2535(SocketAddress address) {
        this.address = address;
    }

    public SocketAddress address() {
        return address;
    }

    public boolean isConnected() {
        return connected;
    }

    public void close() {
        connected = false;
    }
}
