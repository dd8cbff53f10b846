/*
 * Hashes the bytes with MD5, which every Java platform provides, and turns the 16-byte digest into
 * hex through MaegoService.toHex.
 */
package com.google.blockly.android.webview.demo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The digest that the robot checks an upload with: the code's MD5 as 32 uppercase hex digits.
 */
class CodeHash {
    static String compute(byte[] code) {
        try {
            return MaegoService.toHex(MessageDigest.getInstance("MD5").digest(code));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
