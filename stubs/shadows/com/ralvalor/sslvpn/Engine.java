// Stand-in (test scope) for the native VPN engine (libsslvpn, libsafeclient) behind the SSLVPN and SafeClient
// shadows: the local control port, the PIN check and sign certificate through the key stand-in (KeyWrapper), the
// session with the gateway (stubs/servers GatewayServer) and the status and tun callbacks into SSLVPN.
package com.ralvalor.sslvpn;

import com.ralvalor.key.KeyWrapper;
import com.ralvalor.safeclient.config.SslClientConfig;

import com.solvabex.SolvaBexError;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Engine {
    static final Set<Engine> LIVE = ConcurrentHashMap.newKeySet();
    /** What the app told the engine: "learn OPT DATA", "reconnect N", "error N". */
    public static final List<String> TOLD = new CopyOnWriteArrayList<>();
    private final SSLVPN vpn;
    SslClientConfig cfg;
    String host, pin;
    int port;
    volatile String status = "FAILED 0 0 idle";
    volatile int stage;
    private volatile boolean stopped;
    private ServerSocket control;
    private Socket gw;
    private BufferedReader in;
    private PrintWriter out;

    Engine(SSLVPN vpn) {
        this.vpn = vpn;
        LIVE.add(this);
    }

    static void thread(Runnable r) {
        Thread t = new Thread(r, "engine");
        t.setDaemon(true);
        t.start();
    }

    int listen() {
        try {
            control = new ServerSocket();
            control.setReuseAddress(true);
            control.bind(new InetSocketAddress("127.0.0.1", cfg.getPrivatePort()));
        } catch (IOException e) {
            return -1;
        }
        final ServerSocket server = control;
        thread(() -> {
            try {
                while (true) {
                    Socket c = server.accept();
                    thread(() -> serve(c));
                }
            } catch (IOException closed) {
            }
        });
        return 0;
    }

    private void serve(Socket c) {
        try (Socket s = c) {
            byte[] buf = new byte[256];
            for (int n; (n = s.getInputStream().read(buf)) > 0; ) {
                s.getOutputStream().write(command(new String(buf, 0, n, "GBK").trim()).getBytes("GBK"));
            }
        } catch (IOException ignored) {
        }
    }

    String command(String cmd) {
        switch (cmd) {
            case "VPNSTART": // answered at once; the stages follow through notifySateChange
                if (stage != 100) {
                    thread(this::connect);
                }
                return "OK 10 0 start";
            case "GETSTATUS":
            case "GETCURSTATUS":
                return status;
            case "VPNEXIT":
                close();
                return "OK 0 0 exit";
            default:
                return "FAILED " + stage + " -1 unknown command " + cmd;
        }
    }

    synchronized String connect() {
        stopped = false;
        KeyWrapper key = KeyWrapper.getInstance();
        int r = key.verifyPIN(pin != null ? pin : new String(cfg.getPin()));
        byte[] cert = new byte[4096];
        int[] len = {0};
        if (r != 0 || (r = key.readSignCert(cert, len)) != 0) {
            return fail(20, r, KeyWrapper.StatusCode.getComment(r));
        }
        report(true, 20, "");
        String h = host != null ? host : new String(cfg.getGateWayIp());
        int p = host != null ? port : cfg.getGateWayPort();
        String err = "";
        for (int i = 0; i <= cfg.retryConnectCount && gw == null && !stopped; i++) {
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(h, p), Math.max(cfg.connectTimeOut, 1) * 1000);
                s.setSoTimeout(30000);
                in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                out = new PrintWriter(s.getOutputStream(), true);
                gw = s;
            } catch (IOException e) {
                err = e.getMessage();
                sleep(500);
            }
        }
        if (gw == null) {
            return fail(30, -1, h + ":" + p + " " + err);
        }
        report(true, 30, h + ":" + p);
        try {
            out.println("HELLO " + Hex.toHexString(cert, 0, len[0]) + " " + new String(cfg.terminalInfo, "UTF-8").trim());
            String[] w = in.readLine().split(" ");
            if (!w[0].equals("CHALLENGE")) {
                return fail(40, -1, gatewaySays(w));
            }
            byte[] nonce = Hex.decode(w[1]), sig = new byte[512];
            if ((r = sign(key, cert, len[0], nonce, sig, len)) != 0) {
                return fail(40, r, KeyWrapper.StatusCode.getComment(r));
            }
            out.println("SIGN " + Hex.toHexString(sig, 0, len[0]));
            // ASSIGN address prefix mtu route prefix dns session aclType [package:hash:comment ...]
            w = in.readLine().split(" ");
            if (!w[0].equals("ASSIGN")) {
                return fail(40, -1, gatewaySays(w));
            }
            report(true, 40, "");
            report(true, 50, w[1] + "/" + w[2]);
            if (cfg.transportMode == 1 && vpn != null) {
                if (call("addAddress", w[1], Integer.parseInt(w[2]), Integer.parseInt(w[3])) != 0
                        || call("addRoute", w[4], Integer.parseInt(w[5])) != 0 || call("addDnsServer", w[6]) != 0) {
                    return fail(60, -1, "tun address refused");
                }
                call("setSessionId", w[7]);
                call("initAppAclType", Integer.parseInt(w[8]));
                call("clearAppAclRule");
                for (int i = 9; i < w.length; i++) {
                    String[] rule = w[i].split(":", 3);
                    call("addAppAclRule", rule[0], rule[1], rule.length > 2 ? rule[2] : "");
                }
                if (call("configTun") != 0) {
                    return fail(60, -1, "tun interface not established");
                }
            }
            report(true, 60, "");
            return report(true, 100, w[1]);
        } catch (IOException | RuntimeException e) {
            return fail(stage + 10, -1, "gateway: " + e.getMessage());
        }
    }

    /** SM2 (SM3 with the default ID) or RSA (PKCS#1 v1.5, SHA-256) signature by the key of the certificate. */
    private static int sign(KeyWrapper key, byte[] cert, int certLen, byte[] data, byte[] sig, int[] len) {
        PublicKey pub;
        try {
            pub = CertificateFactory.getInstance("X.509", new BouncyCastleProvider())
                    .generateCertificate(new ByteArrayInputStream(cert, 0, certLen)).getPublicKey();
        } catch (Exception e) {
            return SolvaBexError.XKR_BAD_CERT;
        }
        if (!(pub instanceof RSAPublicKey)) {
            return key.SM2Sign(0, data, data.length, sig, len);
        }
        int k = (((RSAPublicKey) pub).getModulus().bitLength() + 7) / 8;
        byte[] info, block = new byte[k];
        try {
            info = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
                    MessageDigest.getInstance("SHA-256").digest(data)).getEncoded();
        } catch (Exception e) {
            return SolvaBexError.XKR_HASH_FAILED;
        }
        block[1] = 1;
        Arrays.fill(block, 2, k - info.length - 1, (byte) 0xff);
        System.arraycopy(info, 0, block, k - info.length, info.length);
        return key.RSAPrikeyCalc(k * 8, block, k, sig, len);
    }

    /** The reported failure ends the attempt: the engine drops the link and stops the VPN as a native stop does. */
    private String fail(int st, int code, String msg) {
        String line = report(false, st, code + " " + msg);
        boolean mine = !stopped;
        close();
        if (mine && vpn != null) {
            vpn.stopVpn();
        }
        return line;
    }

    private String report(boolean ok, int st, String msg) {
        String line = (ok ? "OK " + st + " 0 " : "FAILED " + st + " ") + msg;
        status = line;
        stage = st;
        if (vpn != null && !stopped) {
            byte[] text = line.getBytes(java.nio.charset.Charset.forName("GBK"));
            byte[] state = ByteBuffer.allocate(4 + text.length).putInt(text.length).put(text).array();
            call("notifySateChange", state.length, state);
        }
        return line;
    }

    private static String gatewaySays(String[] w) {
        return String.join(" ", Arrays.copyOfRange(w, 1, w.length));
    }

    private int call(String method, Object... args) {
        ClassParameter<?>[] params = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            Class<?> c = args[i] instanceof Integer ? int.class : args[i].getClass();
            params[i] = new ClassParameter(c, args[i]);
        }
        Object r = ReflectionHelpers.callInstanceMethod(vpn, method, params);
        return r instanceof Integer ? (Integer) r : 0;
    }

    /** The engine's own check of a kept link after the network came back: reconnect when the gateway is gone. */
    void reconnect() {
        if (stage != 100) {
            return;
        }
        thread(() -> {
            synchronized (this) {
                try {
                    out.println("PING");
                    if ("PONG".equals(in.readLine())) {
                        return;
                    }
                } catch (IOException | RuntimeException dead) {
                }
                closeLink();
            }
            connect();
        });
    }

    int getStatus(SslvpnStatus s) {
        s.transportMode = cfg.transportMode;
        s.monitorSrvIp = gw != null ? gw.getInetAddress().getHostAddress() : "";
        return stage == 100 ? 0 : -1;
    }

    private void closeLink() {
        Socket s = gw;
        gw = null;
        stage = 0;
        if (s != null) {
            out.println("BYE");
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    void close() {
        stopped = true;
        closeLink();
        status = "FAILED 0 0 stopped";
    }

    void release() {
        close();
        try {
            if (control != null) {
                control.close();
            }
        } catch (IOException ignored) {
        }
        LIVE.remove(this);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
