/*
 * Tests MlsProtocolRepository's own checks with a core given as a lambda that ignores each request
 * and returns one fixed reply. The first test shows that inputs are checked before protocol state
 * is needed. The second shows which core error replies pass through as their own codes and which
 * become protocol_failure.
 */
package me.m3ly.app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import me.m3ly.app.IdentityVault;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The repository's own checks, with a core that always gives one reply. */
@RunWith(RobolectricTestRunner.class)
public class MlsProtocolRepositoryTest {
    private static final String REF = "c".repeat(43);

    @Test
    public void actionsNeedStateAndValidInput() {
        // The repository is never initialized, so registration fails on state; yet each
        // encryptText call below reports invalid_input, so input is checked before state.
        MlsProtocolRepository repository = repository("{\"ok\":true,\"result\":{}}");
        assertCode("protocol_state_unavailable", repository::registration);
        // Refused in turn: a message ref with a space, a 42-character conversation ref, a null
        // body, and 4,097 emoji, which is 8,194 UTF-16 chars or 16,388 UTF-8 bytes.
        assertCode("invalid_input", () -> repository.encryptText(REF, "hi", "bad ref"));
        assertCode("invalid_input", () -> repository.encryptText(REF.substring(1), "hi", "m1"));
        assertCode("invalid_input", () -> repository.encryptText(REF, null, "m1"));
        assertCode("invalid_input", () -> repository.encryptText(REF, "\uD83D\uDE00".repeat(4097), "m1"));
    }

    @Test
    public void coreErrorsPassOnlyInTheirShape() {
        // A lowercase snake_case error from the core passes through; "Bad Code", text that is not
        // JSON, and an ok reply with an empty result all become protocol_failure.
        assertCode("no_key_package", () -> repository("{\"ok\":false,\"error\":\"no_key_package\"}").initialize("p_x", "d_x"));
        assertCode("protocol_failure", () -> repository("{\"ok\":false,\"error\":\"Bad Code\"}").initialize("p_x", "d_x"));
        assertCode("protocol_failure", () -> repository("not json").initialize("p_x", "d_x"));
        assertCode("protocol_failure", () -> repository("{\"ok\":true,\"result\":{}}").initialize("p_x", "d_x"));
    }

    private static MlsProtocolRepository repository(String reply) {
        return new MlsProtocolRepository(new IdentityVault(RuntimeEnvironment.getApplication()),
                request -> reply.getBytes(StandardCharsets.UTF_8));
    }

    private static void assertCode(String code, ThrowingRunnable action) {
        assertEquals(code, assertThrows(IOException.class, action).getMessage());
    }
}
