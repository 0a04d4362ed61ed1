/*
 * Drives a native core through JSON requests while holding the current protocol state in memory
 * and persisting each new state it returns. A session starts with initialize, which creates state,
 * or restore, which loads stored bytes and checks their identity. Each call builds a request,
 * attaches the Base64 state, sends it through the core, and maps errors to short codes. Mutating
 * actions also write the returned state before the result is handed back. Public methods are
 * synchronized, so requests and state swaps run one at a time per instance; lock drops the
 * in-memory state.
 */
package me.m3ly.app.messaging;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class MlsProtocolRepository {
    private static final int MAX_BRIDGE_BYTES = 9 * 1024 * 1024;
    /**
     * A reference is 1 to 128 characters from letters, digits, underscore and hyphen, the URL-safe
     * Base64 alphabet.
     */
    private static final Pattern REFERENCE =
            Pattern.compile("^[A-Za-z0-9_-]{1,128}$");
    /**
     * A lowercase letter, then up to 63 lowercase letters, digits or underscores.
     */
    private static final Pattern ERROR_CODE =
            Pattern.compile("^[a-z][a-z0-9_]{0,63}$");

    private final ProtocolStateStore store;
    private final NativeCore core;
    /**
     * Unpadded URL-safe Base64 of the current state; null means nothing is loaded.
     */
    private String stateBase64;
    private Session session;

    public MlsProtocolRepository(ProtocolStateStore store, NativeCore core) {
        if (store == null || core == null) throw new IllegalArgumentException("missing_dependency");
        this.store = store;
        this.core = core;
    }

    /**
     * Identity that the loaded state is bound to; only this package can construct it.
     */
    public static final class Session {
        public final String principalRef;
        public final String deviceRef;
        Session(String principalRef, String deviceRef) {
            this.principalRef = principalRef;
            this.deviceRef = deviceRef;
        }
    }

    public synchronized Session initialize(String principalRef, String deviceRef)
            throws IOException {
        requireReference(principalRef);
        requireReference(deviceRef);
        // Initialize sends no state and counts as a mutation, so execute stores the new state
        // before the identity check below.
        JSONObject result = execute(json(
                "action", "initialize",
                "principal_ref", principalRef,
                "device_ref", deviceRef
        ), true);
        JSONObject registration = result.optJSONObject("registration");
        // A missing key yields an empty string, which never equals a reference that passed
        // requireReference.
        if (registration == null || !principalRef.equals(registration.optString("principal_ref"))
                || !deviceRef.equals(registration.optString("device_ref"))) {
            lock();
            throw new IOException("state_binding_mismatch");
        }
        session = new Session(principalRef, deviceRef);
        return session;
    }

    public synchronized Session restore() throws IOException {
        return restore(null, null);
    }

    public synchronized Session restore(String expectedPrincipalRef, String expectedDeviceRef)
            throws IOException {
        byte[] state;
        try {
            // Read and crypto failures both become protocol_state_unavailable.
            state = store.read();
        } catch (GeneralSecurityException | IOException exception) {
            throw new IOException("protocol_state_unavailable");
        }
        if (state == null || state.length == 0 || state.length > MAX_BRIDGE_BYTES) {
            throw new IOException("protocol_state_unavailable");
        }
        try {
            // The raw bytes are zeroed even if encoding fails; only the Base64 copy is kept.
            stateBase64 = Base64.getUrlEncoder().withoutPadding().encodeToString(state);
        } finally {
            Arrays.fill(state, (byte) 0);
        }
        JSONObject registration = execute(json("action", "registration"), false);
        String principalRef = registration.optString("principal_ref", "");
        String deviceRef = registration.optString("device_ref", "");
        requireReference(principalRef);
        requireReference(deviceRef);
        // A null expectation skips that check. For example, restore("p1", null) accepts any device
        // but locks and throws if the state names another principal.
        if ((expectedPrincipalRef != null && !expectedPrincipalRef.equals(principalRef))
                || (expectedDeviceRef != null && !expectedDeviceRef.equals(deviceRef))) {
            lock();
            throw new IOException("state_binding_mismatch");
        }
        session = new Session(principalRef, deviceRef);
        return session;
    }

    public synchronized JSONObject registration() throws IOException {
        return execute(json("action", "registration"), false);
    }

    public synchronized JSONObject refreshRegistration() throws IOException {
        return execute(json("action", "refresh_registration"), true);
    }

    public synchronized JSONObject createConversation(JSONObject contact) throws IOException {
        return execute(json("action", "create_conversation", "contact", requireObject(contact)), true);
    }

    public synchronized JSONObject joinConversation(JSONObject welcome) throws IOException {
        return execute(json("action", "join_conversation", "welcome", requireObject(welcome)), true);
    }

    public synchronized JSONObject encryptText(
            String conversationRef,
            String body,
            String clientMessageRef
    ) throws IOException {
        requireReference(clientMessageRef);
        // The conversation reference must be exactly 43 characters and the body at most 16,384
        // UTF-8 bytes. For example, 6,000 three-byte characters make 18,000 bytes and are
        // rejected.
        if (conversationRef == null || conversationRef.length() != 43
                || body == null
                || body.getBytes(StandardCharsets.UTF_8).length > 16_384) {
            throw new IOException("invalid_input");
        }
        return execute(json(
                "action", "encrypt_text",
                "conversation_ref", conversationRef,
                "body", body,
                "client_message_ref", clientMessageRef
        ), true);
    }

    public synchronized JSONObject processEnvelope(JSONObject envelope) throws IOException {
        return execute(json("action", "process_envelope", "envelope", requireObject(envelope)), true);
    }

    public synchronized JSONObject removeDevice(
            String conversationRef,
            String targetDeviceRef,
            String clientMessageRef
    ) throws IOException {
        // Only the device and message references are pattern-checked; the conversation reference
        // goes to the core as given.
        requireReference(targetDeviceRef);
        requireReference(clientMessageRef);
        return execute(json(
                "action", "remove_device",
                "conversation_ref", conversationRef,
                "target_device_ref", targetDeviceRef,
                "client_message_ref", clientMessageRef
        ), true);
    }

    public synchronized String safetyNumber(String conversationRef) throws IOException {
        JSONObject result = execute(json(
                "action", "safety_number",
                "conversation_ref", conversationRef
        ), false);
        // A result without the field yields an empty string instead of an exception.
        return result.optString("safety_number", "");
    }

    /**
     * The store is untouched, so restore can load the same state again.
     */
    public synchronized void lock() {
        stateBase64 = null;
        session = null;
    }

    private JSONObject execute(JSONObject request, boolean mutation) throws IOException {
        // Every action except initialize runs against the currently loaded protocol state.
        boolean initialize = "initialize".equals(request.optString("action"));
        if (!initialize) {
            if (stateBase64 == null) throw new IOException("protocol_state_unavailable");
            try {
                request.put("state_b64", stateBase64);
            } catch (JSONException exception) {
                throw new IOException("protocol_failure");
            }
        }
        // The cap applies to the whole request, including the attached state.
        byte[] encoded = request.toString().getBytes(StandardCharsets.UTF_8);
        if (encoded.length > MAX_BRIDGE_BYTES) throw new IOException("invalid_input");
        byte[] rawResponse;
        try {
            rawResponse = core.execute(encoded);
        } catch (Exception exception) {
            throw new IOException("protocol_failure");
        } finally {
            Arrays.fill(encoded, (byte) 0);
        }
        if (rawResponse == null || rawResponse.length == 0 || rawResponse.length > MAX_BRIDGE_BYTES) {
            throw new IOException("protocol_failure");
        }
        JSONObject response;
        try {
            response = new JSONObject(new String(rawResponse, StandardCharsets.UTF_8));
        } catch (JSONException exception) {
            throw new IOException("protocol_failure");
        } finally {
            Arrays.fill(rawResponse, (byte) 0);
        }
        if (!response.optBoolean("ok", false)) {
            String code = response.optString("error", "protocol_failure");
            // For example, "stale_state" is passed through, while "Bad Input" becomes
            // protocol_failure; a missing error defaults to protocol_failure.
            throw new IOException(ERROR_CODE.matcher(code).matches() ? code : "protocol_failure");
        }
        // The state is persisted before the result is checked, so a response with a new state but
        // no result object is still saved and then reported as protocol_failure.
        if (mutation) persistNextState(response);
        JSONObject result = response.optJSONObject("result");
        if (result == null) throw new IOException("protocol_failure");
        return result;
    }

    private void persistNextState(JSONObject response) throws IOException {
        // A mutating response must carry a new state; if it is missing, the call fails and the old
        // state stays loaded.
        String nextState = response.optString("state_b64", "");
        if (nextState.isEmpty()) throw new IOException("protocol_failure");
        byte[] state;
        try {
            state = Base64.getUrlDecoder().decode(nextState);
        } catch (IllegalArgumentException exception) {
            throw new IOException("protocol_failure");
        }
        // Decoded bytes are held to the same cap as other bridge payloads and wiped before
        // failing.
        if (state.length == 0 || state.length > MAX_BRIDGE_BYTES) {
            Arrays.fill(state, (byte) 0);
            throw new IOException("protocol_failure");
        }
        try {
            store.write(state);
        } catch (GeneralSecurityException | IOException exception) {
            throw new IOException("protocol_state_unavailable");
        } finally {
            Arrays.fill(state, (byte) 0);
        }
        // Memory is updated only after the store accepts the bytes, so a failed write keeps the
        // previous state loaded.
        stateBase64 = nextState;
    }

    private static JSONObject requireObject(JSONObject value) throws IOException {
        if (value == null) throw new IOException("invalid_input");
        return value;
    }

    private static JSONObject json(Object... values) throws IOException {
        // Arguments alternate key and value. An odd count, or a key that is not a String, becomes
        // protocol_failure instead of a runtime exception.
        if ((values.length % 2) != 0) throw new IOException("protocol_failure");
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) {
                object.put((String) values[index], values[index + 1]);
            }
        } catch (JSONException | ClassCastException exception) {
            throw new IOException("protocol_failure");
        }
        return object;
    }

    private static void requireReference(String value) throws IOException {
        if (value == null || !REFERENCE.matcher(value).matches()) {
            throw new IOException("invalid_input");
        }
    }
}
