/*
 * Stand-in for the maker's one-time-password library (com.dranotix.lib), which no registry serves.
 * Own code written from the callers: time-based one-time passwords as RFC 6238 defines them (HOTP of
 * RFC 4226 over the number of whole intervals since the Unix epoch), with javax.crypto's HMAC.
 */
package com.dranotix.lib;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TOTP {
    private static final int MAX_DIGITS = 9;

    private final byte[] secret;
    private final int digits;
    private final int intervalSeconds;
    private final OTPAlgorithm algorithm;

    /**
     * @param secret          the shared key; its remaining bytes are read, the buffer itself is left as it is
     * @param digits          length of each code, 1 to 9
     * @param intervalSeconds how long one code stays valid, in seconds
     * @throws InstantiationException when the secret is empty, the digits or interval are out of range, or the platform lacks the HMAC
     */
    public TOTP(ByteBuffer secret, int digits, int intervalSeconds, OTPAlgorithm algorithm)
            throws InstantiationException {
        if (digits < 1 || digits > MAX_DIGITS || intervalSeconds <= 0 || algorithm == null
                || secret == null || !secret.hasRemaining()) {
            throw new InstantiationException("TOTP needs a secret, 1-" + MAX_DIGITS + " digits, a positive interval and an algorithm");
        }
        ByteBuffer copy = secret.duplicate();
        this.secret = new byte[copy.remaining()];
        copy.get(this.secret);
        this.digits = digits;
        this.intervalSeconds = intervalSeconds;
        this.algorithm = algorithm;
        try {
            Mac.getInstance(algorithm.getMacName());
        } catch (GeneralSecurityException e) {
            throw new InstantiationException(algorithm.getMacName() + " is not available: " + e.getMessage());
        }
    }

    /**
     * The code valid at the given time.
     *
     * @param unixSeconds seconds since 1970-01-01T00:00:00Z
     * @param padded      true to left-pad the code with zeros to the full number of digits
     */
    public String generate(long unixSeconds, boolean padded) {
        long counter = Math.floorDiv(unixSeconds, intervalSeconds);
        byte[] hash;
        try {
            Mac mac = Mac.getInstance(algorithm.getMacName());
            mac.init(new SecretKeySpec(secret, algorithm.getMacName()));
            hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // Dynamic truncation (RFC 4226 section 5.3).
        int offset = hash[hash.length - 1] & 0x0f;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        int code = binary % (int) Math.pow(10, digits);
        String text = Integer.toString(code);
        if (!padded) {
            return text;
        }
        StringBuilder builder = new StringBuilder(digits);
        for (int i = text.length(); i < digits; i++) {
            builder.append('0');
        }
        return builder.append(text).toString();
    }
}
