/*
 * Computes the MD5 hash of text and renders it as lower-case hex through a lookup table.
 */
package kd.imc.rim.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests.
 */
public class MD5 {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** The MD5 of the text's UTF-8 bytes as 32 lower-case hex digits; null counts as "". */
    public static String md5Hex(String text) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5")
                .digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // The 16-byte digest gives 32 characters, two per byte.
        char[] hex = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            // Masking with 0xF drops sign extension; byte -1 shifted right 4 stays -1, and the
            // mask turns it into 15, 'f'.
            hex[i * 2] = HEX[(digest[i] >> 4) & 0xF];
            hex[i * 2 + 1] = HEX[digest[i] & 0xF];
        }
        return new String(hex);
    }
}
