// Stand-in for the custom tokens the app's own backend mints for Firebase Authentication (the
// backend's Firebase Admin SDK, not to be had): a JWT naming the uid, signed (HS256) with a key
// that lives only in this process. FirebaseAuth.signInWithCustomToken accepts exactly these.
package flash.electric.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CustomToken {

    private static final byte[] KEY = new byte[32];

    static {
        new SecureRandom().nextBytes(KEY);
    }

    private CustomToken() {
    }

    /**
     * header.claims.signature, each part base64url; the claims hold uid and iat (seconds).
     */
    public static String mint(String uid) {
        JsonObject header = new JsonObject();
        header.addProperty("alg", "HS256");
        header.addProperty("typ", "JWT");
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", "push-backend");
        claims.addProperty("uid", uid);
        claims.addProperty("iat", System.currentTimeMillis() / 1000);
        String body = encode(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + encode(claims.toString().getBytes(StandardCharsets.UTF_8));
        return body + "." + encode(sign(body));
    }

    /**
     * The uid a token minted here names, or null for any other text.
     */
    public static String uidOf(String token) {
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3)
            return null;
        try {
            byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
            if (!MessageDigest.isEqual(signature, sign(parts[0] + "." + parts[1])))
                return null;
            String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            JsonObject json = new JsonParser().parse(claims).getAsJsonObject();
            return json.has("uid") ? json.get("uid").getAsString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
