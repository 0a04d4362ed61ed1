/*
 * Immutable pair of user consent flags, one for nearby transport and one for NFC bootstrap, with
 * factories for three of the four combinations.
 */
package me.m3ly.app;

public record TransportConsent(
        boolean nearbyEnabled,
        boolean nfcBootstrapEnabled
) {
    public static TransportConsent disabled() {
        return new TransportConsent(false, false);
    }

    public static TransportConsent nearbyOnly() {
        return new TransportConsent(true, false);
    }

    public static TransportConsent nearbyAndNfc() {
        return new TransportConsent(true, true);
    }
}
