/*
 * Pairs this device with the backend over HTTP with JSON and reads back the identity bound to it.
 * start posts the device reference and secret, then accepts the returned browser path only if it
 * carries the same pairing reference. claim and me send the device secret as a bearer token, and
 * bound validates their replies. Every call goes through request, which sets timeouts, accepts
 * only one exact status and caps the response at 65,536 bytes before parsing it as a JSON object.
 * No state is kept between calls.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class DevicePairingClient {
    // The backend's origin is one setting, m3ly.backend, shared with M3lyMessagingClient.
    private static final String BASE =
            System.getProperty("m3ly.backend", "https://backend.example") + "/functions/v1/app-api";

    /**
     * The reference must be 36 hex digits or hyphens and the proof 43 URL-safe Base64 characters.
     * The ^ and $ anchors reject a path with any other prefix or extra fragment parameters.
     */
    private static final Pattern PAIRING_PATH =
            Pattern.compile("^/pair\\.html#pairing_ref=([0-9a-fA-F-]{36})&pairing_proof=([A-Za-z0-9_-]{43})$");

    public Start start(DeviceCredentialVault.Credentials credentials) throws IOException {
        JSONObject body;
        try {
            body = new JSONObject()
                    .put("device_ref", credentials.deviceRef)
                    .put("device_secret", credentials.deviceSecret)
                    .put("platform", "android");
        } catch (JSONException error) {
            throw new IOException("Unable to encode pairing request", error);
        }
        // A missing browser_path or pairing_ref becomes an empty string, which browserUrl then
        // rejects, so start never returns an unchecked URL.
        JSONObject out = request("POST", BASE + "/v1/device-pairings", body, null, 201);
        String path = out.optString("browser_path", "");
        String ref = out.optString("pairing_ref", "");
        return new Start(ref, browserUrl(path, ref));
    }

    /**
     * The path must match PAIRING_PATH and its pairing_ref must equal ref, ignoring case. For
     * example, ref "ABCD…" is accepted against "pairing_ref=abcd…". The path is appended to the
     * fixed pairing origin exactly as the server sent it.
     */
    static String browserUrl(String path, String ref) throws IOException {
        Matcher match = PAIRING_PATH.matcher(path);
        if (!match.matches() || !match.group(1).equalsIgnoreCase(ref)) {
            throw new IOException("Invalid pairing response");
        }
        return "https://pairing.example" + path;
    }

    public Bound claim(DeviceCredentialVault.Credentials credentials, String pairingRef)
            throws IOException {
        // The pairing reference is URL-encoded before it becomes a path segment. The empty JSON
        // object still makes request send a "{}" body with a JSON content type.
        return bound(request(
                "POST",
                BASE + "/v1/device-pairings/" + URLEncoder.encode(pairingRef, "UTF-8") + "/claim",
                new JSONObject(),
                credentials.deviceSecret,
                200));
    }

    public Bound me(DeviceCredentialVault.Credentials credentials) throws IOException {
        return bound(request("GET", BASE + "/v1/me", null, credentials.deviceSecret, 200));
    }

    /**
     * The reply is accepted only when identity_line starts with "m3ly:", principal_ref with "p_"
     * and device_ref with "d_", and identity_lifecycle is exactly persistent or temporary. The
     * handle is the line without its five-character prefix, so "m3ly:alice" gives "alice".
     */
    private static Bound bound(JSONObject response) throws IOException {
        String line = response.optString("identity_line", "");
        String ref = response.optString("principal_ref", "");
        String lifecycle = response.optString("identity_lifecycle", "");
        String device = response.optString("device_ref", "");
        if (!line.startsWith("m3ly:") || !ref.startsWith("p_") ||
                (!"persistent".equals(lifecycle) && !"temporary".equals(lifecycle)) ||
                !device.startsWith("d_")) {
            throw new IOException("Invalid identity response");
        }
        return new Bound(
                ref,
                line.substring(5),
                lifecycle,
                response.isNull("expires_at") ? null : response.optString("expires_at", null),
                device);
    }

    private static JSONObject request(String method, String url, JSONObject body, String bearer, int expected)
            throws IOException {
        // Each call opens its own connection, and the finally block disconnects it whether the
        // call returns or throws.
        HttpURLConnection connection = (HttpURLConnection)
                new URL(url).openConnection();
        try {
            // Both timeouts are ten seconds, so an unresponsive server fails the call instead of
            // blocking it.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");

            if (bearer != null) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            }

            // A body is written only when one is given. The me call passes null and so sends a
            // plain GET with no content type.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }

            int status = connection.getResponseCode();
            // Non-2xx replies are read from the error stream. That stream can be null, and the
            // text is then "{}".
            InputStream in = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            // The body is read and closed before the status is checked, even when the call is
            // about to fail.
            String text = in == null ? "{}" : readUtf8(in);
            // Only the exact expected code succeeds. For example, start expects 201, so a 200 from
            // the pairing endpoint throws with the status in the message.
            if (status != expected) {
                throw new IOException("M3LY pairing request failed: " + status);
            }
            try {
                return new JSONObject(text);
            } catch (JSONException error) {
                throw new IOException("Invalid M3LY pairing JSON response", error);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies the stream into memory in 4,096-byte chunks and closes it. The running total is
     * checked before each write: sixteen full chunks reach exactly 65,536 and pass, while a
     * seventeenth brings the total to 69,632 and throws.
     */
    private static String readUtf8(InputStream input) throws IOException {
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int total = 0;
            for (int count; (count = in.read(buffer)) != -1; ) {
                total += count;
                if (total > 65_536) {
                    throw new IOException("M3LY pairing response too large");
                }
                out.write(buffer, 0, count);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Result of start: the server's pairing reference and the browser URL that has passed
     * browserUrl's checks.
     */
    public static final class Start {
        public final String pairingRef;
        public final String browserUrl;

        Start(String pairingRef, String browserUrl) {
            this.pairingRef = pairingRef;
            this.browserUrl = browserUrl;
        }
    }

    /**
     * Identity the backend reports for this device. The handle has no "m3ly:" prefix, and
     * expiresAt is the server's string, or null.
     */
    public static final class Bound {
        public final String principalRef;
        public final String handle;
        public final String lifecycle;
        public final String expiresAt;
        public final String deviceRef;

        Bound(String principalRef, String handle, String lifecycle, String expiresAt, String deviceRef) {
            this.principalRef = principalRef;
            this.handle = handle;
            this.lifecycle = lifecycle;
            this.expiresAt = expiresAt;
            this.deviceRef = deviceRef;
        }
    }
}
