// Stand-in for the SSL VPN gateway (a server that can't be had): a TCP server on loopback. A client says
// "HELLO <cert hex> <terminal info>"; a certificate it does not trust gets "DENY"; else "CHALLENGE <nonce>", and
// an SM2 signature of the nonce by the certificate's key ("SIGN <hex>") gets
// "ASSIGN <address> <prefix> <mtu> <route> <prefix> <dns> <session> <aclType> [pkg:hash:comment ...]".
// Trusted: the certificates given (or issuers of them); with none given, the first one that proves its key.
// Run: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.ralvalor.gateway.GatewayServer
//      [-Dgateway.port=4433] [-Dgateway.trust=a.cer,b.cer]
package com.ralvalor.gateway;

import com.ralvalor.stub.SoftDevice;

import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class GatewayServer implements Closeable {
    private static final CertificateFactory X509;
    public final int port;
    public final List<String> log = new ArrayList<>();
    private final ServerSocket server;
    private final Thread acceptor;
    private final List<X509Certificate> trusted = new ArrayList<>();
    private final String acl;
    private final SecureRandom random = new SecureRandom();
    private int next = 2;
    private final java.util.Set<Socket> open = java.util.concurrent.ConcurrentHashMap.newKeySet();

    static {
        try {
            X509 = CertificateFactory.getInstance("X.509", new BouncyCastleProvider());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** port 0: a free one. acl: "TYPE [pkg:hash:comment ...]" (0 deny list, 1 allow list). */
    public GatewayServer(int port, List<byte[]> trustedDer, String acl) throws Exception {
        for (byte[] der : trustedDer) {
            trusted.add(cert(der));
        }
        this.acl = acl;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.port = server.getLocalPort();
        acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    open.add(s);
                    new Thread(() -> serve(s)).start();
                }
            } catch (IOException closed) {
            }
        }, "gateway");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        List<byte[]> certs = new ArrayList<>();
        for (String f : System.getProperty("gateway.trust", "").split(",")) {
            if (!f.isEmpty()) {
                certs.add(Files.readAllBytes(Paths.get(f)));
            }
        }
        GatewayServer g = new GatewayServer(Integer.getInteger("gateway.port", 4433), certs, "0");
        g.say("gateway listening on 127.0.0.1:" + g.port);
        Thread.currentThread().join();
    }

    private static X509Certificate cert(byte[] der) throws Exception {
        return (X509Certificate) X509.generateCertificate(new ByteArrayInputStream(der));
    }

    private synchronized void say(String line) {
        log.add(line);
        System.out.println("[gateway] " + line);
    }

    private synchronized boolean trust(X509Certificate c) {
        if (trusted.isEmpty()) {
            trusted.add(c);
            say("pinned " + c.getSubjectX500Principal());
        }
        for (X509Certificate t : trusted) {
            if (t.equals(c) || t.getSubjectX500Principal().equals(c.getIssuerX500Principal()) && verifies(c, t)) {
                return true;
            }
        }
        return false;
    }

    private static boolean verifies(X509Certificate c, X509Certificate issuer) {
        try {
            c.verify(issuer.getPublicKey(), new BouncyCastleProvider());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** SM2 (SM3, default ID, r||s) or RSA (SHA256withRSA) signature check. */
    private static boolean verifies(PublicKey key, byte[] data, byte[] sig) throws Exception {
        if (key instanceof RSAPublicKey) {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(key);
            s.update(data);
            return s.verify(sig);
        }
        return SoftDevice.sm2Verify(PublicKeyFactory.createKey(key.getEncoded()), data, data.length, sig);
    }

    private void serve(Socket socket) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            String[] hello = String.valueOf(in.readLine()).split(" ", 3);
            X509Certificate c;
            try {
                c = cert(Hex.decode(hello[1]));
                c.checkValidity();
            } catch (Exception e) {
                out.println("DENY bad certificate");
                return;
            }
            String who = c.getSubjectX500Principal() + " " + (hello.length > 2 ? hello[2] : "");
            if (!trust(c)) {
                say("refused " + who);
                out.println("DENY certificate not trusted");
                return;
            }
            byte[] nonce = new byte[32];
            random.nextBytes(nonce);
            out.println("CHALLENGE " + Hex.toHexString(nonce));
            String[] sig = String.valueOf(in.readLine()).split(" ");
            if (sig.length < 2 || !verifies(c.getPublicKey(), nonce, Hex.decode(sig[1]))) {
                say("bad signature " + who);
                out.println("DENY signature does not verify");
                return;
            }
            int host;
            synchronized (this) {
                host = next++;
            }
            String session = Hex.toHexString(nonce, 0, 8);
            say("session " + session + " 10.8.0." + host + " for " + who);
            out.println("ASSIGN 10.8.0." + host + " 24 1400 10.8.0.0 24 10.8.0.1 " + session + " " + acl);
            for (String line; (line = in.readLine()) != null && !line.equals("BYE"); ) {
                out.println(line.equals("PING") ? "PONG" : "ERROR unknown");
            }
            say("session " + session + " closed");
        } catch (Exception e) {
            say("connection ended: " + e);
        } finally {
            open.remove(socket);
        }
    }


    @Override
    public void close() throws IOException {
        server.close();
        try { // the port is shut only when the blocked accept has returned; it may still take a connection till then
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Socket s : open) {
            s.close();
        }
    }
}
