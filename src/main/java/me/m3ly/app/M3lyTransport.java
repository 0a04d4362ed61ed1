/*
 * Contract for a channel that reports its kind and availability and sends envelopes.
 */
package me.m3ly.app;

import java.io.IOException;

/** Sends only already-encrypted envelopes. */
public interface M3lyTransport {
    Kind kind();
    boolean available();
    void send(EncryptedEnvelope envelope) throws IOException;

    enum Kind { INTERNET, BLUETOOTH_NEARBY }
}
