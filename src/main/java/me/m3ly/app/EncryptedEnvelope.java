/*
 * Holds one ciphertext of 1 to 262,144 bytes and rejects null, empty or larger arrays. The bytes
 * are copied on the way in and out, so callers cannot change the stored array.
 */
package me.m3ly.app;

import java.util.Arrays;

/** Opaque ciphertext of bounded size, held as a defensive copy. */
public final class EncryptedEnvelope {
    public static final int MAX_CIPHERTEXT_BYTES = 262_144;

    private final byte[] ciphertext;

    public EncryptedEnvelope(byte[] ciphertext) {
        if (ciphertext == null || ciphertext.length == 0 ||
                ciphertext.length > MAX_CIPHERTEXT_BYTES) {
            throw new IllegalArgumentException("invalid_ciphertext_size");
        }
        this.ciphertext = Arrays.copyOf(ciphertext, ciphertext.length);
    }

    public byte[] ciphertext() {
        return Arrays.copyOf(ciphertext, ciphertext.length);
    }
}
