/*
 * Test-only placeholder: Robolectric 4.18.1's WallpaperManager shadow names this Android 16 type in
 * its method signatures, and SDK 35's android-all lacks it, so WallpaperManager could not load
 * there. Nothing calls it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
