/*
 * Runs two MlsProtocolRepository instances in one JVM, each with its own IdentityVault slot and
 * the native MLS core, and installs the keystore provider before each test. One test has Alice
 * create a conversation from Bob's registration, Bob join from the welcome, and both exchange
 * messages and compare safety numbers. The other test locks a repository and checks that restore
 * accepts only the principal and device the state was bound to, including after reopening the same
 * slot.
 */
package me.m3ly.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import me.m3ly.app.messaging.MlsNative;
import me.m3ly.app.messaging.MlsProtocolRepository;
import me.m3ly.stubs.AndroidKeyStoreStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MlsConversationTest {
    /**
     * Principal refs take the form "p_" followed by 43 characters.
     */
    private static final String ALICE = "p_" + "a".repeat(43);
    private static final String BOB = "p_" + "b".repeat(43);

    @Before
    public void installKeystore() {
        AndroidKeyStoreStandIn.install();
    }

    @Test
    public void twoDevicesShareAConversation() throws Exception {
        MlsProtocolRepository alice = device("alice");
        MlsProtocolRepository bob = device("bob");
        alice.initialize(ALICE, "d_alice");
        bob.initialize(BOB, "d_bob");

        // The contact Alice invites is protocol_version mls10 plus a list holding Bob's
        // registration.
        JSONObject contact = new JSONObject().put("protocol_version", "mls10")
                .put("registrations", new JSONArray().put(bob.registration()));
        JSONObject created = alice.createConversation(contact);
        String ref = created.getString("conversation_ref");
        // The conversation ref is 43 characters, and Bob's join from the welcome yields the same
        // ref.
        assertEquals(43, ref.length());
        assertEquals(ref, bob.joinConversation(created.getJSONObject("welcome")).getString("conversation_ref"));

        JSONObject envelope = alice.encryptText(ref, "hello bob", "m1");
        assertEquals("d_bob", envelope.getJSONArray("target_device_refs").getString(0));
        assertEquals("hello bob", bob.processEnvelope(envelope).getString("body"));
        assertEquals("hello alice", alice.processEnvelope(bob.encryptText(ref, "hello alice", "m2")).getString("body"));
        // Both sides derive the same safety number for the shared conversation.
        assertEquals(alice.safetyNumber(ref), bob.safetyNumber(ref));
    }

    @Test
    public void restoreChecksWhoseStateItIs() throws Exception {
        MlsProtocolRepository alice = device("bound");
        alice.initialize(ALICE, "d_alice");
        // After lock, calls that need state fail with protocol_state_unavailable until a restore
        // whose principal and device match the stored binding succeeds.
        alice.lock();
        assertEquals("protocol_state_unavailable", assertThrows(IOException.class, alice::registration).getMessage());
        assertEquals("d_alice", alice.restore(ALICE, "d_alice").deviceRef);
        // A restore for the wrong principal fails, and the repository is left locked again, as the
        // next line shows.
        assertEquals("state_binding_mismatch",
                assertThrows(IOException.class, () -> alice.restore(BOB, "d_alice")).getMessage());
        assertEquals("protocol_state_unavailable", assertThrows(IOException.class, alice::registration).getMessage());
        // A fresh repository on the same slot restores with no arguments and finds Alice's
        // binding; a well-formed but unknown ref then gives unknown_conversation.
        MlsProtocolRepository reopened = device("bound");
        assertEquals(ALICE, reopened.restore().principalRef);
        assertEquals("unknown_conversation",
                assertThrows(IOException.class, () -> reopened.safetyNumber("x".repeat(43))).getMessage());
    }

    private static MlsProtocolRepository device(String slot) {
        return new MlsProtocolRepository(
                new IdentityVault(RuntimeEnvironment.getApplication(), slot, 9 * 1024 * 1024), new MlsNative());
    }
}
