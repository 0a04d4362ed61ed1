/*
 * An immutable local identity: a "p_" principal reference built from 32 random bytes, a normalized
 * handle, a lifecycle, and creation and expiry times. Both new and restored identities pass
 * through the private constructor, which checks every field. Persistent identities carry -1 as
 * their expiry, and temporary ones a time strictly after creation. isExpired lets
 * IdentityRepository drop a temporary identity once the clock reaches its expiry.
 */
package me.m3ly.app;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Pattern;

/** Local identity: a random principal reference, a handle and a persistent or temporary lifecycle. */
public final class M3lyIdentity {
    public enum Lifecycle { PERSISTENT, TEMPORARY }

    /**
     * Fixed lifetimes for temporary identities: 3,600,000 ms for one hour and 86,400,000 ms for
     * twenty-four hours.
     */
    public enum TemporaryDuration {
        ONE_HOUR(3_600_000L),
        TWENTY_FOUR_HOURS(86_400_000L);

        private final long millis;

        TemporaryDuration(long millis) {
            this.millis = millis;
        }

        long millis() {
            return millis;
        }
    }

    private static final int PRINCIPAL_RANDOM_BYTES = 32;
    /**
     * 32 random bytes encode to 43 unpadded URL-safe Base64 characters, which is exactly what the
     * pattern allows after "p_".
     */
    private static final Pattern PRINCIPAL_REF_PATTERN =
            Pattern.compile("^p_[A-Za-z0-9_-]{43}$");

    private final String principalRef;
    private final String handle;
    private final Lifecycle lifecycle;
    private final long createdAtEpochMs;
    private final long expiresAtEpochMs;

    private M3lyIdentity(
            String principalRef,
            String handle,
            Lifecycle lifecycle,
            long createdAtEpochMs,
            long expiresAtEpochMs) {
        if (principalRef == null || !PRINCIPAL_REF_PATTERN.matcher(principalRef).matches()) {
            throw new IllegalArgumentException("Invalid M3LY principal reference");
        }
        if (createdAtEpochMs < 0) {
            throw new IllegalArgumentException("Invalid M3LY identity creation time");
        }

        // The normalized form is what gets stored, so "  M3LY:Alice " becomes "alice". An invalid
        // or reserved handle throws IllegalArgumentException.
        String normalizedHandle = M3lyAddress.normalizeHandle(handle);
        if (lifecycle == null) {
            throw new IllegalArgumentException("M3LY identity lifecycle is required");
        }
        // -1 is the only expiry a persistent identity may have.
        if (lifecycle == Lifecycle.PERSISTENT && expiresAtEpochMs != -1L) {
            throw new IllegalArgumentException("Persistent M3LY identity cannot have a session expiry");
        }
        // Equal creation and expiry times are rejected as well as earlier expiries.
        if (lifecycle == Lifecycle.TEMPORARY && expiresAtEpochMs <= createdAtEpochMs) {
            throw new IllegalArgumentException("Temporary M3LY identity requires a future expiry");
        }

        this.principalRef = principalRef;
        this.handle = normalizedHandle;
        this.lifecycle = lifecycle;
        this.createdAtEpochMs = createdAtEpochMs;
        this.expiresAtEpochMs = expiresAtEpochMs;
    }

    public static M3lyIdentity createPersistent(
            String handle,
            long createdAtEpochMs,
            SecureRandom random) {
        return new M3lyIdentity(
                newPrincipalRef(random),
                handle,
                Lifecycle.PERSISTENT,
                createdAtEpochMs,
                -1L);
    }

    public static M3lyIdentity createTemporary(
            String handle,
            TemporaryDuration duration,
            long createdAtEpochMs,
            SecureRandom random) {
        if (duration == null) {
            throw new IllegalArgumentException("Temporary duration is required");
        }
        final long expiresAtEpochMs;
        try {
            // addExact turns an overflowing sum into an IllegalArgumentException instead of a
            // wrapped negative expiry. For example, creation at 1,000 with ONE_HOUR gives
            // 3,601,000.
            expiresAtEpochMs = Math.addExact(createdAtEpochMs, duration.millis());
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("Temporary identity expiry overflow", exception);
        }
        return new M3lyIdentity(
                newPrincipalRef(random),
                handle,
                Lifecycle.TEMPORARY,
                createdAtEpochMs,
                expiresAtEpochMs);
    }

    /** Package-private path used when decoding a stored identity. */
    static M3lyIdentity restore(
            String principalRef,
            String handle,
            Lifecycle lifecycle,
            long createdAtEpochMs,
            long expiresAtEpochMs) {
        // A decoded record goes through the same checks as a new one, so bad stored fields throw
        // IllegalArgumentException.
        return new M3lyIdentity(
                principalRef,
                handle,
                lifecycle,
                createdAtEpochMs,
                expiresAtEpochMs);
    }

    private static String newPrincipalRef(SecureRandom random) {
        if (random == null) {
            throw new IllegalArgumentException("SecureRandom is required");
        }
        byte[] bytes = new byte[PRINCIPAL_RANDOM_BYTES];
        random.nextBytes(bytes);
        try {
            return "p_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        } finally {
            // The raw random bytes are zeroed after encoding, leaving only the string form.
            Arrays.fill(bytes, (byte) 0);
        }
    }

    public String principalRef() { return principalRef; }
    public String handle() { return handle; }
    /**
     * Normalizes the stored handle again and adds the "m3ly:" prefix.
     */
    public String line() { return M3lyAddress.formatLine(handle); }
    public Lifecycle lifecycle() { return lifecycle; }
    public long createdAtEpochMs() { return createdAtEpochMs; }
    public long expiresAtEpochMs() { return expiresAtEpochMs; }

    public boolean isExpired(long nowEpochMs) {
        // A persistent identity never expires. A temporary one counts as expired from its expiry
        // instant onward, inclusive.
        return lifecycle == Lifecycle.TEMPORARY && nowEpochMs >= expiresAtEpochMs;
    }
}
