package com.vallavio.frasesdeamorcristianas;

import android.app.Activity;

/**
 * How this build sets a wallpaper. It has no route of its own: old platforms take the direct one,
 * and when no app takes the chooser the caller sets the asset itself.
 */
public final class WallpaperHelper {
    private WallpaperHelper() {
    }

    public static boolean prefersChooser() {
        return false;
    }

    public static boolean hasFallbackHandler() {
        return false;
    }

    public static void handleFallback(Activity activity) {
    }
}
