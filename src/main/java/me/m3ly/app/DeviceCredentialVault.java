/*
 * Keeps this device's backend credentials, a reference prefixed "d_" and a secret, as one record
 * in the "device" slot of IdentityVault. credentials() reads that slot. When the slot is empty it
 * makes both values from fresh random bytes, stores them as "ref\nsecret" in UTF-8 and returns
 * them. Every later call splits the stored record back into the same pair, so a device keeps one
 * identity towards the backend across restarts. The method is synchronized, so two first calls on
 * one instance cannot each make and write a different pair.
 */
package me.m3ly.app;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/** This device's backend credentials, sealed in their own IdentityVault slot. */
public final class DeviceCredentialVault {
    private static final int TOKEN_RANDOM_BYTES = 32;

    private final IdentityVault vault;
    private final SecureRandom random = new SecureRandom();

    public DeviceCredentialVault(Context context) {
        // A separate slot means a separate file, so this record never mixes with identity or
        // protocol state.
        vault = new IdentityVault(context, "device", 256);
    }

    /** Returns the stored credentials or, the first time, makes and stores new ones. */
    public synchronized Credentials credentials() throws GeneralSecurityException, IOException {
        byte[] stored = vault.read();
        if (stored == null) {
            // The reference is "d_" plus 43 characters, 45 in all. Base64url characters never
            // include a newline, so the separator written below cannot appear inside either token.
            Credentials created = new Credentials("d_" + randomToken(), randomToken());
            // The new pair is stored before it is returned, so the next call reads it back instead
            // of making another.
            vault.write((created.deviceRef + "\n" + created.deviceSecret).getBytes(StandardCharsets.UTF_8));
            return created;
        }
        // A valid record splits into exactly two parts. A record with no newline gives one part
        // and is rejected below.
        String[] parts = new String(stored, StandardCharsets.UTF_8).split("\n");
        // The raw decrypted bytes are zeroed once they have been turned into a String.
        Arrays.fill(stored, (byte) 0);
        if (parts.length != 2) throw new GeneralSecurityException("Invalid M3LY device credentials");
        return new Credentials(parts[0], parts[1]);
    }

    private String randomToken() {
        // 32 random bytes encode to 43 unpadded base64url characters.
        byte[] bytes = new byte[TOKEN_RANDOM_BYTES];
        random.nextBytes(bytes);
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        } finally {
            // The random bytes are cleared even if encoding throws; only the encoded text leaves
            // this method.
            Arrays.fill(bytes, (byte) 0);
        }
    }

    public static final class Credentials {
        public final String deviceRef;
        public final String deviceSecret;

        Credentials(String deviceRef, String deviceSecret) {
            this.deviceRef = deviceRef;
            this.deviceSecret = deviceSecret;
        }
    }
}
