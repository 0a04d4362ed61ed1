/*
 * Shared setup for the Robolectric tests. start installs the keystore provider and then the
 * backend, newDevice makes random device credentials, and pair runs DevicePairingClient's start,
 * then approve, then claim. approve does the pairing page's part by reading the ref and proof from
 * the browser URL and posting them back with the chosen handle.
 */
package me.m3ly.app;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import me.m3ly.stubs.AndroidKeyStoreStandIn;
import me.m3ly.stubs.BackendStandIn;

/** Starts the stand-ins, makes devices and plays the browser's part of a pairing. */
final class TestBackend {
    private static final SecureRandom RANDOM = new SecureRandom();

    private TestBackend() {}

    static void start() throws IOException {
        AndroidKeyStoreStandIn.install();
        BackendStandIn.start();
    }

    static DeviceCredentialVault.Credentials newDevice() {
        // The device ref is "d_" plus a 43-character token, and the secret is another token of the
        // same length.
        return new DeviceCredentialVault.Credentials("d_" + token(), token());
    }

    /**
     * claim is called only after approve, since pairing is claimed once it has been approved.
     */
    static DevicePairingClient.Bound pair(DeviceCredentialVault.Credentials device, String handle) throws IOException {
        DevicePairingClient client = new DevicePairingClient();
        DevicePairingClient.Start start = client.start(device);
        approve(start.browserUrl, handle);
        return client.claim(device, start.pairingRef);
    }

    /** What the pairing page does when the user approves: posts the ref and proof from its URL. */
    static int approve(String browserUrl, String handle) throws IOException {
        // The fragment after '#' must hold pairing_ref first and pairing_proof second, joined by
        // '&'; each value is taken by cutting its key's length off the front.
        String fragment = browserUrl.substring(browserUrl.indexOf('#') + 1);
        String ref = fragment.split("&")[0].substring("pairing_ref=".length());
        String proof = fragment.split("&")[1].substring("pairing_proof=".length());
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("m3ly.backend")
                + "/functions/v1/app-api/v1/device-pairings/" + ref + "/approve").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The values are placed into the JSON as given, so the proof and handle must contain
            // no characters that need escaping; lifecycle is always persistent.
            out.write(("{\"pairing_proof\":\"" + proof + "\",\"handle\":\"" + handle + "\",\"lifecycle\":\"persistent\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Only the status code is returned; MainActivityTest expects 200 for an accepted approval.
        return connection.getResponseCode();
    }

    /**
     * 32 random bytes in unpadded URL-safe base64 make exactly 43 characters.
     */
    private static String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
