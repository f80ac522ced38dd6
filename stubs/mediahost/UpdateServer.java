// Stand-in for the app's update server, on the same footing as MediaHost (127.0.0.1, an ephemeral port, the folder
// served with Range): any path ending in /check answers {"token": <RS256 compact JWS over `payload`>}, signed with an
// RSA key pair made at start (or with `signingKey` when a caller swaps it). The caller sets `payload`; release(...)
// builds one that UpdateManager.verifyToken accepts. checkUrl() and publicKeyPem() are what the app's configureDebug
// takes. While `gate` is closed, file bodies stop after their first 64 KiB, so a caller can act during a transfer.
package mediahost;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateServer extends MediaHost {
    public final KeyPair keys;
    public volatile PrivateKey signingKey;
    public volatile JSONObject payload = new JSONObject();
    public volatile CountDownLatch gate;

    public UpdateServer(File root) throws Exception {
        super(root);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.keys = generator.generateKeyPair();
        this.signingKey = keys.getPrivate();
    }

    public String checkUrl() {
        return baseUrl() + "/v1/app-updates/check";
    }

    /** The public key as PEM (X.509 SubjectPublicKeyInfo). */
    public String publicKeyPem() {
        String body = Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(keys.getPublic().getEncoded());
        return "-----BEGIN PUBLIC KEY-----\n" + body + "\n-----END PUBLIC KEY-----\n";
    }

    /** header.payload.signature, base64url without padding, signed SHA256withRSA over the first two segments. */
    public String sign(JSONObject payload) throws Exception {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String input = encoder.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
            + "." + encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(signingKey);
        signer.update(input.getBytes(StandardCharsets.US_ASCII));
        return input + "." + encoder.encodeToString(signer.sign());
    }

    /**
     * A payload for the served file apkName as release versionCode of packageName, signed with certificate: issued
     * now, valid one hour, the given revision, arm64-v8a, min SDK 28, no minimum supported version, full rollout.
     */
    public JSONObject release(String packageName, String apkName, long versionCode, byte[] certificate, long revision)
        throws Exception {
        File apk = new File(root, apkName);
        long now = System.currentTimeMillis() / 1000;
        JSONObject release = new JSONObject()
            .put("packageName", packageName).put("abi", "arm64-v8a")
            .put("versionCode", versionCode).put("versionName", versionCode + ".0")
            .put("minSupportedVersionCode", 0).put("minSdk", 28)
            .put("sizeBytes", apk.length()).put("sha256", sha256(Files.readAllBytes(apk.toPath())))
            .put("certificateSha256", sha256(certificate))
            .put("rolloutPercent", 100).put("importance", "normal")
            .put("notes", new JSONArray().put("Version " + versionCode))
            .put("url", baseUrl() + "/" + apkName);
        return new JSONObject().put("schemaVersion", 1).put("packageName", packageName)
            .put("iat", now).put("exp", now + 3600).put("revision", revision).put("release", release);
    }

    public static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = URI.create(exchange.getRequestURI().toString()).getPath();
        if (!path.endsWith("/check")) {
            CountDownLatch held = gate;
            if (held != null) exchange.setStreams(null, new FilterOutputStream(exchange.getResponseBody()) {
                long sent;

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    if (sent >= 65536) {
                        out.flush();
                        try {
                            held.await();
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    out.write(b, off, len);
                    sent += len;
                }
            });
            super.handle(exchange);
            return;
        }
        try {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] body = new JSONObject().put("token", sign(payload)).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }
}
