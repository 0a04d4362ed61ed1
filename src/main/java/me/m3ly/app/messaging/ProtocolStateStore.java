/*
 * Persistent holder for the opaque protocol state bytes, read on restore and written after each
 * mutating action.
 */
package me.m3ly.app.messaging;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface ProtocolStateStore {
    boolean hasState();
    byte[] read() throws GeneralSecurityException, IOException;
    void write(byte[] state) throws GeneralSecurityException, IOException;
    void destroy() throws GeneralSecurityException, IOException;
}
