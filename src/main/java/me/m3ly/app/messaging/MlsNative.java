/*
 * Passes byte requests to a native library, rejecting empty or oversized payloads in both
 * directions and turning native failures into a fixed IOException code.
 */
package me.m3ly.app.messaging;

import java.io.IOException;

public final class MlsNative implements NativeCore {
    /**
     * 9 MiB, that is 9,437,184 bytes.
     */
    private static final int MAX_BRIDGE_BYTES = 9 * 1024 * 1024;

    static {
        // Runs once when the class is initialized, so a missing library surfaces on first use of
        // the class rather than inside execute.
        System.loadLibrary("m3ly_mls_core");
    }

    @Override
    public byte[] execute(byte[] request) throws IOException {
        if (request == null || request.length == 0 || request.length > MAX_BRIDGE_BYTES) {
            throw new IOException("invalid_input");
        }
        byte[] response;
        try {
            response = nativeExecute(request);
        } catch (RuntimeException | LinkageError exception) {
            throw new IOException("protocol_failure");
        }
        if (response == null || response.length == 0 || response.length > MAX_BRIDGE_BYTES) {
            throw new IOException("protocol_failure");
        }
        return response;
    }

    private static native byte[] nativeExecute(byte[] request);
}
