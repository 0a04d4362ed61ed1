/*
 * Wraps each backend route in a method that builds a JSON body, sends it through one shared
 * request routine with the device secret as a bearer token, and unpacks a field of the reply. The
 * static converters reshape backend records, which carry keys and ciphertext as Base64 strings,
 * into a form that holds JSON arrays of byte values; register and send do the reverse. Every
 * failure reaches the caller as an IOException whose message is a short code. The code is either
 * local, such as "invalid_envelope", or taken from the server's error field.
 */
package me.m3ly.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON-over-HTTPS client for the messaging backend; payloads are passed as already-encrypted bytes. */
public final class M3lyMessagingClient {
    /**
     * Resolved once at class load from a system property, with a fallback to the default host.
     * Changing the property later has no effect.
     */
    private static final String BASE = System.getProperty("m3ly.backend", "https://backend.example") + "/functions/v1/app-api";
    /**
     * Supplies the device reference placed in several bodies and the secret sent with every
     * request.
     */
    private final DeviceCredentialVault.Credentials credentials;

    public M3lyMessagingClient(DeviceCredentialVault.Credentials credentials) { this.credentials = credentials; }

    public JSONObject me() throws IOException { return request("GET", "/v2/me", null); }

    /**
     * Maps the native registration's byte arrays to Base64 fields. A missing or mistyped field
     * becomes IOException "invalid_registration".
     */
    public JSONObject register(JSONObject nativeRegistration) throws IOException {
        try {
            return request("POST", "/v2/mls/devices", new JSONObject()
                    .put("device_ref", credentials.deviceRef)
                    .put("protocol_version", nativeRegistration.getString("protocol_version"))
                    .put("ciphersuite", nativeRegistration.getInt("ciphersuite"))
                    .put("signature_key_b64", arrayToBase64(nativeRegistration.getJSONArray("signature_key")))
                    .put("key_package_b64", arrayToBase64(nativeRegistration.getJSONArray("key_package"))));
        } catch (JSONException error) { throw new IOException("invalid_registration", error); }
    }

    public JSONObject consumeKeyPackage(String peerLine) throws IOException {
        return request("POST", "/v2/mls/key-packages/consume", object("peer_line", peerLine));
    }

    public String resolvePublicContact(String handle) throws IOException {
        // Returns an empty string rather than null when the reply has no identity line.
        return request("POST", "/v2/contacts/resolve", object("handle", handle)).optString("identity_line", "");
    }

    public String resolveInvite(String inviteRef, String inviteProof) throws IOException {
        return request("POST", "/v2/contact-invites/resolve", object("invite_ref", inviteRef, "invite_proof", inviteProof)).optString("identity_line", "");
    }

    public JSONArray searchDirectory(String query) throws IOException {
        // The query is URL-encoded. The result is null when the reply lacks a results array, since
        // optJSONArray returns null for a missing key.
        return request("GET", "/v2/directory/search?q=" + encode(query) + "&limit=12", null).optJSONArray("results");
    }

    public JSONArray contacts() throws IOException {
        return request("GET", "/v2/contacts", null).optJSONArray("contacts");
    }

    public JSONObject saveContact(String identityLine) throws IOException {
        // JSONObject.NULL keeps the nickname key present as an explicit null, because putting a
        // Java null would drop the key.
        return request("POST", "/v2/contacts", object("identity_line", identityLine, "nickname", JSONObject.NULL, "favorite", false)).optJSONObject("contact");
    }

    public JSONObject createReach(String proofHash) throws IOException {
        // The default lifetime is 604800 seconds, which is seven days.
        return createReach(proofHash, 604800);
    }

    public JSONObject createReach(String proofHash, int expiresInSeconds) throws IOException {
        // Each invite created here is limited to a single use.
        return request("POST", "/v2/contact-invites", object("proof_hash", proofHash, "expires_in_seconds", expiresInSeconds, "max_uses", 1));
    }

    public JSONObject createConversation(String peerLine, String conversationRef, JSONArray targets) throws IOException {
        return request("POST", "/v2/conversations", object("device_ref", credentials.deviceRef, "peer_line", peerLine, "conversation_ref", conversationRef, "peer_device_refs", targets));
    }

    /**
     * Fills in this device's reference and a fixed seven-day expiry. A missing or mistyped native
     * field becomes IOException "invalid_envelope".
     */
    public JSONObject send(JSONObject nativeEnvelope) throws IOException {
        try {
            return request("POST", "/v2/envelopes", new JSONObject()
                    .put("device_ref", credentials.deviceRef)
                    .put("conversation_ref", nativeEnvelope.getString("conversation_ref"))
                    .put("target_device_refs", nativeEnvelope.getJSONArray("target_device_refs"))
                    .put("client_message_ref", nativeEnvelope.getString("client_message_ref"))
                    .put("kind", nativeEnvelope.getString("kind"))
                    .put("protocol_version", nativeEnvelope.getString("protocol_version"))
                    .put("ciphertext_b64", arrayToBase64(nativeEnvelope.getJSONArray("ciphertext")))
                    .put("expires_in_seconds", 604800));
        } catch (JSONException error) { throw new IOException("invalid_envelope", error); }
    }

    public JSONArray inbox() throws IOException {
        // Fetches at most eight envelopes for this device per call. The result is null when the
        // reply has no envelopes array.
        return request("GET", "/v2/inbox?device_ref=" + encode(credentials.deviceRef) + "&limit=8", null)
                .optJSONArray("envelopes");
    }

    public void acknowledge(String envelopeRef) throws IOException {
        // The reference is URL-encoded before it is placed in the path, and the response body is
        // discarded.
        request("POST", "/v2/envelopes/" + encode(envelopeRef) + "/ack", object("device_ref", credentials.deviceRef));
    }

    public JSONObject block(String peerLine) throws IOException {
        return request("POST", "/v2/blocks", object("peer_line", peerLine, "blocked", true));
    }

    public JSONObject report(String envelopeRef, String reason, String excerpt) throws IOException {
        // include_excerpt reflects whether an excerpt was given, and a null excerpt is sent as an
        // explicit JSON null.
        return request("POST", "/v2/reports", object("envelope_ref", envelopeRef, "reason_code", reason,
                "include_excerpt", excerpt != null, "excerpt", excerpt == null ? JSONObject.NULL : excerpt));
    }

    /**
     * Converts a resolved contact reply into the core form, turning each registration's Base64
     * keys into arrays of ints from 0 to 255. Bad Base64 makes the decoder throw
     * IllegalArgumentException. That error and any missing field are both reported as IOException
     * "invalid_contact".
     */
    public static JSONObject contactForCore(JSONObject data) throws IOException {
        try {
            JSONObject contact = data.getJSONObject("contact");
            JSONArray registrations = contact.getJSONArray("registrations");
            JSONArray converted = new JSONArray();
            for (int i = 0; i < registrations.length(); i++) {
                JSONObject item = registrations.getJSONObject(i);
                converted.put(new JSONObject()
                        .put("protocol_version", item.getString("protocol_version"))
                        .put("principal_ref", item.getString("principal_ref"))
                        .put("device_ref", item.getString("device_ref"))
                        .put("ciphersuite", item.getInt("ciphersuite"))
                        .put("signature_key", base64ToArray(item.getString("signature_key_b64")))
                        .put("key_package", base64ToArray(item.getString("key_package_b64"))));
            }
            return new JSONObject().put("protocol_version", contact.getString("protocol_version")).put("registrations", converted);
        } catch (JSONException | IllegalArgumentException error) { throw new IOException("invalid_contact", error); }
    }

    /**
     * Reverse of send: renames envelope_kind to kind and turns the Base64 ciphertext back into an
     * array of byte values. Bad Base64 or a missing field gives IOException "invalid_envelope".
     */
    public static JSONObject envelopeForCore(JSONObject item) throws IOException {
        try {
            return new JSONObject()
                    .put("protocol_version", item.getString("protocol_version"))
                    .put("conversation_ref", item.getString("conversation_ref"))
                    .put("kind", item.getString("envelope_kind"))
                    .put("client_message_ref", item.getString("client_message_ref"))
                    .put("target_device_refs", item.getJSONArray("target_device_refs"))
                    .put("ciphertext", base64ToArray(item.getString("ciphertext_b64")));
        } catch (JSONException | IllegalArgumentException error) { throw new IOException("invalid_envelope", error); }
    }

    private JSONObject request(String method, String path, JSONObject body) throws IOException {
        // Each call opens its own connection and always disconnects it in the finally block, so no
        // connection state carries over between calls.
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        try {
            // A ten-second connect timeout and a fifteen-second read timeout bound each call, and
            // caching is turned off.
            connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000); connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + credentials.deviceSecret);
            if (body != null) {
                connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
                byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
                // Bodies over 400,000 UTF-8 bytes are refused before any byte is written.
                if (encoded.length > 400_000) throw new IOException("request_too_large");
                try (OutputStream output = connection.getOutputStream()) { output.write(encoded); }
            }
            int status = connection.getResponseCode();
            // For error statuses the body is read from the error stream. A null stream reads as
            // "{}".
            String response = read(status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream());
            JSONObject value;
            // Any body that is not a JSON object fails here, before the status is checked. A
            // non-JSON error page is therefore reported as "invalid_response" rather than as a
            // status error.
            try { value = new JSONObject(response); } catch (JSONException error) { throw new IOException("invalid_response", error); }
            // A non-2xx status throws with the server's error code. When the body has no error
            // field, including the empty-stream case, the code is "route_unavailable".
            if (status < 200 || status >= 300) throw new IOException(value.optString("error", "route_unavailable"));
            return value;
        } finally { connection.disconnect(); }
    }

    private static String read(InputStream stream) throws IOException {
        if (stream == null) return "{}";
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int total = 0;
            for (int read; (read = input.read(buffer)) != -1;) {
                // The running total is checked after each chunk, so reading stops once more than
                // 800,000 bytes have arrived.
                total += read; if (total > 800_000) throw new IOException("response_too_large");
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Takes alternating key and value arguments, so the count must be even and every key must be a
     * String. A non-String key becomes IllegalArgumentException.
     */
    private static JSONObject object(Object... values) {
        try {
            JSONObject output = new JSONObject();
            for (int i = 0; i < values.length; i += 2) output.put((String) values[i], values[i + 1]);
            return output;
        } catch (JSONException | ClassCastException error) { throw new IllegalArgumentException(error); }
    }

    private static String arrayToBase64(JSONArray array) throws JSONException {
        byte[] data = new byte[array.length()];
        // The cast keeps the low eight bits, so 255 becomes byte -1 and 300 becomes 44.
        for (int i = 0; i < data.length; i++) data[i] = (byte) array.getInt(i);
        return Base64.getEncoder().encodeToString(data);
    }

    private static JSONArray base64ToArray(String value) {
        byte[] data = Base64.getDecoder().decode(value);
        JSONArray output = new JSONArray();
        // Masking with 0xFF turns signed bytes back into the range 0 to 255, so byte -1 is stored
        // as 255.
        for (byte item : data) output.put(item & 0xFF);
        return output;
    }

    private static String encode(String value) throws IOException {
        // Used for both query values and path segments. URLEncoder form-encodes, so a space
        // becomes '+'.
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }
}
