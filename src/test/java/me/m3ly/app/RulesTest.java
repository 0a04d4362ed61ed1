/*
 * Plain JUnit checks, run without Robolectric, of handle normalization, link parsing, identity
 * record encoding, diagnostics text, and how the clients treat a response body that is not JSON.
 * Each test builds its input inline and compares exact results or exception messages. The last
 * test starts a local HTTP server and points the m3ly.backend property at it for its duration.
 */
package me.m3ly.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.Test;

/** The handle, link, identity-record, diagnostics and response rules that the jobs rest on. */
public class RulesTest {
    /**
     * UUID has the hyphenated 8-4-4-4-12 shape; PROOF is 43 letters (26 lower case and 17 upper
     * case), a valid length for an invite proof.
     */
    private static final String UUID = "123e4567-e89b-42d3-a456-426614174000";
    private static final String PROOF = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQ";

    @Test
    public void handlesAreNormalizedAndReservedOnesRefused() {
        // Surrounding spaces and the m3ly: prefix are removed regardless of case, and the rest is
        // lowercased; formatLine normalizes and then adds the prefix, and dots are kept.
        assertEquals("alice_01", M3lyAddress.normalizeHandle("  M3LY:Alice_01 "));
        assertEquals("m3ly:bob.k", M3lyAddress.formatLine("Bob.K"));
        // Refused in order: null, too short at 2 characters, a leading underscore, a '!', 33
        // characters, the reserved admin even with a prefix and upper case, and the reserved
        // support. tryNormalizeHandle gives null where normalizeHandle throws.
        for (String bad : new String[]{null, "ab", "_alice", "alice!", "a".repeat(33), "m3ly:ADMIN", "Support"}) {
            assertNull(bad, M3lyAddress.tryNormalizeHandle(bad));
        }
        assertEquals("Reserved M3LY Line handle",
                assertThrows(IllegalArgumentException.class, () -> M3lyAddress.normalizeHandle("root")).getMessage());
    }

    @Test
    public void eachLinkKindParsesAndTheRestAreUnsupported() {
        // The host is matched without regard to case, and the handle after '@' is lowercased.
        M3lyLink.Parsed contact = M3lyLink.parse("https://LINKS.example/@Alice_01");
        assertEquals(M3lyLink.Kind.CONTACT, contact.kind());
        assertEquals("alice_01", contact.value());

        // Both /r/ and /message/ give an INVITE, whose value is the UUID and whose proof comes
        // from the "#proof=" fragment.
        for (String prefix : new String[]{"/r/", "/message/"}) {
            M3lyLink.Parsed invite = M3lyLink.parse("https://links.example" + prefix + UUID + "#proof=" + PROOF);
            assertEquals(M3lyLink.Kind.INVITE, invite.kind());
            assertEquals(UUID, invite.value());
            assertEquals(PROOF, invite.proof());
        }

        // A capsule value is kept exactly as written, dots and tilde included.
        M3lyLink.Parsed capsule = M3lyLink.parse("https://links.example/c/cap.sule~1");
        assertEquals(M3lyLink.Kind.CAPSULE, capsule.kind());
        assertEquals("cap.sule~1", capsule.value());

        // Each is refused for one reason: plain http, a subdomain, an explicit port even when it
        // is 443, a query, a reserved handle, a fragment on a contact, an invite with no proof, a
        // short proof, a non-UUID ref, a percent escape, or an extra path segment.
        for (String bad : new String[]{
                null, "http://links.example/@alice", "https://sub.links.example/@alice",
                "https://links.example:443/@alice", "https://links.example/@alice?x=1",
                "https://links.example/@admin", "https://links.example/@alice#x",
                "https://links.example/r/" + UUID, "https://links.example/r/" + UUID + "#proof=short",
                "https://links.example/r/not-a-uuid#proof=" + PROOF, "https://links.example/c/a%20b",
                "https://links.example/c/a/b"}) {
            M3lyLink.Parsed parsed = M3lyLink.parse(bad);
            assertEquals(bad, M3lyLink.Kind.UNSUPPORTED, parsed.kind());
            // An unsupported link has an empty value, not null.
            assertEquals("", parsed.value());
        }
    }

    @Test
    public void identityRecordsRoundTripAndBrokenOnesAreRefused() {
        // A 24-hour temporary identity created at 1,000 ms expires at 1,000 + 86,400,000 =
        // 86,401,000 ms, which survives the encode and decode round trip.
        M3lyIdentity identity = M3lyIdentity.createTemporary(
                "alice", M3lyIdentity.TemporaryDuration.TWENTY_FOUR_HOURS, 1_000, new SecureRandom());
        byte[] record = M3lyIdentityCodec.encode(identity);
        M3lyIdentity decoded = M3lyIdentityCodec.decode(record);
        assertEquals(identity.principalRef(), decoded.principalRef());
        assertEquals(86_401_000L, decoded.expiresAtEpochMs());

        // Byte 3 set to 2 and byte 4 set to 3 are refused, and so is byte 4 set to 1 while the
        // rest of this temporary record, expiry included, is left as it was.
        byte[] version = record.clone();
        version[3] = 2;
        byte[] lifecycle = record.clone();
        lifecycle[4] = 3;
        byte[] persistentWithExpiry = record.clone();
        persistentWithExpiry[4] = 1;
        // Decoding also refuses an empty record and one that is a byte short or a byte long.
        for (byte[] bad : new byte[][]{new byte[0], version, lifecycle, persistentWithExpiry,
                Arrays.copyOf(record, record.length - 1), Arrays.copyOf(record, record.length + 1)}) {
            assertThrows(IllegalArgumentException.class, () -> M3lyIdentityCodec.decode(bad));
        }
    }

    @Test
    public void diagnosticsTextListsIdentityBuildAndCapabilities() {
        M3lyIdentity identity = M3lyIdentity.createPersistent("alice", 1_000, new SecureRandom());
        // The text lists key=value lines in a fixed order; a true debug flag turns build_channel
        // into debug, and a blank version or a null identity throws.
        String text = DiagnosticsSnapshot.forBeta1(identity, "0.1.0-beta1", false).toText();
        assertTrue(text, text.startsWith("identity_line=m3ly:alice\nidentity_lifecycle=persistent\n"
                + "app_version=0.1.0-beta1\nbuild_channel=beta\ncapability.identity_local=available\n"
                + "capability.app_link_verification=not_qualified\n"));
        assertTrue(text.endsWith("capability.radio_accessory=not_qualified\n"));
        assertTrue(DiagnosticsSnapshot.forBeta1(identity, "1", true).toText().contains("build_channel=debug\n"));
        assertThrows(IllegalArgumentException.class, () -> DiagnosticsSnapshot.forBeta1(identity, " ", false));
        assertThrows(IllegalArgumentException.class, () -> DiagnosticsSnapshot.forBeta1(null, "1", false));
    }

    /**
     * Outside Robolectric's sandbox the clients load afresh and read m3ly.backend here, so they
     * can be pointed at a server that answers HTML, as a gateway in front of the backend might.
     */
    @Test
    public void clientsRefuseABodyThatIsNotJson() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.createContext("/", exchange -> {
            byte[] page = "<html>bad gateway</html>".getBytes(StandardCharsets.UTF_8);
            // Paths under the API prefix get status 200 with an HTML body, so the clients must
            // reject it by its content and not by status; every other path gets 502.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/functions/v1/app-api/v1/") ? 200 : 502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        gateway.start();
        // The previous value is saved and put back in finally, so later tests in the same JVM see
        // the backend they had before.
        String backend = System.getProperty("m3ly.backend");
        System.setProperty("m3ly.backend", "http://127.0.0.1:" + gateway.getAddress().getPort());
        try {
            DeviceCredentialVault.Credentials device = new DeviceCredentialVault.Credentials("d_device", "secret");
            // The messaging client reports invalid_response, while the pairing client throws its
            // own message for the same body.
            assertEquals("invalid_response",
                    assertThrows(IOException.class, () -> new M3lyMessagingClient(device).me()).getMessage());
            assertEquals("Invalid M3LY pairing JSON response",
                    assertThrows(IOException.class, () -> new DevicePairingClient().me(device)).getMessage());
        } finally {
            if (backend == null) System.clearProperty("m3ly.backend"); else System.setProperty("m3ly.backend", backend);
            gateway.stop(0);
        }
    }
}
