/*
 * Contract for holding one encoded identity record. IdentityRepository treats a null result from
 * read as no record stored.
 */
package me.m3ly.app;

import java.io.IOException;
import java.security.GeneralSecurityException;

/** Storage for one encoded identity record. */
public interface IdentityStore {
    byte[] read() throws GeneralSecurityException, IOException;

    void write(byte[] identityBytes) throws GeneralSecurityException, IOException;

    void delete() throws GeneralSecurityException, IOException;
}
