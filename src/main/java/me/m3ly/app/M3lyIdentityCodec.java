/*
 * Converts an identity record to and from a fixed-order binary layout: a version int, a one-byte
 * lifecycle code, two epoch-millisecond longs, then the principal and the handle as
 * length-prefixed UTF-8. encode and decode walk the same field order, so a change to one needs the
 * same change to the other and a new FORMAT_VERSION, since decode rejects any other version. Both
 * text fields go through the shared bounded writer and reader, which reject empty or oversized
 * values.
 */
package me.m3ly.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Versioned, size-bounded binary encoding of M3LY identity records. */
public final class M3lyIdentityCodec {
    /**
     * Written first so that decode can reject a record in any other layout before reading further.
     */
    private static final int FORMAT_VERSION = 1;
    private static final int LIFECYCLE_PERSISTENT = 1;
    private static final int LIFECYCLE_TEMPORARY = 2;
    /**
     * With the text limits below, an encoded record is at most 4+1+8+8+2+64+2+32 = 121 bytes.
     * decode also uses this bound to reject oversized input before parsing.
     */
    private static final int MAX_RECORD_BYTES = 4096;
    private static final int MAX_PRINCIPAL_BYTES = 64;
    private static final int MAX_HANDLE_BYTES = 32;

    private M3lyIdentityCodec() {}

    public static byte[] encode(M3lyIdentity identity) {
        if (identity == null) throw new IllegalArgumentException("M3LY identity is required");
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(128);
            try (DataOutputStream out = new DataOutputStream(buffer)) {
                out.writeInt(FORMAT_VERSION);
                // Any lifecycle other than PERSISTENT is written as the temporary code.
                out.writeByte(identity.lifecycle() == M3lyIdentity.Lifecycle.PERSISTENT ? LIFECYCLE_PERSISTENT : LIFECYCLE_TEMPORARY);
                out.writeLong(identity.createdAtEpochMs());
                out.writeLong(identity.expiresAtEpochMs());
                writeBoundedUtf8(out, identity.principalRef(), MAX_PRINCIPAL_BYTES);
                writeBoundedUtf8(out, identity.handle(), MAX_HANDLE_BYTES);
            }
            // Closing the stream in the try block above flushes it before the bytes are taken.
            byte[] record = buffer.toByteArray();
            if (record.length > MAX_RECORD_BYTES) throw new IllegalArgumentException("M3LY identity record too large");
            return record;
        } catch (IOException unexpected) {
            throw new IllegalStateException("Unexpected in-memory identity encoding failure", unexpected);
        }
    }

    public static M3lyIdentity decode(byte[] record) {
        // Empty or over-limit input is refused before any stream is opened.
        if (record == null || record.length == 0 || record.length > MAX_RECORD_BYTES) {
            throw new IllegalArgumentException("Invalid M3LY identity record size");
        }
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(record))) {
            if (input.readInt() != FORMAT_VERSION) throw new IllegalArgumentException("Unsupported M3LY identity record version");
            int lifecycleCode = input.readUnsignedByte();
            // Codes other than 1 and 2 map to null, which the next check turns into a rejection.
            M3lyIdentity.Lifecycle lifecycle = lifecycleCode == LIFECYCLE_PERSISTENT
                    ? M3lyIdentity.Lifecycle.PERSISTENT
                    : lifecycleCode == LIFECYCLE_TEMPORARY ? M3lyIdentity.Lifecycle.TEMPORARY
                        : null;
            if (lifecycle == null) throw new IllegalArgumentException("Invalid M3LY identity lifecycle code");
            long createdAt = input.readLong();
            long expiresAt = input.readLong();
            String principal = readBoundedUtf8(input, MAX_PRINCIPAL_BYTES);
            String handle = readBoundedUtf8(input, MAX_HANDLE_BYTES);
            // The record must end exactly after the handle, so any extra byte makes read() return
            // something other than -1.
            if (input.read() != -1) throw new IllegalArgumentException("Trailing data in M3LY identity record");
            return M3lyIdentity.restore(principal, handle, lifecycle, createdAt, expiresAt);
        } catch (IOException malformed) {
            throw new IllegalArgumentException("Malformed M3LY identity record", malformed);
        }
    }

    private static void writeBoundedUtf8(DataOutputStream out, String value, int maxBytes) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The length is checked in bytes, not chars. For example, a 20-character handle made of
        // 2-byte characters encodes to 40 bytes and exceeds the 32-byte handle limit.
        if (bytes.length == 0 || bytes.length > maxBytes) throw new IllegalArgumentException("Invalid M3LY identity text field");
        // The unsigned-short prefix holds any length up to 64, which matches readUnsignedShort in
        // the reader.
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    private static String readBoundedUtf8(DataInputStream input, int maxBytes) throws IOException {
        int length = input.readUnsignedShort();
        if (length == 0 || length > maxBytes) throw new IllegalArgumentException("Invalid M3LY identity text field length");
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        // Decoding replaces invalid UTF-8 sequences with U+FFFD, which re-encodes to different
        // bytes. A mismatch therefore means the input was not valid UTF-8.
        if (!Arrays.equals(bytes, value.getBytes(StandardCharsets.UTF_8))) {
            throw new IllegalArgumentException("Invalid UTF-8 in M3LY identity record");
        }
        return value;
    }
}
