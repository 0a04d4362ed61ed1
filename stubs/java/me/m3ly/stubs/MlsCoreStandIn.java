/*
 * Stand-in for the native MLS core m3ly_mls_core, which can't be had here; stubs/native hands it
 * every MlsNative request. Plain, but real: a device's key package is its X25519 public key, a
 * welcome seals a random AES-256 conversation key to each target's key package, and texts are
 * AES-GCM under that key. No ratchet, tree or MLS wire format. The whole state is JSON, carried
 * in state_b64 (base64url, no padding) and returned with every reply.
 */
package me.m3ly.stubs;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MlsCoreStandIn {
    private static final String PROTOCOL_VERSION = "mls10";
    /** MLS ciphersuite 1: X25519, AES-128-GCM, SHA-256, Ed25519; the stand-in seals with AES-256-GCM. */
    private static final int CIPHERSUITE = 1;
    private static final SecureRandom RANDOM = new SecureRandom();

    private MlsCoreStandIn() {}

    /** Called from the native library with the request bytes; returns the reply bytes. */
    public static byte[] execute(byte[] requestBytes) {
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(new String(requestBytes, StandardCharsets.UTF_8));
            String action = request.getString("action");
            JSONObject state = "initialize".equals(action) ? null : decodeState(request.getString("state_b64"));
            JSONObject result;
            switch (action) {
                case "initialize":
                    state = new JSONObject()
                            .put("principal_ref", request.getString("principal_ref"))
                            .put("device_ref", request.getString("device_ref"))
                            .put("signature_key", b64(generate("Ed25519").getPublic().getEncoded()))
                            .put("key_packages", new JSONObject())
                            .put("conversations", new JSONObject());
                    addKeyPackage(state);
                    result = new JSONObject().put("registration", registration(state));
                    break;
                case "registration": result = registration(state); break;
                case "refresh_registration": addKeyPackage(state); result = registration(state); break;
                case "create_conversation": result = create(state, request.getJSONObject("contact")); break;
                case "join_conversation": result = join(state, request.getJSONObject("welcome")); break;
                case "encrypt_text": {
                    String ref = request.getString("conversation_ref");
                    result = envelope(state, ref, conversation(state, ref), request.getString("client_message_ref"),
                            "application", request.getString("body"));
                    break;
                }
                case "process_envelope": result = process(state, request.getJSONObject("envelope")); break;
                case "remove_device": {
                    String ref = request.getString("conversation_ref");
                    String target = request.getString("target_device_ref");
                    JSONObject conversation = conversation(state, ref);
                    if (conversation.getJSONObject("members").remove(target) == null) throw new Refusal("unknown_device");
                    // The removal commit is sealed under the same conversation key that create or
                    // join stored, and nothing here replaces that key afterwards. In MLS, a commit
                    // that removes a member moves the group to a new epoch with newly derived
                    // secrets.
                    result = envelope(state, ref, conversation, request.getString("client_message_ref"), "commit", target);
                    break;
                }
                case "safety_number": result = safetyNumber(conversation(state, request.getString("conversation_ref"))); break;
                default: throw new Refusal("unsupported_action");
            }
            reply = new JSONObject().put("ok", true).put("result", result).put("state_b64",
                    Base64.getUrlEncoder().withoutPadding().encodeToString(state.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Refusal refusal) {
            reply = failure(refusal.getMessage());
        } catch (JSONException missing) {
            reply = failure("missing_field");
        } catch (GeneralSecurityException unexpected) {
            reply = failure("core_failure");
        }
        return reply.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject registration(JSONObject state) throws JSONException {
        return new JSONObject()
                .put("principal_ref", state.getString("principal_ref"))
                .put("device_ref", state.getString("device_ref"))
                .put("protocol_version", PROTOCOL_VERSION)
                .put("ciphersuite", CIPHERSUITE)
                .put("signature_key", bytes(unb64(state.getString("signature_key"))))
                .put("key_package", bytes(unb64(state.getString("key_package"))));
    }

    /** A new X25519 key pair becomes the current key package; older ones still open welcomes. */
    private static void addKeyPackage(JSONObject state) throws JSONException, GeneralSecurityException {
        KeyPair pair = generate("X25519");
        String keyPackage = b64(pair.getPublic().getEncoded());
        state.getJSONObject("key_packages").put(keyPackage, b64(pair.getPrivate().getEncoded()));
        state.put("key_package", keyPackage);
    }

    private static JSONObject create(JSONObject state, JSONObject contact)
            throws JSONException, GeneralSecurityException, Refusal {
        JSONArray registrations = contact.getJSONArray("registrations");
        if (registrations.length() == 0) throw new Refusal("no_registrations");
        String ref = token();
        JSONObject members = new JSONObject().put(state.getString("device_ref"), state.getString("signature_key"));
        for (int i = 0; i < registrations.length(); i++) {
            JSONObject registration = registrations.getJSONObject(i);
            members.put(registration.getString("device_ref"), b64(unbytes(registration.getJSONArray("signature_key"))));
        }
        JSONObject conversation = new JSONObject().put("key", b64(random(32))).put("members", members);
        // One ephemeral X25519 key; the group secret is sealed to each target's key package.
        KeyPair ephemeral = generate("X25519");
        JSONObject sealed = new JSONObject();
        for (int i = 0; i < registrations.length(); i++) {
            JSONObject registration = registrations.getJSONObject(i);
            byte[] keyPackage = unbytes(registration.getJSONArray("key_package"));
            byte[] wrap = agree(ephemeral.getPrivate().getEncoded(), keyPackage);
            sealed.put(registration.getString("device_ref"), new JSONObject()
                    .put("key_package", b64(keyPackage))
                    .put("box", b64(seal(wrap, conversation.toString().getBytes(StandardCharsets.UTF_8), ref))));
        }
        state.getJSONObject("conversations").put(ref, conversation);
        JSONObject welcome = new JSONObject().put("ephemeral", b64(ephemeral.getPublic().getEncoded())).put("sealed", sealed);
        JSONObject envelope = envelope(state, ref, conversation, token(), "welcome", null);
        envelope.put("ciphertext", bytes(welcome.toString().getBytes(StandardCharsets.UTF_8)));
        return new JSONObject()
                .put("conversation_ref", ref)
                .put("target_device_refs", envelope.getJSONArray("target_device_refs"))
                .put("welcome", envelope);
    }

    private static JSONObject join(JSONObject state, JSONObject envelope)
            throws JSONException, GeneralSecurityException, Refusal {
        if (!"welcome".equals(envelope.getString("kind"))) throw new Refusal("not_a_welcome");
        String ref = envelope.getString("conversation_ref");
        JSONObject welcome = new JSONObject(new String(unbytes(envelope.getJSONArray("ciphertext")), StandardCharsets.UTF_8));
        JSONObject mine = welcome.getJSONObject("sealed").optJSONObject(state.getString("device_ref"));
        if (mine == null) throw new Refusal("welcome_not_for_device");
        String privateKey = state.getJSONObject("key_packages").optString(mine.getString("key_package"), "");
        if (privateKey.isEmpty()) throw new Refusal("unknown_key_package");
        byte[] wrap = agree(unb64(privateKey), unb64(welcome.getString("ephemeral")));
        JSONObject conversation = new JSONObject(new String(open(wrap, unb64(mine.getString("box")), ref), StandardCharsets.UTF_8));
        state.getJSONObject("conversations").put(ref, conversation);
        return new JSONObject().put("conversation_ref", ref).put("target_device_refs", others(state, conversation));
    }

    private static JSONObject process(JSONObject state, JSONObject envelope)
            throws JSONException, GeneralSecurityException, Refusal {
        String ref = envelope.getString("conversation_ref");
        JSONObject conversation = conversation(state, ref);
        String kind = envelope.getString("kind");
        String messageRef = envelope.getString("client_message_ref");
        String body = new String(open(unb64(conversation.getString("key")), unbytes(envelope.getJSONArray("ciphertext")),
                ref + ":" + kind + ":" + messageRef), StandardCharsets.UTF_8);
        if ("commit".equals(kind)) {
            conversation.getJSONObject("members").remove(body);
            if (body.equals(state.getString("device_ref"))) state.getJSONObject("conversations").remove(ref);
        }
        return new JSONObject().put("conversation_ref", ref).put("client_message_ref", messageRef).put("kind", kind).put("body", body);
    }

    /** A native envelope to every other member; a non-null text is sealed as its ciphertext. */
    private static JSONObject envelope(JSONObject state, String ref, JSONObject conversation, String messageRef,
            String kind, String text) throws JSONException, GeneralSecurityException {
        JSONObject envelope = new JSONObject()
                .put("protocol_version", PROTOCOL_VERSION)
                .put("conversation_ref", ref)
                .put("target_device_refs", others(state, conversation))
                .put("client_message_ref", messageRef)
                .put("kind", kind);
        if (text != null) {
            envelope.put("ciphertext", bytes(seal(unb64(conversation.getString("key")),
                    text.getBytes(StandardCharsets.UTF_8), ref + ":" + kind + ":" + messageRef)));
        }
        return envelope;
    }

    /** The same digits on every member: SHA-256 over the members' sorted signature keys. */
    private static JSONObject safetyNumber(JSONObject conversation) throws JSONException, GeneralSecurityException {
        JSONObject members = conversation.getJSONObject("members");
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = members.keys(); it.hasNext(); ) keys.add(members.getString(it.next()));
        Collections.sort(keys);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.join(",", keys).getBytes(StandardCharsets.UTF_8));
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            if (i > 0) digits.append(' ');
            digits.append(String.format("%05d", ((digest[2 * i] & 0xff) << 8 | (digest[2 * i + 1] & 0xff)) % 100000));
        }
        return new JSONObject().put("safety_number", digits.toString());
    }

    private static JSONObject conversation(JSONObject state, String ref) throws JSONException, Refusal {
        JSONObject conversation = state.getJSONObject("conversations").optJSONObject(ref);
        if (conversation == null) throw new Refusal("unknown_conversation");
        return conversation;
    }

    private static JSONArray others(JSONObject state, JSONObject conversation) throws JSONException {
        JSONArray targets = new JSONArray();
        String self = state.getString("device_ref");
        for (Iterator<String> it = conversation.getJSONObject("members").keys(); it.hasNext(); ) {
            String device = it.next();
            if (!device.equals(self)) targets.put(device);
        }
        return targets;
    }

    private static JSONObject decodeState(String encoded) throws Refusal {
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException error) {
            throw new Refusal("invalid_state");
        }
    }

    private static KeyPair generate(String algorithm) throws GeneralSecurityException {
        return KeyPairGenerator.getInstance(algorithm).generateKeyPair();
    }

    /** SHA-256 of the X25519 secret between a PKCS#8 private key and an X.509 public key. */
    private static byte[] agree(byte[] privateKey, byte[] publicKey) throws GeneralSecurityException, Refusal {
        KeyFactory factory = KeyFactory.getInstance("X25519");
        KeyAgreement agreement = KeyAgreement.getInstance("X25519");
        try {
            agreement.init(factory.generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
            agreement.doPhase(factory.generatePublic(new X509EncodedKeySpec(publicKey)), true);
        } catch (GeneralSecurityException badKey) {
            throw new Refusal("invalid_key_package");
        }
        return MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
    }

    /** AES-256-GCM with a random 12-byte IV in front; the label is the AAD. */
    private static byte[] seal(byte[] key, byte[] plaintext, String label) throws GeneralSecurityException {
        byte[] iv = random(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(label.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(plaintext);
        byte[] out = new byte[12 + sealed.length];
        System.arraycopy(iv, 0, out, 0, 12);
        System.arraycopy(sealed, 0, out, 12, sealed.length);
        return out;
    }

    private static byte[] open(byte[] key, byte[] box, String label) throws Refusal {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, box, 0, 12));
            cipher.updateAAD(label.getBytes(StandardCharsets.UTF_8));
            return cipher.doFinal(box, 12, box.length - 12);
        } catch (GeneralSecurityException | RuntimeException bad) {
            throw new Refusal("bad_ciphertext");
        }
    }

    private static JSONObject failure(String code) {
        try {
            return new JSONObject().put("ok", false).put("error", code);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** 43 base64url characters of 32 random bytes, the conversation reference's length. */
    private static String token() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random(32));
    }

    private static String b64(byte[] bytes) { return Base64.getEncoder().encodeToString(bytes); }

    private static byte[] unb64(String value) { return Base64.getDecoder().decode(value); }

    private static JSONArray bytes(byte[] data) {
        JSONArray array = new JSONArray();
        for (byte item : data) array.put(item & 0xff);
        return array;
    }

    private static byte[] unbytes(JSONArray array) throws JSONException {
        byte[] data = new byte[array.length()];
        for (int i = 0; i < data.length; i++) data[i] = (byte) array.getInt(i);
        return data;
    }

    private static final class Refusal extends Exception {
        Refusal(String code) { super(code); }
    }
}
