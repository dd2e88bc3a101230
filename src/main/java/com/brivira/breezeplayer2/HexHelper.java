package com.brivira.breezeplayer2;

import java.nio.charset.StandardCharsets;

/**
 * Converts text to the hex form that NetworkClient.hexStringToByteArray reads back.
 */
public class HexHelper {
    /**
     * Two upper-case hex digits per byte of the text's UTF-8 encoding: "AB" becomes "4142".
     */
    public static String toHexString(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
