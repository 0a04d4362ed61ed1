/*
 * Sends an envelope over whichever transport the policy picks from the internet and nearby
 * options, given the caller's consent, and reports the kind used. A separate NFC path exchanges
 * one small encrypted bootstrap payload after checking consent, availability and size, in that
 * order.
 */
package me.m3ly.app;

import java.io.IOException;
import java.util.Arrays;

/** Routes encrypted envelopes through the transport chosen by the policy. */
public final class M3lyTransportBridge {
    private final M3lyTransport internet;
    private final M3lyTransport nearby;
    private final TransportPolicy policy;

    public M3lyTransportBridge(M3lyTransport internet, M3lyTransport nearby, TransportPolicy policy) {
        // Only the policy is required. Either transport may be null and is passed to the policy as
        // is.
        if (policy == null) throw new IllegalArgumentException("transport_policy_required");
        this.internet = internet;
        this.nearby = nearby;
        this.policy = policy;
    }

    /** Returns the kind of transport that was used. */
    public M3lyTransport.Kind send(EncryptedEnvelope envelope, TransportConsent consent) throws IOException {
        if (envelope == null) throw new IllegalArgumentException("encrypted_envelope_required");
        M3lyTransport selected = policy.select(internet, nearby, consent);
        // A null choice from the policy means no permitted transport and is reported as an
        // IOException.
        if (selected == null) throw new IOException("transport_unavailable");
        selected.send(envelope);
        return selected.kind();
    }

    /** Exchanges a small encrypted bootstrap payload over NFC; requires NFC bootstrap consent. */
    public byte[] bootstrapWithNfc(NfcBootstrapTransport transport, byte[] encryptedBootstrap,
            TransportConsent consent) throws IOException {
        // Consent is checked before availability, so missing consent reports nfc_consent_required
        // even when no transport exists.
        if (consent == null || !consent.nfcBootstrapEnabled()) throw new IOException("nfc_consent_required");
        if (transport == null || !transport.available()) throw new IOException("nfc_unavailable");
        if (encryptedBootstrap == null || encryptedBootstrap.length == 0 || encryptedBootstrap.length > 8192) {
            throw new IllegalArgumentException("invalid_bootstrap_size");
        }
        // Both the outgoing payload and the reply are copied, so neither the caller nor the
        // transport can change the other's array afterward. Each is limited to 8192 bytes.
        byte[] response = transport.exchange(Arrays.copyOf(encryptedBootstrap, encryptedBootstrap.length));
        if (response == null || response.length == 0 || response.length > 8192) throw new IOException("invalid_bootstrap_response");
        return Arrays.copyOf(response, response.length);
    }
}
