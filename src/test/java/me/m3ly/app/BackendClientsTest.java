/*
 * Robolectric tests that run DevicePairingClient and M3lyMessagingClient against TestBackend,
 * which is started before each test. They cover pairing with browser approval and the message path
 * between two devices: contact lookup, key-package use, conversation, send, inbox, report and
 * acknowledge. They also cover browser-URL checks, backend error codes surfacing as messages,
 * single-use invites tied to a proof hash, and blocking. registered() pairs a fresh device and
 * uploads a fixed registration, so a test can start from ready clients.
 */
package me.m3ly.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackendClientsTest {
    /**
     * A lowercase UUID. The URL test also passes it in upper case to show that the match ignores
     * case.
     */
    private static final String REF = "123e4567-e89b-42d3-a456-426614174000";
    /**
     * 43 characters, the length of base64url for 32 bytes.
     */
    private static final String PROOF = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQ";

    @Before
    public void startBackend() throws IOException {
        TestBackend.start();
    }

    @Test
    public void deviceIsPairedAfterTheBrowserApproves() throws Exception {
        DeviceCredentialVault.Credentials device = TestBackend.newDevice();
        DevicePairingClient client = new DevicePairingClient();
        DevicePairingClient.Start start = client.start(device);
        assertTrue(start.browserUrl.startsWith("https://pairing.example/pair.html#pairing_ref=" + start.pairingRef));

        IOException early = assertThrows(IOException.class, () -> client.claim(device, start.pairingRef));
        // Claiming before the browser approves fails with HTTP 409.
        assertEquals("M3LY pairing request failed: 409", early.getMessage());

        assertEquals(200, TestBackend.approve(start.browserUrl, "Pairing_Alice"));
        DevicePairingClient.Bound bound = client.claim(device, start.pairingRef);
        // The mixed-case handle given at approval comes back lowercased.
        assertEquals("pairing_alice", bound.handle);
        assertEquals(device.deviceRef, bound.deviceRef);
        assertEquals("persistent", bound.lifecycle);
        assertNull(bound.expiresAt);
        assertEquals(bound.principalRef, client.me(device).principalRef);
    }

    @Test
    public void envelopeTravelsBetweenTwoRegisteredDevices() throws Exception {
        M3lyMessagingClient alice = registered("msg_alice");
        M3lyMessagingClient bob = registered("msg_bob");

        // Public contact lookup ignores case in the handle.
        assertEquals("m3ly:msg_bob", alice.resolvePublicContact("MSG_Bob"));
        // A directory search by prefix finds both handles made above.
        assertEquals(2, alice.searchDirectory("msg_").length());
        alice.saveContact("m3ly:msg_bob");
        assertEquals("m3ly:msg_bob", alice.contacts().getJSONObject(0).getString("identity_line"));
        JSONObject contact = M3lyMessagingClient.contactForCore(alice.consumeKeyPackage("m3ly:msg_bob"));
        JSONObject registration = contact.getJSONArray("registrations").getJSONObject(0);
        assertEquals(bob.me().getString("device_ref"), registration.getString("device_ref"));
        // The registration carries key package [250, 7] from registered(), so index 1 is 7.
        assertEquals(7, registration.getJSONArray("key_package").getInt(1));
        // Each registration's key package is consumed once; asking again fails.
        assertEquals("key_package_unavailable",
                assertThrows(IOException.class, () -> alice.consumeKeyPackage("m3ly:msg_bob")).getMessage());

        JSONArray targets = new JSONArray().put(registration.getString("device_ref"));
        // The conversation ref is 43 characters.
        alice.createConversation("m3ly:msg_bob", "c".repeat(43), targets);
        alice.send(envelope("c".repeat(43), targets, 200));

        JSONObject item = bob.inbox().getJSONObject(0);
        assertEquals("m3ly:msg_alice", item.getString("sender_line"));
        JSONObject forCore = M3lyMessagingClient.envelopeForCore(item);
        assertEquals("application", forCore.getString("kind"));
        // The first ciphertext byte, 200, arrives unchanged.
        assertEquals(200, forCore.getJSONArray("ciphertext").getInt(0));
        assertTrue(bob.report(item.getString("envelope_ref"), "spam", null).has("report_ref"));
        bob.acknowledge(item.getString("envelope_ref"));
        // An acknowledged envelope is no longer listed.
        assertEquals(0, bob.inbox().length());
    }

    @Test
    public void browserUrlRefusesAnythingButItsOwnPairingPath() throws IOException {
        String path = "/pair.html#pairing_ref=" + REF + "&pairing_proof=" + PROOF;
        // The ref in upper case is still accepted, and the path gets the fixed pairing host in
        // front.
        assertEquals("https://pairing.example" + path, DevicePairingClient.browserUrl(path, REF.toUpperCase()));
        // Rejected: an empty path, another host, a trailing character, and a proof that is too
        // short. The next check uses a different ref.
        for (String bad : new String[]{"", "https://evil.example" + path, path + "x",
                "/pair.html#pairing_ref=" + REF + "&pairing_proof=short"}) {
            assertThrows(bad, IOException.class, () -> DevicePairingClient.browserUrl(bad, REF));
        }
        assertThrows(IOException.class, () -> DevicePairingClient.browserUrl(path, REF.replace('1', '2')));
    }

    @Test
    public void backendErrorCodesSurfaceAsTheMessage() throws Exception {
        M3lyMessagingClient unpaired = new M3lyMessagingClient(TestBackend.newDevice());
        // The messaging client reports the backend's error code, while the pairing client reports
        // the HTTP status.
        assertEquals("unauthorized", assertThrows(IOException.class, unpaired::me).getMessage());
        assertEquals("M3LY pairing request failed: 401", assertThrows(IOException.class,
                () -> new DevicePairingClient().me(TestBackend.newDevice())).getMessage());
    }

    @Test
    public void inviteResolvesOnceAndOnlyWithItsProof() throws Exception {
        M3lyMessagingClient owner = registered("inv_owner");
        M3lyMessagingClient guest = registered("inv_guest");
        String hash = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(PROOF.getBytes(StandardCharsets.UTF_8)));
        String invite = owner.createReach(hash).getString("invite_ref");

        // A wrong proof is refused and does not use up the invite. The right proof works once, and
        // then the invite is gone.
        assertEquals("invalid_invite_proof", assertThrows(IOException.class,
                () -> guest.resolveInvite(invite, PROOF.replace('a', 'b'))).getMessage());
        assertEquals("m3ly:inv_owner", guest.resolveInvite(invite, PROOF));
        assertEquals("invite_not_found",
                assertThrows(IOException.class, () -> guest.resolveInvite(invite, PROOF)).getMessage());
    }

    @Test
    public void blockStopsDelivery() throws Exception {
        M3lyMessagingClient sender = registered("blk_sender");
        M3lyMessagingClient blocker = registered("blk_blocker");
        JSONArray targets = new JSONArray().put(blocker.me().getString("device_ref"));
        sender.createConversation("m3ly:blk_blocker", "b".repeat(43), targets);
        blocker.block("m3ly:blk_sender");
        // Once the recipient blocks the sender, sending fails with "blocked" and nothing reaches
        // the inbox.
        assertEquals("blocked", assertThrows(IOException.class, () -> sender.send(envelope("b".repeat(43), targets, 1))).getMessage());
        assertEquals(0, blocker.inbox().length());
    }

    /** A paired device whose MLS registration is on the backend. */
    private static M3lyMessagingClient registered(String handle) throws Exception {
        DeviceCredentialVault.Credentials device = TestBackend.newDevice();
        DevicePairingClient.Bound bound = TestBackend.pair(device, handle);
        M3lyMessagingClient client = new M3lyMessagingClient(device);
        // A fixed registration whose key package is [250, 7], as checked in the envelope test.
        client.register(new JSONObject()
                .put("principal_ref", bound.principalRef)
                .put("device_ref", device.deviceRef)
                .put("protocol_version", "mls10")
                .put("ciphersuite", 1)
                .put("signature_key", new JSONArray().put(1).put(2))
                .put("key_package", new JSONArray().put(250).put(7)));
        return client;
    }

    /**
     * Application envelope whose ciphertext is [firstByte, 9], so the receiver can check the first
     * byte.
     */
    private static JSONObject envelope(String conversationRef, JSONArray targets, int firstByte) throws Exception {
        return new JSONObject()
                .put("protocol_version", "mls10")
                .put("conversation_ref", conversationRef)
                .put("target_device_refs", targets)
                .put("client_message_ref", "m1")
                .put("kind", "application")
                .put("ciphertext", new JSONArray().put(firstByte).put(9));
    }
}
