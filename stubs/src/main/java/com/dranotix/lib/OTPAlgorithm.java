/*
 * Stand-in for the maker's one-time-password library (com.dranotix.lib), which no registry serves.
 * Own code written from the callers: the HMAC algorithms a TOTP code can be made with (RFC 6238).
 */
package com.dranotix.lib;

public enum OTPAlgorithm {
    SHA1("HmacSHA1");

    private final String macName;

    OTPAlgorithm(String macName) {
        this.macName = macName;
    }

    /** The javax.crypto Mac name of this algorithm. */
    public String getMacName() {
        return macName;
    }
}
