/*
 * Tests M3lyTransportBridge choosing between InternetTransport and NearbyTransport by network
 * state and TransportConsent. It also checks the EncryptedEnvelope size limits and NFC bootstrap
 * through IsoDepBootstrapTransport. Robolectric shadows stand for connectivity, Bluetooth and the
 * IsoDep tag, and each failure is checked by the IOException message that assertCode compares.
 */
package me.m3ly.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.net.ConnectivityManager;
import android.nfc.tech.IsoDep;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import me.m3ly.stubs.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowIsoDep;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bridgeSendsOverInternetElseNearbyWithConsent() throws Exception {
        TestBackend.start();
        DeviceCredentialVault.Credentials alice = TestBackend.newDevice();
        DeviceCredentialVault.Credentials bob = TestBackend.newDevice();
        TestBackend.pair(alice, "net_alice");
        TestBackend.pair(bob, "net_bob");
        M3lyMessagingClient aliceClient = new M3lyMessagingClient(alice);
        JSONArray targets = new JSONArray().put(bob.deviceRef);
        // The conversation targeting Bob's device is created first, so the envelope below names a
        // conversation the backend already knows.
        aliceClient.createConversation("m3ly:net_bob", "n".repeat(43), targets);
        // The ciphertext bytes 17 and 250 (0x11 0xFA) reach Bob as base64 "Efo=", as the inbox
        // check below shows.
        byte[] bytes = new JSONObject()
                .put("protocol_version", "mls10")
                .put("conversation_ref", "n".repeat(43))
                .put("target_device_refs", targets)
                .put("client_message_ref", "m1")
                .put("kind", "application")
                .put("ciphertext", new JSONArray().put(17).put(250))
                .toString().getBytes(StandardCharsets.UTF_8);
        EncryptedEnvelope envelope = new EncryptedEnvelope(bytes);
        M3lyTransportBridge bridge = new M3lyTransportBridge(
                new InternetTransport(app, aliceClient), new NearbyTransport(app), new TransportPolicy());

        AppHost.online(app);
        // Online, even with consent disabled, the bridge uses the internet transport.
        assertEquals(M3lyTransport.Kind.INTERNET, bridge.send(envelope, TransportConsent.disabled()));
        JSONObject delivered = new M3lyMessagingClient(bob).inbox().getJSONObject(0);
        assertEquals("Efo=", delivered.getString("ciphertext_b64"));

        // With the internet off and a bonded Bluetooth peer ready, a send with consent disabled
        // still fails with transport_unavailable, so nearby is never used without consent.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice peer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Set.of(peer));
        assertCode("transport_unavailable", () -> bridge.send(envelope, TransportConsent.disabled()));

        // The nearby send runs on another thread while this thread reads the peer's socket. The
        // frame is a 4-byte big-endian length, read with readInt, followed by the envelope bytes
        // unchanged.
        Future<M3lyTransport.Kind> sent = Executors.newSingleThreadExecutor()
                .submit(() -> bridge.send(envelope, TransportConsent.nearbyOnly()));
        DataInputStream received = new DataInputStream(
                shadowOf(peer.createRfcommSocketToServiceRecord(NearbyTransport.SERVICE)).getOutputStreamSink());
        byte[] read = new byte[received.readInt()];
        received.readFully(read);
        assertArrayEquals(bytes, read);
        // The bridge reports Bluetooth nearby as the transport used, waiting up to 10 s for the
        // send to finish.
        assertEquals(M3lyTransport.Kind.BLUETOOTH_NEARBY, sent.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void envelopeSizeIsBounded() {
        // Exactly 262,144 bytes is accepted and equals MAX_CIPHERTEXT_BYTES; null, empty and
        // 262,145 bytes are refused.
        assertEquals(EncryptedEnvelope.MAX_CIPHERTEXT_BYTES, new EncryptedEnvelope(new byte[262_144]).ciphertext().length);
        for (byte[] bad : new byte[][]{null, new byte[0], new byte[262_145]}) {
            assertThrows(IllegalArgumentException.class, () -> new EncryptedEnvelope(bad));
        }
    }

    @Test
    public void nfcBootstrapNeedsConsentATagAndBoundedPayloads() throws Exception {
        // The internet client is null because only the NFC path is used here.
        M3lyTransportBridge bridge = new M3lyTransportBridge(
                new InternetTransport(app, null), new NearbyTransport(app), new TransportPolicy());
        IsoDep tag = ShadowIsoDep.newInstance();
        NfcBootstrapTransport transport = new IsoDepBootstrapTransport(tag);
        byte[] payload = "invite".getBytes(StandardCharsets.UTF_8);

        // Consent without NFC fails first, even with a null transport; with consent given, the
        // unconnected tag gives nfc_unavailable.
        assertCode("nfc_consent_required", () -> bridge.bootstrapWithNfc(null, payload, TransportConsent.nearbyOnly()));
        assertCode("nfc_unavailable", () -> bridge.bootstrapWithNfc(transport, payload, TransportConsent.nearbyAndNfc()));

        // Once the tag is connected, the tag's reply {4, 2} is returned unchanged; an 8,193-byte
        // payload is refused before sending, and an 8,193-byte reply is refused as invalid.
        tag.connect();
        shadowOf(tag).setTransceiveResponse(new byte[]{4, 2});
        assertArrayEquals(new byte[]{4, 2}, bridge.bootstrapWithNfc(transport, payload, TransportConsent.nearbyAndNfc()));
        assertThrows(IllegalArgumentException.class,
                () -> bridge.bootstrapWithNfc(transport, new byte[8193], TransportConsent.nearbyAndNfc()));
        shadowOf(tag).setTransceiveResponse(new byte[8193]);
        assertCode("invalid_bootstrap_response",
                () -> bridge.bootstrapWithNfc(transport, payload, TransportConsent.nearbyAndNfc()));
    }

    private static void assertCode(String code, ThrowingRunnable action) {
        assertEquals(code, assertThrows(IOException.class, action).getMessage());
    }
}
