// Stand-in for the upgrade server named in ClientVer.xml (another program): an HTTP server on loopback
// whose GET /version answers the newest client version it holds as <Root><Ver><Version/><Date/><Note/></Ver></Root>.
// Start: java -cp target/test-classes com.ralvalor.stub.UpgradeServer PORT VERSION [DATE]
package com.ralvalor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class UpgradeServer {
    private final HttpServer server;

    public UpgradeServer(int port, final String version, final String date) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/version", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Root><Ver><Version>" + version
                        + "</Version><Date>" + date + "</Date><Note></Note></Ver></Root>").getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        UpgradeServer s = new UpgradeServer(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "");
        System.out.println("upgrade server on 127.0.0.1:" + s.port() + ", newest version " + args[1]);
    }
}
