/*
 * Stand-in for the M3LY backend at https://backend.example/functions/v1/app-api, a server that
 * can't be had here: a small in-memory HTTP server on 127.0.0.1 doing the real work for every
 * route that DevicePairingClient and M3lyMessagingClient call. It also takes the browser's part
 * of a pairing as a route of its own: POST /v1/device-pairings/<pairing_ref>/approve with
 * {"pairing_proof", "handle", "lifecycle"}. start() points the m3ly.backend setting at it.
 */
package me.m3ly.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import me.m3ly.app.M3lyAddress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStandIn {
    private static final String PREFIX = "/functions/v1/app-api";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static BackendStandIn running;

    private final HttpServer server;
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Device> devicesBySecret = new HashMap<>();
    private final Map<String, Pairing> pairings = new HashMap<>();
    private final Map<String, Principal> principals = new TreeMap<>();
    private final Map<String, Invite> invites = new HashMap<>();
    private final Map<String, Set<String>> conversations = new HashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();

    private BackendStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    /** Starts the process's one stand-in, if not yet running, and points m3ly.backend at it. */
    public static synchronized BackendStandIn start() throws IOException {
        if (running == null) {
            running = new BackendStandIn();
            System.setProperty("m3ly.backend", "http://127.0.0.1:" + running.server.getAddress().getPort());
        }
        return running;
    }

    private static final class Device {
        final String ref;
        final String secret;
        Principal principal;
        JSONObject registration;
        boolean keyPackageFresh;
        final List<JSONObject> queue = new ArrayList<>();

        Device(String ref, String secret) {
            this.ref = ref;
            this.secret = secret;
        }
    }

    private static final class Pairing {
        final String proof;
        final Device device;
        Principal principal;

        Pairing(String proof, Device device) {
            this.proof = proof;
            this.device = device;
        }
    }

    private static final class Principal {
        final String ref = "p_" + token();
        final String handle;
        final String lifecycle;
        final String expiresAt;
        final List<Device> devices = new ArrayList<>();
        final Map<String, JSONObject> contacts = new LinkedHashMap<>();
        final Set<String> blocked = new HashSet<>();

        Principal(String handle, String lifecycle) {
            this.handle = handle;
            this.lifecycle = lifecycle;
            // A temporary principal lives 24 hours.
            this.expiresAt = "temporary".equals(lifecycle) ? Instant.now().plusSeconds(86_400).toString() : null;
        }

        String line() { return "m3ly:" + handle; }
    }

    private static final class Invite {
        final Principal owner;
        final String proofHash;
        final long expiresAtMs;
        int usesLeft;

        Invite(Principal owner, String proofHash, long expiresAtMs, int usesLeft) {
            this.owner = owner;
            this.proofHash = proofHash;
            this.expiresAtMs = expiresAtMs;
            this.usesLeft = usesLeft;
        }
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath().substring(PREFIX.length());
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            bearer = bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7) : "";
            synchronized (this) {
                reply = route(method, path, query(exchange.getRequestURI().getRawQuery()), body, bearer);
            }
            if ("POST".equals(method) && "/v1/device-pairings".equals(path)) status = 201;
        } catch (Failure failure) {
            status = failure.status;
            reply = error(failure.getMessage());
        } catch (JSONException | IllegalArgumentException malformed) {
            status = 400;
            reply = error("invalid_request");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private JSONObject route(String method, String path, Map<String, String> query, JSONObject body, String bearer)
            throws Failure, JSONException {
        // A reference in the path becomes "*": /v1/device-pairings/<ref>/claim, /v2/envelopes/<ref>/ack.
        String route = method + " " + path.replaceFirst("^(/v1/device-pairings|/v2/envelopes)/[^/]+/", "$1/*/");
        String ref = path.split("/").length > 3 ? URLDecoder.decode(path.split("/")[3], StandardCharsets.UTF_8) : "";
        switch (route) {
            case "POST /v1/device-pairings": {
                String deviceRef = body.getString("device_ref");
                String secret = body.getString("device_secret");
                if (!deviceRef.startsWith("d_") || secret.isEmpty()) throw new Failure(400, "invalid_device");
                Device device = devices.get(deviceRef);
                if (device == null) {
                    device = new Device(deviceRef, secret);
                    devices.put(deviceRef, device);
                    devicesBySecret.put(secret, device);
                } else if (!MessageDigest.isEqual(bytes(device.secret), bytes(secret))) {
                    throw new Failure(409, "device_conflict");
                }
                String pairingRef = UUID.randomUUID().toString();
                Pairing pairing = new Pairing(token(), device);
                pairings.put(pairingRef, pairing);
                return new JSONObject().put("pairing_ref", pairingRef)
                        .put("browser_path", "/pair.html#pairing_ref=" + pairingRef + "&pairing_proof=" + pairing.proof);
            }
            case "POST /v1/device-pairings/*/approve": {
                Pairing pairing = pairings.get(ref);
                if (pairing == null) throw new Failure(404, "pairing_not_found");
                if (!MessageDigest.isEqual(bytes(pairing.proof), bytes(body.getString("pairing_proof")))) {
                    throw new Failure(403, "invalid_pairing_proof");
                }
                String handle = M3lyAddress.tryNormalizeHandle(body.getString("handle"));
                String lifecycle = body.optString("lifecycle", "persistent");
                if (handle == null) throw new Failure(400, "invalid_handle");
                if (!"persistent".equals(lifecycle) && !"temporary".equals(lifecycle)) {
                    throw new Failure(400, "invalid_lifecycle");
                }
                Principal principal = principals.computeIfAbsent(handle, name -> new Principal(name, lifecycle));
                pairing.principal = principal;
                pairing.device.principal = principal;
                if (!principal.devices.contains(pairing.device)) principal.devices.add(pairing.device);
                return bound(pairing.device);
            }
            case "POST /v1/device-pairings/*/claim": {
                Device device = device(bearer);
                Pairing pairing = pairings.get(ref);
                if (pairing == null || pairing.device != device) throw new Failure(404, "pairing_not_found");
                if (pairing.principal == null) throw new Failure(409, "pairing_not_approved");
                return bound(device);
            }
            case "GET /v1/me":
            case "GET /v2/me":
                return bound(boundDevice(bearer));
            case "POST /v2/mls/devices": {
                Device device = own(bearer, body.getString("device_ref"));
                device.registration = new JSONObject()
                        .put("protocol_version", body.getString("protocol_version"))
                        .put("principal_ref", device.principal.ref)
                        .put("device_ref", device.ref)
                        .put("ciphersuite", body.getInt("ciphersuite"))
                        .put("signature_key_b64", body.getString("signature_key_b64"))
                        .put("key_package_b64", body.getString("key_package_b64"));
                device.keyPackageFresh = true;
                return new JSONObject().put("device_ref", device.ref).put("registered", true);
            }
            case "POST /v2/mls/key-packages/consume": {
                boundDevice(bearer);
                Principal peer = principal(body.getString("peer_line"));
                JSONArray registrations = new JSONArray();
                // Each registered device's key package is handed out once.
                for (Device device : peer.devices) {
                    if (device.registration != null && device.keyPackageFresh) {
                        device.keyPackageFresh = false;
                        registrations.put(device.registration);
                    }
                }
                if (registrations.length() == 0) throw new Failure(404, "key_package_unavailable");
                return new JSONObject().put("contact", new JSONObject()
                        .put("identity_line", peer.line())
                        .put("protocol_version", registrations.getJSONObject(0).getString("protocol_version"))
                        .put("registrations", registrations));
            }
            case "POST /v2/contacts/resolve":
                boundDevice(bearer);
                return new JSONObject().put("identity_line", principal(body.getString("handle")).line());
            case "POST /v2/contact-invites": {
                Principal owner = boundDevice(bearer).principal;
                String proofHash = body.getString("proof_hash");
                if (proofHash.isEmpty()) throw new Failure(400, "invalid_proof_hash");
                long expiresAt = System.currentTimeMillis() + 1000L * body.getInt("expires_in_seconds");
                String inviteRef = UUID.randomUUID().toString();
                invites.put(inviteRef, new Invite(owner, proofHash, expiresAt, body.getInt("max_uses")));
                return new JSONObject().put("invite_ref", inviteRef).put("expires_at", Instant.ofEpochMilli(expiresAt).toString());
            }
            case "POST /v2/contact-invites/resolve": {
                boundDevice(bearer);
                Invite invite = invites.get(body.getString("invite_ref"));
                if (invite == null || invite.usesLeft <= 0 || System.currentTimeMillis() >= invite.expiresAtMs) {
                    throw new Failure(404, "invite_not_found");
                }
                // The app sends the proof; it kept only base64url(SHA-256(proof)) here.
                if (!MessageDigest.isEqual(bytes(invite.proofHash), bytes(hash(body.getString("invite_proof"))))) {
                    throw new Failure(403, "invalid_invite_proof");
                }
                invite.usesLeft--;
                return new JSONObject().put("identity_line", invite.owner.line());
            }
            case "GET /v2/directory/search": {
                boundDevice(bearer);
                String part = query.getOrDefault("q", "").trim().toLowerCase();
                int limit = Integer.parseInt(query.getOrDefault("limit", "12"));
                JSONArray results = new JSONArray();
                for (Principal principal : principals.values()) {
                    if (results.length() < limit && !part.isEmpty() && principal.handle.contains(part)) {
                        results.put(new JSONObject().put("identity_line", principal.line()));
                    }
                }
                return new JSONObject().put("results", results);
            }
            case "GET /v2/contacts":
                return new JSONObject().put("contacts", new JSONArray(boundDevice(bearer).principal.contacts.values()));
            case "POST /v2/contacts": {
                Principal owner = boundDevice(bearer).principal;
                Principal peer = principal(body.getString("identity_line"));
                JSONObject contact = new JSONObject()
                        .put("identity_line", peer.line())
                        .put("nickname", body.opt("nickname"))
                        .put("favorite", body.optBoolean("favorite", false));
                owner.contacts.put(peer.line(), contact);
                return new JSONObject().put("contact", contact);
            }
            case "POST /v2/conversations": {
                Device device = own(bearer, body.getString("device_ref"));
                principal(body.getString("peer_line"));
                Set<String> members = new HashSet<>();
                members.add(device.ref);
                JSONArray peers = body.getJSONArray("peer_device_refs");
                for (int i = 0; i < peers.length(); i++) members.add(peers.getString(i));
                conversations.put(body.getString("conversation_ref"), members);
                return new JSONObject().put("conversation_ref", body.getString("conversation_ref"));
            }
            case "POST /v2/envelopes": {
                Device sender = own(bearer, body.getString("device_ref"));
                Set<String> members = conversations.get(body.getString("conversation_ref"));
                if (members == null) throw new Failure(404, "conversation_not_found");
                JSONArray targets = body.getJSONArray("target_device_refs");
                List<Device> recipients = new ArrayList<>();
                for (int i = 0; i < targets.length(); i++) {
                    Device target = devices.get(targets.getString(i));
                    if (!members.contains(sender.ref) || target == null || !members.contains(target.ref)) {
                        throw new Failure(403, "not_a_member");
                    }
                    if (target.principal != null && target.principal.blocked.contains(sender.principal.line())) {
                        throw new Failure(403, "blocked");
                    }
                    recipients.add(target);
                }
                JSONArray refs = new JSONArray();
                for (Device target : recipients) {
                    String envelopeRef = UUID.randomUUID().toString();
                    target.queue.add(new JSONObject()
                            .put("envelope_ref", envelopeRef)
                            .put("sender_line", sender.principal.line())
                            .put("protocol_version", body.getString("protocol_version"))
                            .put("conversation_ref", body.getString("conversation_ref"))
                            .put("envelope_kind", body.getString("kind"))
                            .put("client_message_ref", body.getString("client_message_ref"))
                            .put("target_device_refs", targets)
                            .put("ciphertext_b64", body.getString("ciphertext_b64")));
                    refs.put(envelopeRef);
                }
                return new JSONObject().put("envelope_refs", refs);
            }
            case "GET /v2/inbox": {
                Device device = own(bearer, query.getOrDefault("device_ref", ""));
                int limit = Integer.parseInt(query.getOrDefault("limit", "8"));
                return new JSONObject().put("envelopes",
                        new JSONArray(device.queue.subList(0, Math.min(limit, device.queue.size()))));
            }
            case "POST /v2/envelopes/*/ack": {
                Device device = own(bearer, body.getString("device_ref"));
                if (!device.queue.removeIf(item -> ref.equals(item.optString("envelope_ref")))) {
                    throw new Failure(404, "envelope_not_found");
                }
                return new JSONObject().put("acknowledged", true);
            }
            case "POST /v2/blocks": {
                Principal owner = boundDevice(bearer).principal;
                String peer = principal(body.getString("peer_line")).line();
                boolean blocked = body.getBoolean("blocked");
                if (blocked) owner.blocked.add(peer); else owner.blocked.remove(peer);
                return new JSONObject().put("peer_line", peer).put("blocked", blocked);
            }
            case "POST /v2/reports": {
                Device device = boundDevice(bearer);
                String reportRef = UUID.randomUUID().toString();
                reports.add(new JSONObject(body.toString()).put("report_ref", reportRef).put("reporter_line", device.principal.line()));
                return new JSONObject().put("report_ref", reportRef);
            }
            default:
                throw new Failure(404, "route_not_found");
        }
    }

    /** The device that the bearer secret belongs to. */
    private Device device(String bearer) throws Failure {
        Device device = devicesBySecret.get(bearer);
        if (device == null) throw new Failure(401, "unauthorized");
        return device;
    }

    private Device boundDevice(String bearer) throws Failure {
        Device device = device(bearer);
        if (device.principal == null) throw new Failure(403, "device_not_bound");
        return device;
    }

    /** A bound device acting for itself: the device_ref it names must be its own. */
    private Device own(String bearer, String deviceRef) throws Failure {
        Device device = boundDevice(bearer);
        if (!device.ref.equals(deviceRef)) throw new Failure(403, "device_mismatch");
        return device;
    }

    /** A principal by handle or m3ly: line. */
    private Principal principal(String handleOrLine) throws Failure {
        String handle = M3lyAddress.tryNormalizeHandle(handleOrLine);
        Principal principal = handle == null ? null : principals.get(handle);
        if (principal == null) throw new Failure(404, "contact_not_found");
        return principal;
    }

    private static JSONObject bound(Device device) throws JSONException {
        Principal principal = device.principal;
        return new JSONObject()
                .put("identity_line", principal.line())
                .put("principal_ref", principal.ref)
                .put("identity_lifecycle", principal.lifecycle)
                .put("expires_at", principal.expiresAt == null ? JSONObject.NULL : principal.expiresAt)
                .put("device_ref", device.ref);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) {
                values.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static JSONObject error(String code) {
        try {
            return new JSONObject().put("error", code);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static String hash(String proof) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(bytes(proof)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    private static String token() {
        byte[] random = new byte[32];
        RANDOM.nextBytes(random);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }
}
