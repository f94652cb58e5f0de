package com.zenralix.parallel;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The symmetric cipher of attestation payloads: AES in counter mode from a zero counter, so the
 * same call both encrypts and decrypts.
 */
public final class ByteCipher {
    private byte[] key;

    /**
     * The key is the UTF-8 bytes of the text (16, 24 or 32 of them).
     */
    public static byte[] parseKey(String text) {
        return text.getBytes(Charset.forName("UTF-8"));
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public byte[] process(byte[] data) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(this.key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
