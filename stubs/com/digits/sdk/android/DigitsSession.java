// Stand-in for Digits' DigitsSession (com.digits.sdk.android, not served): a signed-in phone number
// with its OAuth user token. The token carries the number, so DigitsOAuthSigning can name it.
package com.digits.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthToken;

import java.security.SecureRandom;

public class DigitsSession {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final long id;
    private final String phoneNumber;
    private final TwitterAuthToken authToken;

    DigitsSession(String phoneNumber) {
        this.id = RANDOM.nextLong() & Long.MAX_VALUE;
        this.phoneNumber = phoneNumber;
        this.authToken = new Token(id + "-" + randomHex(20), randomHex(20), phoneNumber);
    }

    public long getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    /** The phone number a token of a DigitsSession was issued for, else null. */
    static String phoneNumberOf(TwitterAuthToken token) {
        return token instanceof Token ? ((Token) token).phoneNumber : null;
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static final class Token extends TwitterAuthToken {
        final String phoneNumber;

        Token(String token, String secret, String phoneNumber) {
            super(token, secret);
            this.phoneNumber = phoneNumber;
        }
    }
}
