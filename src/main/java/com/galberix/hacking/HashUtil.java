/*
 * Hashes a byte array with the named MessageDigest algorithm and returns uppercase hex, two
 * characters per byte. A failure prints the stack trace and returns an empty string.
 */
package com.galberix.hacking;

import java.security.MessageDigest;

public class HashUtil {

    public static String getSHA(byte[] cert, String algo) {
        String hexString = "";
        try {
            MessageDigest dig = MessageDigest.getInstance(algo);
            dig.update(cert);
            hexString = bytesToHex(dig.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hexString;
    }

    private static String bytesToHex(byte[] bytes) {
        final char[] hexArray = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // The mask maps signed bytes to 0..255. For example, byte -1 becomes 255, which gives
            // "FF"; without the mask, v >>> 4 would index past the table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
