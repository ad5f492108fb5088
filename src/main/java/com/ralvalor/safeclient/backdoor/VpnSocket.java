package com.ralvalor.safeclient.backdoor;

import com.ralvalor.sslvpn.SocketListener;

/**
 * The diagnostic screen's client of the engine's control port.
 */
public class VpnSocket extends SocketListener {
    public VpnSocket(String host, int port) {
        super(host, port);
    }
}
