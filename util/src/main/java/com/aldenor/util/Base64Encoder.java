/*
 * Static wrappers over the JDK's basic Base64 codec: standard alphabet, padded, no line breaks.
 */
package com.aldenor.util;

import java.util.Base64;

public class Base64Encoder {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String data) {
        return Base64.getDecoder().decode(data);
    }
}
