package me.m3ly.app;

import java.io.IOException;

/** Exchanges one small bootstrap payload with a peer held against this device. */
public interface NfcBootstrapTransport {
    boolean available();

    byte[] exchange(byte[] payload) throws IOException;
}
