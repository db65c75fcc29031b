// Stand-in for Digits' DigitsOAuthSigning (com.digits.sdk.android, not served): builds the OAuth
// echo headers a server uses to verify a Digits session. The authorization header is an OAuth 1.0a
// HMAC-SHA1 signature of a GET on the verify-credentials URL, and names the session's phone number
// as oauth_phone="<number>" (written as is, not percent-encoded).
package com.digits.sdk.android;

import android.util.Base64;

import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DigitsOAuthSigning {
    public static final String HEADER_AUTH_SERVICE_PROVIDER = "X-Auth-Service-Provider";
    public static final String HEADER_AUTH_CREDENTIALS = "X-Verify-Credentials-Authorization";
    public static final String VERIFY_CREDENTIALS_URL = "https://api.digits.com/1.1/sdk/account.json";

    private final TwitterAuthConfig authConfig;
    private final TwitterAuthToken authToken;

    public DigitsOAuthSigning(TwitterAuthConfig authConfig, TwitterAuthToken authToken) {
        this.authConfig = authConfig;
        this.authToken = authToken;
    }

    public Map<String, String> getOAuthEchoHeadersForVerifyCredentials() {
        String consumerKey = authConfig == null ? "" : authConfig.getConsumerKey();
        String consumerSecret = authConfig == null ? "" : authConfig.getConsumerSecret();
        String token = authToken == null || authToken.token == null ? "" : authToken.token;
        String tokenSecret = authToken == null || authToken.secret == null ? "" : authToken.secret;
        String phone = DigitsSession.phoneNumberOf(authToken);

        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("oauth_consumer_key", consumerKey);
        params.put("oauth_nonce", DigitsSession.randomHex(16));
        params.put("oauth_signature_method", "HMAC-SHA1");
        params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("oauth_token", token);
        params.put("oauth_version", "1.0");
        if (phone != null) {
            params.put("oauth_phone", phone);
        }

        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (normalized.length() > 0) {
                normalized.append('&');
            }
            normalized.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        String baseString = "GET&" + encode(VERIFY_CREDENTIALS_URL) + "&" + encode(normalized.toString());
        String signingKey = encode(consumerSecret) + "&" + encode(tokenSecret);
        params.put("oauth_signature", sign(signingKey, baseString));

        StringBuilder header = new StringBuilder("OAuth ");
        boolean first = true;
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!first) {
                header.append(", ");
            }
            first = false;
            String value = "oauth_phone".equals(e.getKey()) ? e.getValue() : encode(e.getValue());
            header.append(e.getKey()).append("=\"").append(value).append('"');
        }

        Map<String, String> headers = new HashMap<String, String>();
        headers.put(HEADER_AUTH_SERVICE_PROVIDER, VERIFY_CREDENTIALS_URL);
        headers.put(HEADER_AUTH_CREDENTIALS, header.toString());
        return headers;
    }

    private static String sign(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(Charset.forName("UTF-8")), "HmacSHA1"));
            byte[] raw = mac.doFinal(text.getBytes(Charset.forName("UTF-8")));
            return Base64.encodeToString(raw, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 3986 percent-encoding, as OAuth 1.0a asks. */
    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
