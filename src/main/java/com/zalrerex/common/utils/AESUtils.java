package com.zalrerex.common.utils;

/**
 * Stands for the decryption of the code's hidden constants (hex ciphertext and a seed). Decoding
 * them is left out on purpose: the value passes through as given.
 */
public class AESUtils {

    public static String decrypt(String hex, String seed) {
        return hex;
    }
}
