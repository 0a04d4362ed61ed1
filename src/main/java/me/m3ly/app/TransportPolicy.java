/*
 * Chooses a transport: internet whenever it reports available, otherwise nearby if consent allows
 * it and it is available.
 */
package me.m3ly.app;

public final class TransportPolicy {
    public M3lyTransport select(
            M3lyTransport internetTransport,
            M3lyTransport nearbyTransport,
            TransportConsent consent
    ) {
        // Both arguments are checked for presence and kind before availability, so a wrong kind
        // throws even when internet is up.
        if (internetTransport == null || internetTransport.kind() != M3lyTransport.Kind.INTERNET) {
            throw new IllegalArgumentException("internet_transport_required");
        }
        if (nearbyTransport == null || nearbyTransport.kind() != M3lyTransport.Kind.BLUETOOTH_NEARBY) {
            throw new IllegalArgumentException("nearby_transport_required");
        }
        if (internetTransport.available()) {
            return internetTransport;
        }
        if (consent != null && consent.nearbyEnabled()
                && nearbyTransport.available()) {
            return nearbyTransport;
        }
        // Null means no usable transport; the NFC flag plays no part here.
        return null;
    }
}
