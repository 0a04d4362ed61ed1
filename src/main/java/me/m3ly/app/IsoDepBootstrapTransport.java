package me.m3ly.app;

import android.nfc.tech.IsoDep;

import java.io.IOException;

/** NFC bootstrap over an ISO-DEP tag: available while connected, one transceive an exchange. */
public final class IsoDepBootstrapTransport implements NfcBootstrapTransport {
    private final IsoDep tag;

    public IsoDepBootstrapTransport(IsoDep tag) {
        this.tag = tag;
    }

    @Override
    public boolean available() { return tag.isConnected(); }

    @Override
    public byte[] exchange(byte[] payload) throws IOException {
        return tag.transceive(payload);
    }
}
