/*
 * Encrypts one byte record with an AES-256-GCM key kept in the Android Keystore and saves it in a
 * single file through AtomicFile. write creates the key on first use and lets the cipher pick a
 * fresh IV. It stores the version, IV length, IV, ciphertext length and ciphertext. read bounds
 * each field of that layout before decrypting with the slot's AAD, so altered bytes or a file from
 * another slot fail authentication. delete removes both the file and the key.
 */
package me.m3ly.app;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import me.m3ly.app.messaging.ProtocolStateStore;

/**
 * Single app-private encrypted slot backed by an Android Keystore AES key: the identity slot, or
 * a named slot such as the device credentials or the MLS protocol state.
 *
 * <p>The file lives in the no-backup files directory and its AES-GCM ciphertext is bound
 * to a fixed AAD domain tag per slot.</p>
 */
public final class IdentityVault implements IdentityStore, ProtocolStateStore {
    /**
     * Written first in every file; read rejects any other value.
     */
    private static final int FORMAT_VERSION = 1;
    /**
     * write requires the cipher to produce this IV size, and read requires the same size in the
     * file.
     */
    private static final int EXPECTED_IV_BYTES = 12;
    // Full 128-bit GCM authentication tag.
    private static final int GCM_TAG_BITS = 128;
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";

    private final AtomicFile atomicFile;
    /**
     * Record size cap, checked on write and on the decrypted output; the identity slot uses 4,096.
     */
    private final int maxPlaintextBytes;
    private final byte[] vaultAad;
    private final String keyAlias;

    public IdentityVault(Context context) {
        // Identity slot: folder m3ly-identity, file identity.v1, key m3ly.identity.v1, with a
        // 4,096-byte record cap.
        this(context, "identity", 4096);
    }

    /** A slot of its own: folder m3ly-SLOT, file SLOT.v1, key m3ly.SLOT.v1, AAD m3ly:SLOT:v1. */
    IdentityVault(Context context, String slot, int maxPlaintextBytes) {
        File directory = new File(context.getNoBackupFilesDir(), "m3ly-" + slot);
        // A directory that cannot be created fails the constructor rather than the first read or
        // write.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Unable to create M3LY identity vault directory");
        }
        atomicFile = new AtomicFile(new File(directory, slot + ".v1"));
        this.maxPlaintextBytes = maxPlaintextBytes;
        vaultAad = ("m3ly:" + slot + ":v1").getBytes(StandardCharsets.UTF_8);
        keyAlias = "m3ly." + slot + ".v1";
    }

    @Override
    public byte[] read() throws GeneralSecurityException, IOException {
        // No stored file means no identity.
        if (!atomicFile.getBaseFile().isFile()) return null;

        byte[] iv;
        byte[] ciphertext;
        try (DataInputStream input = new DataInputStream(
                new BufferedInputStream(atomicFile.openRead()))) {

            if (input.readInt() != FORMAT_VERSION) {
                throw new GeneralSecurityException("Unsupported M3LY identity vault version");
            }

            int ivLength = input.readInt();
            if (ivLength != EXPECTED_IV_BYTES) {
                throw new GeneralSecurityException("Invalid M3LY identity vault IV");
            }
            iv = new byte[ivLength];
            input.readFully(iv);

            int ciphertextLength = input.readInt();
            // The length is bounded before allocating, so a corrupt header cannot request a huge
            // array; 16 bytes, the tag alone, is the smallest valid ciphertext, and 64 bytes of
            // room past the plaintext cap the largest.
            if (ciphertextLength < GCM_TAG_BITS / 8 ||
                    ciphertextLength > maxPlaintextBytes + 64) {
                throw new GeneralSecurityException("Invalid M3LY identity vault ciphertext size");
            }
            ciphertext = new byte[ciphertextLength];
            input.readFully(ciphertext);

            // A file holds exactly one record, so any byte after the ciphertext makes it invalid.
            if (input.read() != -1) {
                throw new GeneralSecurityException("Trailing data in M3LY identity vault");
            }
        }

        try {
            // Only an existing key is loaded. If the key is gone while the file remains, read
            // fails instead of creating a new key that could not decrypt the old file.
            SecretKey key = loadExistingWrappingKey();
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
            cipher.updateAAD(vaultAad);
            // doFinal checks the GCM tag, so a wrong key, a wrong AAD or changed bytes throw an
            // AEADBadTagException, which is a GeneralSecurityException.
            byte[] plaintext = cipher.doFinal(ciphertext);
            // Plaintext outside 1 to maxPlaintextBytes is zeroed before throwing. A valid
            // plaintext passes to the caller, who then owns the array.
            if (plaintext.length == 0 || plaintext.length > maxPlaintextBytes) {
                Arrays.fill(plaintext, (byte) 0);
                throw new GeneralSecurityException("Invalid M3LY identity plaintext size");
            }
            return plaintext;
        } finally {
            // The IV and ciphertext buffers are zeroed whether decryption succeeds or throws.
            Arrays.fill(iv, (byte) 0);
            Arrays.fill(ciphertext, (byte) 0);
        }
    }

    @Override
    public void write(byte[] identityBytes) throws GeneralSecurityException, IOException {
        if (identityBytes == null || identityBytes.length == 0 ||
                identityBytes.length > maxPlaintextBytes) {
            throw new IllegalArgumentException("Invalid M3LY identity record size");
        }

        SecretKey key = loadOrCreateWrappingKey();
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        // No IV is passed because the key requires randomized encryption, so the cipher generates
        // one, which getIV then returns.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(vaultAad);
        byte[] iv = cipher.getIV();
        if (iv == null || iv.length != EXPECTED_IV_BYTES) {
            throw new GeneralSecurityException("Unexpected identity AES-GCM IV length");
        }
        // GCM appends a 16-byte tag, so a 4,096-byte record gives 4,112 bytes, inside read's limit
        // of 4,160.
        byte[] ciphertext = cipher.doFinal(identityBytes);

        FileOutputStream stream = null;
        try {
            // AtomicFile writes to a separate file and replaces the old one only in finishWrite.
            // If anything throws first, failWrite drops the partial write and the previous record
            // stays readable.
            stream = atomicFile.startWrite();
            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(stream));
            output.writeInt(FORMAT_VERSION);
            output.writeInt(iv.length);
            output.write(iv);
            output.writeInt(ciphertext.length);
            output.write(ciphertext);
            output.flush();
            atomicFile.finishWrite(stream);
            // Clearing stream after the commit keeps the finally block from calling failWrite on a
            // completed write.
            stream = null;
        } finally {
            if (stream != null) atomicFile.failWrite(stream);
            Arrays.fill(iv, (byte) 0);
            Arrays.fill(ciphertext, (byte) 0);
        }
    }

    @Override
    public boolean hasState() {
        // Reports only that the file exists, not that it decrypts.
        return atomicFile.getBaseFile().isFile();
    }

    @Override
    public void destroy() throws GeneralSecurityException, IOException {
        delete();
    }

    @Override
    public void delete() throws GeneralSecurityException, IOException {
        // The file is removed before the key, so if deleting the key throws, the record is already
        // gone.
        atomicFile.delete();

        KeyStore keyStore = loadKeyStore();
        if (keyStore.containsAlias(keyAlias)) {
            keyStore.deleteEntry(keyAlias);
        }
    }


    private SecretKey loadExistingWrappingKey()
            throws GeneralSecurityException, IOException {
        Key key = loadKeyStore().getKey(keyAlias, null);
        if (!(key instanceof SecretKey)) {
            throw new GeneralSecurityException("M3LY identity vault key unavailable");
        }
        return (SecretKey) key;
    }

    /**
     * Returns the stored secret key and throws if the alias holds another key type. Otherwise it
     * generates a 256-bit AES key limited to GCM, no padding and randomized encryption, with no
     * user authentication.
     */
    private SecretKey loadOrCreateWrappingKey()
            throws GeneralSecurityException, IOException {
        Key existing = loadKeyStore().getKey(keyAlias, null);

        if (existing instanceof SecretKey) return (SecretKey) existing;
        if (existing != null) {
            throw new GeneralSecurityException("Unexpected M3LY identity vault key type");
        }

        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                ANDROID_KEYSTORE);
        KeyGenParameterSpec.Builder builder =
                new KeyGenParameterSpec.Builder(
                        keyAlias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(256)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .setUserAuthenticationRequired(false);

        // On API 35 and later the key is only usable while the device is unlocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            builder.setUnlockedDeviceRequired(true);
        }
        generator.init(builder.build());
        return generator.generateKey();
    }

    private KeyStore loadKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // Keystore entries are looked up through a fresh instance loaded on each call;
        // AndroidKeyStore takes no input stream.
        keyStore.load(null);
        return keyStore;
    }
}
