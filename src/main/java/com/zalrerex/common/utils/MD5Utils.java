/*
 * Computes MD5 of a string or a file's bytes as 32 lowercase hex characters; each call makes its
 * own MessageDigest, so threads share no state.
 */
package com.zalrerex.common.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex digits.
 */
public class MD5Utils {

    public static String md5(String text) {
        MessageDigest digest = newDigest();
        // getBytes uses the platform default charset, so non-ASCII text hashes as those bytes.
        return toHex(digest.digest(text.getBytes()));
    }

    /**
     * Null when the file cannot be read.
     */
    public static String getMd5ByFile(String path) {
        MessageDigest digest = newDigest();
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            int n;
            // Reads 8 KB at a time, so a large file is never held whole; read gives -1 at end.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return toHex(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // %02x keeps leading zeros and drops the sign, e.g. byte 10 gives "0a" and byte -1
            // gives "ff".
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
