/*
 * Builds a fixed, ordered set of diagnostics entries from an identity, an app version and a build
 * flag, and renders them as key=value lines. forBeta1 checks its inputs and fills a LinkedHashMap
 * in a set order. The private constructor freezes that map, so entries() and toText() both follow
 * insertion order.
 */
package me.m3ly.app;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Ordered key/value runtime metadata for diagnostics. */
public final class DiagnosticsSnapshot {
    private final Map<String, String> entries;

    private DiagnosticsSnapshot(Map<String, String> entries) {
        // The map is copied before it is wrapped, so later changes to the caller's map cannot show
        // through the snapshot.
        this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
    }

    /**
     * Rejects a null identity and a version that is null, blank or longer than 64 characters.
     */
    public static DiagnosticsSnapshot forBeta1(
            M3lyIdentity identity,
            String versionName,
            boolean debugBuild) {
        if (identity == null) {
            throw new IllegalArgumentException("M3LY identity is required for diagnostics");
        }
        if (versionName == null || versionName.isBlank() || versionName.length() > 64) {
            throw new IllegalArgumentException("Invalid app version for diagnostics");
        }
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put("identity_line", identity.line());
        // Any lifecycle other than PERSISTENT is written as "temporary".
        values.put(
                "identity_lifecycle",
                identity.lifecycle() == M3lyIdentity.Lifecycle.PERSISTENT
                        ? "persistent"
                        : "temporary");
        values.put("app_version", versionName);
        // debugBuild selects "debug"; every other build reports "beta".
        values.put("build_channel", debugBuild ? "debug" : "beta");
        // Only local identity is reported as available; every other capability is not qualified.
        putCapability(values, "identity_local", CapabilityState.AVAILABLE);
        putCapability(values, "app_link_verification", CapabilityState.NOT_QUALIFIED);
        putCapability(values, "e2ee", CapabilityState.NOT_QUALIFIED);
        putCapability(values, "native_messaging", CapabilityState.NOT_QUALIFIED);
        putCapability(values, "offline_outbox", CapabilityState.NOT_QUALIFIED);
        putCapability(values, "voice", CapabilityState.NOT_QUALIFIED);
        putCapability(values, "nearby", CapabilityState.NOT_QUALIFIED);
        putCapability(values, "sealed_relay", CapabilityState.NOT_QUALIFIED);
        putCapability(values, "external_gateway", CapabilityState.NOT_QUALIFIED);
        putCapability(values, "radio_accessory", CapabilityState.NOT_QUALIFIED);
        return new DiagnosticsSnapshot(values);
    }

    private static void putCapability(
            Map<String, String> values,
            String name,
            CapabilityState state) {
        // The key gets a "capability." prefix, for example "capability.voice". The value is the
        // state's wireName.
        values.put("capability." + name, state.wireName());
    }

    public Map<String, String> entries() { return entries; }

    /**
     * Writes each entry as key=value plus a newline, in insertion order, for example
     * "build_channel=debug\n". Keys and values are written as they are, without escaping.
     */
    public String toText() {
        StringBuilder builder = new StringBuilder(512);
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            builder.append(entry.getKey())
                    .append('=')
                    .append(entry.getValue())
                    .append('\n');
        }
        return builder.toString();
    }
}
