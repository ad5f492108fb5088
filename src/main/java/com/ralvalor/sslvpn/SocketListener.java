package com.ralvalor.sslvpn;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP client of the engine's local control port: text commands out, status lines back.
 */
public class SocketListener {
    private final String host;
    private final int port;
    private Socket socket;

    public SocketListener(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * @return 0 when connected, -1 otherwise
     */
    public int connect() {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 1000);
            socket.setSoTimeout(60000);
            return 0;
        } catch (IOException e) {
            close();
            return -1;
        }
    }

    public void sendData(String cmd) {
        try {
            socket.getOutputStream().write(cmd.getBytes("GBK"));
            socket.getOutputStream().flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the number of bytes read, or -1 when nothing came
     */
    public int recvData(byte[] buf) {
        try {
            InputStream in = socket.getInputStream();
            return in.read(buf);
        } catch (Exception e) {
            return -1;
        }
    }

    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
