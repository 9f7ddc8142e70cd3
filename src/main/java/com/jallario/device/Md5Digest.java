/*
 * Presents the platform's MD5 as a MessageDigest subclass named "MD5": each engine method forwards
 * to a private delegate from MessageDigest.getInstance, so all hashing state lives in that
 * delegate.
 */
package com.jallario.device;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 MessageDigest, 交给JDK的MD5实现
 */
public class Md5Digest extends MessageDigest {

    private final MessageDigest md5;

    public Md5Digest() {
        super("MD5");
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked, so creating a Md5Digest needs no checked-exception handling.
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void engineUpdate(byte input) {
        md5.update(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        md5.update(input, offset, len);
    }

    @Override
    protected byte[] engineDigest() {
        return md5.digest();
    }

    @Override
    protected void engineReset() {
        md5.reset();
    }
}
