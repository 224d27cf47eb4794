package app.fentatix.routines;

import app.fentatix.stubs.SyncServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Another phone of the family, for the tests: it seals documents under the family's secret as
    Sealed opens them and puts them in the sync server stand-in, which Watch is pointed at. */
final class Family {
    final byte[] secret = new byte[32];
    final Sealed sealed;
    final SyncServer server;
    final String url;

    Family() throws IOException {
        new SecureRandom().nextBytes(secret);
        sealed = new Sealed(secret());
        server = SyncServer.start(0);
        url = "http://127.0.0.1:" + server.port() + "/sync";
        System.setProperty("app.fentatix.routines.sync", url);
    }

    String secret() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /** The document as "e1." text, sealed with the name it is put under as associated data. */
    String seal(String under, String name, String doc) throws GeneralSecurityException {
        byte[] key = hmac(hmac(new byte[32], secret),
            "tot-routines seal\u0001".getBytes(StandardCharsets.UTF_8));
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(under.getBytes(StandardCharsets.UTF_8));
        byte[] body = cipher.doFinal(new JSONArray().put(name).put(doc).toString()
            .getBytes(StandardCharsets.UTF_8));
        byte[] blob = new byte[12 + body.length];
        System.arraycopy(nonce, 0, blob, 0, 12);
        System.arraycopy(body, 0, blob, 12, body.length);
        return "e1." + Base64.getUrlEncoder().withoutPadding().encodeToString(blob);
    }

    /** Puts name and document pairs, each sealed under its own name; answers the new rev. */
    int put(String... pairs) throws Exception {
        JSONObject changes = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            String under = sealed.name(pairs[i]);
            changes.put(under, seal(under, pairs[i], pairs[i + 1]));
        }
        return send(changes);
    }

    int send(JSONObject changes) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("authorization", "Bearer " + sealed.serverKey);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(new JSONObject().put("since", 0).put("changes", changes).toString()
                .getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(conn.getInputStream().readAllBytes(),
            StandardCharsets.UTF_8)).getInt("rev");
    }
}
