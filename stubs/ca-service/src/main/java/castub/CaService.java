package castub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the CA's certificate service that the Download Utility calls; not the real
 * service. It reads the applications and the supported device names from a JSON data file, checks
 * passcodes, issues real certificates from a CA key made at start, and builds real PFX files.
 * Usage: CaService PORT DATA_FILE
 */
public class CaService {

    private static final int SIGNATURE = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;

    private final JSONObject data;
    private final Map<Integer, JSONObject> applications = new HashMap<>();
    /** applications whose passcode update-passcode has used up */
    private final List<Integer> usedUp = new ArrayList<>();
    /** the certificates issued from CSRs, by application id, last one last */
    private final Map<Integer, List<X509Certificate>> issued = new HashMap<>();
    private final KeyPair caKeys;
    private final X509Certificate caCert;

    public CaService(JSONObject data) throws Exception {
        this.data = data;
        for (Object app : data.getJSONArray("applications")) {
            applications.put(((JSONObject) app).getInt("id"), (JSONObject) app);
        }
        caKeys = newKeyPair();
        X500Name caName = new X500Name("CN=Stand-in CA,O=CA Service Stand-in");
        caCert = sign(caName, caKeys.getPublic(), new BasicConstraints(0), KeyUsage.keyCertSign | KeyUsage.cRLSign, 10);
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("CA service stand-in on http://localhost:" + server.getAddress().getPort() + "/");
    }

    /** Starts the service on localhost; port 0 takes a free port. */
    public static HttpServer start(int port, Path dataFile) throws Exception {
        CaService service = new CaService(new JSONObject(Files.readString(dataFile)));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", service::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            reply = answer(path.substring(path.lastIndexOf('/') + 1), form);
        } catch (Exception e) {
            reply = failure(String.valueOf(e));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String service, Map<String, String> form) throws Exception {
        switch (service) {
            case "verifyApplication":
                return verify(form);
            case "supportedDevices":
                JSONObject devices = new JSONObject().put("status", "success");
                JSONArray names = data.getJSONArray("devices");
                devices.put("length", names.length());
                for (int i = 0; i < names.length(); i++) {
                    devices.put("deviceDisplayName" + (i + 1), names.getString(i));
                }
                return devices;
            case "downloadCertificate":
                return issueFromCsr(form);
            case "fetchExistingCertificate":
                return fetchExisting(form);
            case "updatePasscode":
                usedUp.add(application(form.get("applicationid")).getInt("id"));
                return new JSONObject().put("status", "success");
            case "downloadPfx":
                return pfx(form);
            default:
                return failure("Unknown service " + service);
        }
    }

    private JSONObject verify(Map<String, String> form) {
        JSONObject app = applications.get(Integer.valueOf(form.get("applicationid")));
        if (app == null || !app.getString("passcode").equals(form.get("passcode"))) {
            return failure("Invalid Application ID or Passcode");
        }
        if (usedUp.contains(app.getInt("id"))) {
            return failure("The certificate of this application is already downloaded");
        }
        JSONObject reply = new JSONObject().put("status", "success");
        for (String key : new String[] {"applicantData", "rootName", "isV2CmProcedure", "v2CmUserObj", "class2dsUsername"}) {
            reply.putOpt(key, app.opt(key));
        }
        return reply;
    }

    private JSONObject issueFromCsr(Map<String, String> form) throws Exception {
        JSONObject app = application(form.get("applicationid"));
        JcaPKCS10CertificationRequest csr = csr(form.get("encodedcsr"));
        if (!Base64.getEncoder().encodeToString(csr.getPublicKey().getEncoded()).equals(form.get("enocodedpubkey"))) {
            return failure("The public key does not match the CSR");
        }
        X509Certificate cert = sign(csr.getSubject(), csr.getPublicKey(), null, requestedKeyUsage(csr), validityYears(app));
        issued.computeIfAbsent(app.getInt("id"), id -> new ArrayList<>()).add(cert);
        return certificateReply(cert);
    }

    private JSONObject fetchExisting(Map<String, String> form) throws Exception {
        int id = application(form.get("appid")).getInt("id");
        List<X509Certificate> certs = issued.get(id);
        if (certs == null || usedUp.contains(id)) {
            return failure("No certificate is issued for this application");
        }
        return certificateReply(certs.get(certs.size() - 1));
    }

    private JSONObject pfx(Map<String, String> form) throws Exception {
        JSONObject app = applications.get(Integer.valueOf(form.get("applicationid")));
        if (app == null) {
            return new JSONObject().put("status", "failure").put("errorcode", "E404");
        }
        int keyUsage = "Encryption".equalsIgnoreCase(form.get("certtype")) ? KeyUsage.keyEncipherment : SIGNATURE;
        PrivateKey privateKey;
        X509Certificate cert;
        if ("1".equals(form.get("isV2CmProcedure"))) {
            if (form.get("encodedCSR") == null || form.get("encodedPrivateKey") == null) {
                return new JSONObject().put("status", "failure").put("errorcode", "E400");
            }
            JcaPKCS10CertificationRequest csr = csr(form.get("encodedCSR"));
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(form.get("encodedPrivateKey"))));
            cert = sign(csr.getSubject(), csr.getPublicKey(), null, keyUsage, validityYears(app));
        } else {
            KeyPair keys = newKeyPair();
            privateKey = keys.getPrivate();
            cert = sign(new X500Name("CN=" + form.get("applicantname")), keys.getPublic(), null, keyUsage, validityYears(app));
        }
        KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
        pkcs12.load(null, null);
        char[] password = form.get("password").toCharArray();
        pkcs12.setKeyEntry(form.get("applicantname"), privateKey, password, new Certificate[] {cert, caCert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pkcs12.store(out, password);
        return new JSONObject().put("status", "success").put("filedata", Base64.getEncoder().encodeToString(out.toByteArray()));
    }

    private JSONObject application(String id) {
        JSONObject app = applications.get(Integer.valueOf(id));
        if (app == null) {
            throw new IllegalArgumentException("Unknown application " + id);
        }
        return app;
    }

    private static JcaPKCS10CertificationRequest csr(String encoded) throws Exception {
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(Base64.getDecoder().decode(encoded));
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey()))) {
            throw new IllegalArgumentException("The CSR signature is not valid");
        }
        return csr;
    }

    /** The key usage that the CSR asks for in its extension request, else a signature's. */
    private static int requestedKeyUsage(PKCS10CertificationRequest csr) {
        Extensions extensions = csr.getRequestedExtensions();
        KeyUsage keyUsage = extensions == null ? null : KeyUsage.fromExtensions(extensions);
        if (keyUsage == null) {
            return SIGNATURE;
        }
        byte[] bits = keyUsage.getBytes();
        return (bits[0] & 0xFF) | (bits.length > 1 ? (bits[1] & 0xFF) << 8 : 0);
    }

    private static int validityYears(JSONObject app) {
        String validity = app.getJSONObject("applicantData").optJSONObject("certValidity", new JSONObject())
                .optString("certValidity", "1");
        return Integer.parseInt(validity.replaceAll("\\D.*", ""));
    }

    private X509Certificate sign(X500Name subject, PublicKey publicKey, BasicConstraints constraints, int keyUsage,
            int years) throws Exception {
        Date notBefore = new Date();
        Date notAfter = new Date(notBefore.getTime() + years * 365L * 24 * 3600 * 1000);
        X500Name issuer = caCert == null ? subject : X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded());
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, new SecureRandom()),
                notBefore, notAfter, subject, publicKey);
        builder.addExtension(Extension.basicConstraints, true, constraints == null ? new BasicConstraints(false) : constraints);
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    private JSONObject certificateReply(X509Certificate cert) throws Exception {
        return new JSONObject().put("status", "success")
                .put("usercert", Base64.getEncoder().encodeToString(cert.getEncoded()))
                .put("cachain", new JSONArray().put(Base64.getEncoder().encodeToString(caCert.getEncoded())));
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static JSONObject failure(String message) {
        return new JSONObject().put("status", "failure").put("message", message);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
