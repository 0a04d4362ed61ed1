package me.m3ly.app;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** Source of truth for the public handle part of an m3ly:handle line. */
public final class M3lyAddress {
    /**
     * 3 to 32 characters: a lowercase letter or digit, then letters, digits, '.', '_' or '-'.
     */
    private static final Pattern HANDLE_PATTERN =
            Pattern.compile("^[a-z0-9][a-z0-9._-]{2,31}$");

    private static final Set<String> RESERVED_HANDLES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    "m3ly", "ev3", "f3nix", "aurora", "admin", "administrator", "root",
                    "system", "security", "support", "help", "abuse", "trust", "safety",
                    "privacy", "legal", "terms", "billing", "payments", "official",
                    "staff", "moderator", "mod", "api", "www", "mail", "postmaster",
                    "noreply", "contact", "about")));

    private M3lyAddress() {}

    /** Accepts a handle or a full m3ly:handle Line and returns the canonical handle. */
    public static String normalizeHandle(String rawValue) {
        if (rawValue == null) throw new IllegalArgumentException("M3LY Line handle is required");

        // Lower-case with the root locale so the result does not depend on the device language.
        String handle = rawValue.trim().toLowerCase(Locale.ROOT);
        // The prefix is stripped after lowercasing, so "  M3LY:Alice_01 " becomes "alice_01".
        if (handle.startsWith("m3ly:")) {
            handle = handle.substring("m3ly:".length());
        }

        if (!HANDLE_PATTERN.matcher(handle).matches()) {
            throw new IllegalArgumentException("Invalid M3LY Line handle");
        }
        // Checked on the normalized form, so "ADMIN" and "m3ly:admin" are both rejected.
        if (RESERVED_HANDLES.contains(handle)) {
            throw new IllegalArgumentException("Reserved M3LY Line handle");
        }
        return handle;
    }

    /**
     * Returns null instead of throwing for null, malformed or reserved input.
     */
    public static String tryNormalizeHandle(String rawValue) {
        try {
            return normalizeHandle(rawValue);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static String formatLine(String rawHandle) {
        return "m3ly:" + normalizeHandle(rawHandle);
    }
}
