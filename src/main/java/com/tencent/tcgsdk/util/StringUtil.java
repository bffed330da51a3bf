/*
 * Static string helpers: null-tolerant comparison and emptiness checks, conversion of JSON array
 * elements to strings, and hashing. md5, hmac_sha256 and metricSig all return their digests as
 * lowercase hex through bytesToHex.
 */
package com.tencent.tcgsdk.util;

import com.tencent.tcgsdk.TLog;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

public class StringUtil {
    private static final String TAG = "StringUtil";
    /**
     * Returns the original array as soon as a String element is met, discarding the elements
     * converted so far. Only an array with no String element is rebuilt from toString values. So
     * [1, 2] becomes ["1", "2"], while [1, "a"] comes back unchanged.
     */
    public static JSONArray elementMustString(JSONArray jsonarray) throws JSONException {
        JSONArray newjarray = new JSONArray();
        for (int i=0;i<jsonarray.length(); ++i) {
            Object jo = jsonarray.get(i);
            if (jo instanceof String) {
                return jsonarray;
            }
            newjarray.put(jsonarray.get(i).toString());
        }
        return newjarray;
    }

    // If a null is passed as to a or b, then they are considered equal if both are null.
    public static boolean equals(CharSequence a, CharSequence b) {
        if (a == b) return true;
        if (a != null && b != null) {
            int length = a.length();
            if (length == b.length()) {
                // Two Strings are compared with String.equals; other pairs are compared char by
                // char, so a StringBuilder holding "ab" equals the String "ab".
                if (a instanceof String && b instanceof String) {
                    return a.equals(b);
                } else {
                    for (int i = 0; i < length; i++) {
                        if (a.charAt(i) != b.charAt(i)) return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean notEquals(CharSequence a, CharSequence b) {
        return !equals(a,b);
    }

    public static boolean isEmpty(CharSequence cs) {
     return cs == null || cs.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence cs) {
     return !isEmpty(cs);
    }

    static public String md5(String str) {
        byte[] digest = null;
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            TLog.e(TAG,"generate md5 failure:" + e);
        }
        // Digests the UTF-8 bytes; the 16-byte result becomes 32 hex characters.
        digest = md5.digest(str.getBytes(Charset.forName("UTF-8")));
        return bytesToHex(digest);
    }

    static public String metricSig(byte[] params, String strKey) {
        final int maxlen = 128;
        // Only the first 128 bytes of params are signed; at exactly 128 bytes the copy is
        // identical.
        if (params.length>=maxlen) {
            byte[] newDigest = new byte[maxlen];
            System.arraycopy(params,0, newDigest,0,maxlen);
            params = newDigest;
        }
        String sha256hm = hmac_sha256(params, strKey);
        // The HMAC arrives as a 64-character hex string, and its UTF-8 bytes are hex-encoded
        // again. Each character becomes two, for example 'a' (0x61) becomes "61", giving 128
        // characters.
        return  bytesToHex(sha256hm.getBytes(Charset.forName("UTF-8")));
    }
    static public String  hmac_sha256(byte[] sSrc, String sKey) {
        String hash = "";
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(sKey.getBytes(Charset.forName("UTF-8")), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            byte[] bytes = sha256_HMAC.doFinal(sSrc);
            hash = bytesToHex(bytes);
        } catch (Exception e) {
            TLog.e(TAG,"generate sha256 failure:"+e);
        }
        return hash;
    }
    static public String bytesToHex(byte[] bytes) {
     StringBuilder sbuilder = new StringBuilder();
     for (int i = 0; bytes != null && i < bytes.length; i++) {
         // Masking with 0xFF makes the byte unsigned, so -1 becomes "ff" rather than "ffffffff". A
         // single digit such as 0x0a gives "a" and is padded to "0a". A null array gives the empty
         // string.
         String hex = Integer.toHexString(bytes[i] & 0xFF);
         if (hex.length() == 1) {
             sbuilder.append('0');
         }
         sbuilder.append(hex);
     }
     return sbuilder.toString().toLowerCase();
    }
}
