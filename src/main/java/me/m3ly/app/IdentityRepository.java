/*
 * Keeps one current identity in an IdentityStore, encoding and decoding it with M3lyIdentityCodec.
 * The create methods build a new identity with the injected SecureRandom and write it to the
 * store. current reads the identity back and deletes a temporary one whose expiry has passed, so
 * callers get null both when nothing is stored and after expiry.
 */
package me.m3ly.app;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/** Small application-facing owner for one current app-private identity. */
public final class IdentityRepository {
    private final IdentityStore store;
    private final SecureRandom random;

    public IdentityRepository(IdentityStore store, SecureRandom random) {
        if (store == null) {
            throw new IllegalArgumentException("IdentityStore is required");
        }
        if (random == null) {
            throw new IllegalArgumentException("SecureRandom is required");
        }
        this.store = store;
        this.random = random;
    }

    /** Returns the active identity, removing expired session identities lazily. */
    public M3lyIdentity current(long nowEpochMs) throws GeneralSecurityException, IOException {
        byte[] encoded = store.read();
        if (encoded == null) return null;
        M3lyIdentity identity = M3lyIdentityCodec.decode(encoded);
        // Expiry is checked against the caller's clock. For example, an identity expiring at 1,000
        // is deleted and null is returned once nowEpochMs is 1,000 or more.
        if (identity.isExpired(nowEpochMs)) {
            store.delete();
            return null;
        }
        return identity;
    }

    public M3lyIdentity createPersistent(String handle, long nowEpochMs)
            throws GeneralSecurityException, IOException {
        M3lyIdentity identity = M3lyIdentity.createPersistent(handle, nowEpochMs, random);
        // The store holds a single record, so this write takes the place of any earlier identity
        // without a separate delete.
        store.write(M3lyIdentityCodec.encode(identity));
        return identity;
    }

    public M3lyIdentity createTemporary(
            String handle,
            M3lyIdentity.TemporaryDuration duration,
            long nowEpochMs) throws GeneralSecurityException, IOException {
        M3lyIdentity identity = M3lyIdentity.createTemporary(
                handle,
                duration,
                nowEpochMs,
                random);
        store.write(M3lyIdentityCodec.encode(identity));
        return identity;
    }

    public void deleteCurrent() throws GeneralSecurityException, IOException {
        store.delete();
    }
}
