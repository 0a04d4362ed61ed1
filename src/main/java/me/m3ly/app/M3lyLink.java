/*
 * Classifies an incoming URI string as a contact, capsule or invite link, or as unsupported. It
 * returns the extracted value and, for invites, the proof. Parsing never throws: every rejection,
 * including a malformed URI, yields the UNSUPPORTED result with empty strings. Checks run from
 * scheme, host, user info, port and query down to the path routes, and the contact and capsule
 * routes are tried before the invite route.
 */
package me.m3ly.app;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Parser for canonical M3LY universal links. */
public final class M3lyLink {
    public enum Kind { CONTACT, INVITE, CAPSULE, UNSUPPORTED }

    /**
     * Immutable result. value and proof are empty strings, never null, when they do not apply.
     */
    public static final class Parsed {
        private final Kind kind;
        private final String value;
        private final String proof;

        private Parsed(Kind kind, String value, String proof) {
            this.kind = kind;
            this.value = value;
            this.proof = proof;
        }

        public Kind kind() { return kind; }
        public String value() { return value; }
        public String proof() { return proof; }
    }

    private M3lyLink() {}

    public static Parsed parse(String raw) {
        if (raw == null || raw.isBlank()) return unsupported();
        URI uri;
        try { uri = new URI(raw); } catch (URISyntaxException ignored) { return unsupported(); }
        if (!"https".equalsIgnoreCase(uri.getScheme())) return unsupported();
        String host = uri.getHost();
        // The host is lowercased with the ROOT locale, so a mixed-case host still matches
        // regardless of device locale.
        if (host == null || !"links.example".equals(host.toLowerCase(Locale.ROOT))) return unsupported();
        // getPort is -1 only when no port is written, so even an explicit default port is refused.
        if (uri.getUserInfo() != null || uri.getPort() != -1) return unsupported();
        if (uri.getRawQuery() != null) return unsupported();

        // The raw path keeps percent escapes, so an escaped character fails each route's character
        // checks instead of being decoded first.
        String path = uri.getRawPath();
        if (path == null || path.isEmpty()) return unsupported();

        // Each route takes exactly one path segment after its prefix.
        if (path.startsWith("/@") && path.indexOf('/', 2) == -1) {
            // A null from the normalizer means the handle was refused. The route then falls
            // through and ends unsupported, because the path matches none of the later prefixes.
            String handle = M3lyAddress.tryNormalizeHandle(path.substring(2));
            if (uri.getRawFragment() == null && handle != null) return new Parsed(Kind.CONTACT, handle, "");
        }

        if (path.startsWith("/c/") && path.indexOf('/', 3) == -1) {
            String capsuleRef = path.substring(3);
            if (uri.getRawFragment() == null && isSafeOpaquePublicToken(capsuleRef, 128)) {
                return new Parsed(Kind.CAPSULE, capsuleRef, "");
            }
        }

        // The offsets are the prefix lengths: 9 for "/message/" and 3 for "/r/". -1 means neither
        // prefix matched. For "/r/abc/def", the slash search from index 3 finds index 6, so nested
        // paths are refused.
        int inviteFrom = path.startsWith("/message/") ? 9 : path.startsWith("/r/") ? 3 : -1;
        if (inviteFrom <= 0 || path.indexOf('/', inviteFrom) != -1) return unsupported();

        String inviteRef = path.substring(inviteFrom);
        String fragment = uri.getRawFragment();
        // The reference must be UUID-shaped, with a version digit from 1 to 5 and a variant digit
        // of 8, 9, a or b. The fragment must be "proof=" followed by exactly 43 URL-safe Base64
        // characters.
        if (inviteRef.matches("(?i)^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$")
                && fragment != null
                && fragment.matches("^proof=[A-Za-z0-9_-]{43}$")) {
            // Dropping the six characters of "proof=" leaves only the proof token.
            return new Parsed(Kind.INVITE, inviteRef, fragment.substring(6));
        }
        return unsupported();
    }

    /**
     * Accepts only ASCII letters, digits and . _ - ~. This also excludes the '%' of escaped
     * sequences.
     */
    private static boolean isSafeOpaquePublicToken(String value, int maximumLength) {
        if (value.isEmpty() || value.length() > maximumLength) return false;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            boolean safe = ch >= 'a' && ch <= 'z'
                    || ch >= 'A' && ch <= 'Z'
                    || ch >= '0' && ch <= '9'
                    || ch == '.' || ch == '_' || ch == '-' || ch == '~';
            if (!safe) return false;
        }
        return true;
    }

    private static Parsed unsupported() { return new Parsed(Kind.UNSUPPORTED, "", ""); }
}
