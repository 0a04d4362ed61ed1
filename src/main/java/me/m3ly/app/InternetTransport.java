/*
 * Internet-backed M3lyTransport. available() asks ConnectivityManager for the capabilities of the
 * active network and is true only when that network reports internet capability. send() turns the
 * envelope's bytes back into a JSON object and hands it to M3lyMessagingClient.send. MainActivity
 * puts this transport, together with NearbyTransport, behind an M3lyTransportBridge.
 */
package me.m3ly.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends through the messaging backend while Android reports a network with internet. */
public final class InternetTransport implements M3lyTransport {
    private final ConnectivityManager connectivity;
    private final M3lyMessagingClient client;

    public InternetTransport(Context context, M3lyMessagingClient client) {
        this.connectivity = context.getSystemService(ConnectivityManager.class);
        this.client = client;
    }

    @Override
    public Kind kind() { return Kind.INTERNET; }

    @Override
    public boolean available() {
        NetworkCapabilities capabilities =
                connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        // Null capabilities, as with no active network, count as unavailable.
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** The envelope's bytes are the native envelope from the MLS core, as UTF-8 JSON. */
    @Override
    public void send(EncryptedEnvelope envelope) throws IOException {
        try {
            client.send(new JSONObject(new String(envelope.ciphertext(), StandardCharsets.UTF_8)));
        } catch (JSONException error) {
            // Bytes that are not valid JSON surface as an IOException with the message
            // "invalid_envelope", the same checked type the network path throws.
            throw new IOException("invalid_envelope", error);
        }
    }
}
