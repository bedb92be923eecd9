/*
 * Turns a byte array into its SHA-1 digest written as lowercase hex, 40 characters for the 20-byte
 * digest.
 */
package com.pspdfkit.framework.utilities;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Hasher {

    /**
     * The SHA-1 of the data as lowercase hex.
     */
    public static String hash(byte[] data) {
        try {
            final StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                // %02x pads each byte to two hex digits and prints negative bytes as their
                // unsigned value, so 0x0A gives "0a" and -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this branch is rethrown as an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
