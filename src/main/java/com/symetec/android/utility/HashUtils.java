/*
 * Hashes a string with MD5 into 32 lowercase hex characters, or returns null if MD5 is
 * unavailable.
 */
package com.symetec.android.utility;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    public HashUtils() {
    }

    public String md5(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] messageDigest = digest.digest(input.getBytes());
            StringBuilder hexString = new StringBuilder();
            for(byte b: messageDigest)
                hexString.append(Integer.toHexString(0x0100 + (b & 0x00FF)).substring(1, 3));
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
