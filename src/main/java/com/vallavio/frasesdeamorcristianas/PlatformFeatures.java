package com.vallavio.frasesdeamorcristianas;

/**
 * Features that a platform build of the app may switch off.
 */
public final class PlatformFeatures {
    private PlatformFeatures() {
    }

    /**
     * This build targets platforms that let apps set the wallpaper.
     */
    public static boolean isWallpaperDisabled() {
        return false;
    }
}
