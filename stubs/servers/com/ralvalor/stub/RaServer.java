/*
 * Stand-in for the RA server of the certificate module (CertService's peer, which can't be had): an HTTP server on
 * loopback answering POST /cert/<method> (JSON, card ID in the "cardID" header) with real state per card: phone
 * check and SMS code (printed on the console), identity applications (pending until approved on the console, or at
 * once with --auto), certificates issued from the device's CSR under its own SM2 CA (the app's assets/root.cer),
 * state queries, revoke, thaw, renewal, key update and write-failure reports, each signed request checked against
 * the certificate's key. Start: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.ralvalor.stub.RaServer
 * -Dexec.args="8443 [--auto]"; console: approve <cardID>, reject <cardID> <reason>, state <sn> <code>, auto on|off.
 */
package com.ralvalor.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvalor.safeclient.certcreation.bean.request.Info;
import com.ralvalor.safeclient.certcreation.bean.request.UpdateCertPwd;
import com.ralvalor.safeclient.certcreation.bean.request.UpdateInfo;
import com.ralvalor.safeclient.certcreation.bean.request.UpdateUserInfo;
import com.ralvalor.safeclient.certcreation.bean.request.WriteFailInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class RaServer {
    static final X500Name CA = new X500Name("CN=SoftRA Root CA,O=SoftRA,C=CN");
    static final String CA_KEY = "MIGTAgEAMBMGByqGSM49AgEGCCqBHM9VAYItBHkwdwIBAQQg1ge/hOFEu0eIduGs3oz7V/yRHarDjk9FiXx5kM/od/KgCgYIKoEcz1UBgi2hRANCAATt97ptrID84li70+pFol69ZkGw4DSX9ywdDDlv57XIcFzomqTMAYk4+R5CqTKThISxSoS4zgYEFKOErkM+6DcW";
    static final Gson GSON = new Gson();

    /** An identity application: result "0" pending, "1" approved (message = DN), "2" rejected (message = reason). */
    static class Application {
        String idNo, name, result = "0", message;
    }

    /** An issued certificate; state is the certStateQuery code. */
    static class Cert {
        String cardID, state = "3";
        PublicKey key;
        Date notAfter;
    }

    public volatile boolean autoApprove;
    public final Map<String, Application> applications = new HashMap<>();
    public final Map<String, Cert> certs = new HashMap<>();
    public final Map<String, String> smsCodes = new HashMap<>();
    public final java.util.List<String> writeFailures = new java.util.ArrayList<>();
    private final Map<String, Integer> smsCount = new HashMap<>();
    private final HttpServer http;
    private final PrivateKey caKey;
    private final Random rnd = new SecureRandom();

    public RaServer(int port, boolean autoApprove) throws Exception {
        this.autoApprove = autoApprove;
        caKey = KeyFactory.getInstance("EC", SoftDevice.BC).generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(CA_KEY)));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/cert/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws Exception {
        RaServer ra = new RaServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443, args.length > 1 && args[1].equals("--auto"));
        System.out.println("RA on 127.0.0.1:" + ra.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) System.out.println(ra.command(line.trim().split("\\s+", 3)));
        Thread.currentThread().join(); // no console: serve until stopped
    }

    /** A console command: approve <cardID>, reject <cardID> <reason>, state <sn> <code>, auto on|off. */
    public synchronized String command(String... c) {
        if (c[0].equals("auto") && c.length > 1) autoApprove = c[1].equals("on");
        else if (c[0].equals("state") && c.length > 2 && certs.containsKey(c[1])) certs.get(c[1]).state = c[2];
        else if ((c[0].equals("approve") || c[0].equals("reject")) && c.length > 1 && applications.containsKey(c[1])) {
            Application a = applications.get(c[1]);
            a.result = c[0].equals("approve") ? "1" : "2";
            a.message = a.result.equals("1") ? dn(a) : c.length > 2 ? c[2] : "";
        } else return "? approve <cardID> | reject <cardID> <reason> | state <sn> <code> | auto on|off";
        return "ok";
    }

    private static String dn(Application a) { return "CN=" + a.name + ",OU=" + a.idNo + ",O=SoftRA,C=CN"; }

    private void handle(HttpExchange ex) {
        int code = 200;
        String out;
        try {
            JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String card = ex.getRequestHeaders().getFirst("cardID");
            synchronized (this) {
                out = GSON.toJson(answer(ex.getRequestURI().getPath().substring(6), card == null ? "" : card, req));
            }
        } catch (RaError e) {
            code = 400;
            out = "{\"errCode\":\"" + e.errCode + "\",\"message\":\"" + e.getMessage() + "\"}";
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = "{\"errCode\":\"500\",\"message\":\"" + e + "\"}";
        }
        try (OutputStream os = ex.getResponseBody()) {
            byte[] b = out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, b.length);
            os.write(b);
        } catch (Exception ignored) {
        }
    }

    static class RaError extends Exception {
        final String errCode;

        RaError(String errCode, String message) {
            super(message);
            this.errCode = errCode;
        }
    }

    private static Map<String, String> result(String result, String message) {
        Map<String, String> m = new HashMap<>();
        m.put("result", result);
        if (message != null) m.put("message", message);
        return m;
    }

    private static String s(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

    private Object answer(String method, String card, JsonObject req) throws Exception {
        switch (method) {
            case "verifyPhoneNum": {
                String phone = s(req, "phone");
                return result(!phone.matches("\\d*") ? "1" : phone.length() != 11 ? "2" : "0", null);
            }
            case "requestSMSCode": {
                String phone = s(req, "phone");
                if (smsCount.merge(phone, 1, Integer::sum) > 5) throw new RaError("1005", "transcend_sms_send_times");
                String sms = String.format("%06d", rnd.nextInt(1000000));
                smsCodes.put(phone, sms + "@" + System.currentTimeMillis());
                System.out.println("SMS code for " + phone + ": " + sms);
                return result("0", null);
            }
            case "verifySMSCode": {
                String[] sent = smsCodes.getOrDefault(s(req, "phone"), "@0").split("@");
                if (!sent[0].equals(s(req, "code"))) return result("1", null);
                return result(System.currentTimeMillis() - Long.parseLong(sent[1]) > 300000 ? "2" : "0", null);
            }
            case "applyAuthentication":
            case "entityAuthentication": {
                if (req.has("faceImg") && s(req, "faceImg").isEmpty()) throw new RaError("1007", "empty face image");
                JsonObject id = req.getAsJsonObject("idCardInfo");
                Application a = new Application();
                a.idNo = s(id, "idNum");
                a.name = s(id, "name");
                applications.put(card, a);
                if (autoApprove) command("approve", card);
                System.out.println("Application from card " + card + ": " + a.name + " " + a.idNo + " -> " + a.result);
                return result(a.result, a.message);
            }
            case "queryAuthenticationResult": {
                Application a = applications.get(card);
                if (a == null || !a.idNo.equals(s(req, "identityNo"))) throw new RaError("1001", "no application");
                return result(a.result, a.message);
            }
            case "applyCert": {
                Application a = applications.get(card);
                if (a == null || !a.result.equals("1")) throw new RaError("1001", "no approved application");
                return java.util.Collections.singletonMap("cert", issue(card, s(req, "p10")) + "#SoftRA");
            }
            case "certStateQuery": {
                Cert c = certs.get(s(req, "sn"));
                if (c == null || !c.cardID.equals(card)) return result("4", null);
                if (c.notAfter.before(new Date())) c.state = "14";
                return result(c.state, null);
            }
            case "revokedCert":
                return transition(card, req, Info.class, autoApprove ? "1" : "0");
            case "thawingCert":
                return transition(card, req, Info.class, autoApprove ? "3" : "6");
            case "uploadWriteCertResult":
                signed(card, req, WriteFailInfo.class);
                writeFailures.add(s(req.getAsJsonObject("info"), "sn"));
                System.out.println("Write failure on card " + card + ": " + req.get("info"));
                return result("0", null);
            case "getUserInfo": {
                signed(card, req, UpdateUserInfo.class);
                return result("0", dn(applications.get(card)));
            }
            case "updateOrDelayCert":
            case "updateCertPwd": {
                Cert c = signed(card, req, method.equals("updateCertPwd") ? UpdateCertPwd.class : UpdateInfo.class);
                if (!autoApprove) {
                    c.state = "11";
                    return result("0", null);
                }
                String p10 = method.equals("updateCertPwd") ? s(req, "p10") : s(req.getAsJsonObject("info"), "p10");
                c.state = "1";
                String cert = issue(card, p10);
                return result("1", cert + "#" + cert + "#SoftRA");
            }
            default:
                throw new RaError("404", "no method " + method);
        }
    }

    private Object transition(String card, JsonObject req, Class<?> info, String state) throws Exception {
        Cert c = signed(card, req, info);
        c.state = state;
        return result(state.equals("1") || state.equals("3") ? "1" : "0", null);
    }

    /** The certificate the request's info names, after checking the time and the signature over info.toString(). */
    private Cert signed(String card, JsonObject req, Class<?> infoClass) throws Exception {
        JsonObject info = req.getAsJsonObject("info");
        if (Math.abs(info.get("time").getAsLong() - System.currentTimeMillis()) > 86400000L) throw new RaError("1006", "time");
        Cert c = certs.get(s(info, "sn"));
        if (c == null || !c.cardID.equals(card)) throw new RaError("1002", "no certificate " + s(info, "sn"));
        byte[] text = GSON.fromJson(info, infoClass).toString().getBytes();
        if (!verify(c.key, text, Base64.getDecoder().decode(s(req, "sign")))) throw new RaError("1004", "bad signature");
        return c;
    }

    /** SM2 over SM3(Z || data) with the raw r||s the device makes, or SHA1withRSA. */
    static boolean verify(PublicKey key, byte[] data, byte[] sig) throws Exception {
        if (key instanceof ECPublicKey) {
            return sig.length == 64 && SoftDevice.sm2Verify(ECUtil.generatePublicKeyParameter(key), data, data.length, sig);
        }
        Signature s = Signature.getInstance("SHA1withRSA", SoftDevice.BC);
        s.initVerify(key);
        s.update(data);
        return s.verify(sig);
    }

    /** Checks the CSR's signature and issues a one-year certificate for it under the CA; Base64 DER. */
    private String issue(String card, String p10) throws Exception {
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(p10));
        PublicKey key = new JcaPKCS10CertificationRequest(csr).setProvider(SoftDevice.BC).getPublicKey();
        boolean ok = csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(SoftDevice.BC).build(key));
        if (!ok) throw new RaError("1004", "bad CSR signature");
        long now = System.currentTimeMillis();
        BigInteger serial = new BigInteger(63, rnd).add(BigInteger.ONE);
        Cert c = new Cert();
        c.cardID = card;
        c.key = key;
        c.notAfter = new Date(now + 365L * 86400000L);
        byte[] der = new JcaX509v3CertificateBuilder(CA, serial, new Date(now - 60000), c.notAfter, csr.getSubject(), key)
                .build(new JcaContentSignerBuilder("SM3WITHSM2").setProvider(SoftDevice.BC).build(caKey)).getEncoded();
        certs.put(serial.toString(16), c);
        System.out.println("Issued " + serial.toString(16) + " to card " + card + ": " + csr.getSubject());
        return Base64.getEncoder().encodeToString(der);
    }
}
