/*
 * Holds the app's color constants and builds the rounded card, gradient button and message-bubble
 * drawables from them; each call returns a new drawable. applySystemBars pads a root view by the
 * system-bar insets so content stays clear of the status and navigation bars.
 */
package me.m3ly.app;

import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/** Centralizes the dark-neon-pink colors, drawables and system-bar insets. */
final class M3lyTheme {
    /**
     * Colors are packed ARGB ints with full alpha, and Color.rgb also yields an opaque value.
     */
    static final int BG = Color.rgb(8, 7, 11);
    static final int SURFACE = 0xff100d12;
    static final int TEXT = 0xfff8f5f7;
    static final int MUTED = 0xffa69ba4;
    static final int ACCENT = 0xffe24a7a;
    static final int NEON = 0xffff2b98;
    static final int LINE = 0xff3e2637;

    static GradientDrawable card(int radiusPx) {
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(SURFACE);
        surface.setCornerRadius(radiusPx);
        // A one-pixel border in LINE separates the card from the background.
        surface.setStroke(1, LINE);
        return surface;
    }

    static GradientDrawable primaryButton(int radiusPx) {
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xfff0156d, NEON, 0xffcd30e7});
        background.setCornerRadius(radiusPx);
        return background;
    }

    static GradientDrawable bubble(boolean outgoing, int radiusPx) {
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                outgoing ? new int[]{0xff8d1956, 0xffcc2a7b} : new int[]{0xff1f1b23, 0xff29212c});
        background.setCornerRadius(radiusPx);
        background.setStroke(1, outgoing ? 0xffbe2876 : LINE);
        return background;
    }

    static void applySystemBars(View root) {
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // API 30 and later read typed insets on all four sides. Older versions use the
            // system-window values for top and bottom only, which leaves left and right unpadded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                // This replaces the view's own padding rather than adding to it.
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            }
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Requests a dispatch so the padding applies without waiting for the next layout change.
        root.requestApplyInsets();
    }

    private M3lyTheme() {}
}
