/*
 * Hashes a string with MD5 over its default-charset bytes and returns lowercase hex, or null if
 * MD5 is unavailable.
 */
package com.evdanex.skinny;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {
    String fixedValue = "YOUR_SECRET_KEY";

    public String hashMd5(String arg) {
        String hash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(arg.getBytes());
            StringBuffer sbuf = new StringBuffer();
            for (int i = 0; i < digest.length; ++i) {
                // OR-ing in 0x100 keeps a leading zero: byte 0x0A becomes "10a", and characters 1
                // to 3 give "0a".
                sbuf.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1, 3));
            }
            hash = sbuf.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return hash;
    }
}
