/*
 * Drives the photo gallery through Robolectric. Every test starts the gallery with image decoding
 * running inline and then taps or long-presses thumbnails. It checks the resulting screens,
 * intents, saved files, permission requests and wallpaper. A photo is recognised by the strongest
 * colour channel of its first pixel, which maps it back to its position. Context-menu picks go
 * through choose(). Expected bytes are read from the source tree and compared with streams opened
 * through the content resolver.
 */
package com.vallavio.frasesdeamorcristianas;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * This is the same folder pair that Gallery130967_Content puts in front of each photo file
     * name.
     */
    private static final String ALBUM = "Gallery130967/gallery_754421_571259_130967/";
    /** The photos, in the gallery's order: one red, one green, one blue. */
    private static final String[] PHOTOS = {"rojo.jpg", "verde.jpg", "azul.jpg"};
    /**
     * These are the menu group ids that choose() matches; within a group, the item id is the
     * photo's position.
     */
    private static final int WALLPAPER = 1;
    private static final int SHARE = 3;

    private Gallery130967 gallery;
    private RecyclerView recycler;

    @Before
    public void startGallery() {
        // Images decode at once on this thread and show when the main looper runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup() takes the activity through create, start, resume and visible, so the grid is
        // laid out before the recycler lookup below.
        gallery = Robolectric.buildActivity(Gallery130967.class).setup().get();
        // Without this idle, the thumbnails would still have no drawable when the tests check
        // them.
        idle();
        recycler = gallery.findViewById(R.id.recycler);
    }

    // The gallery

    @Test
    public void galleryShowsASquareThumbnailOfEachPhoto() {
        // 320x470 pixels: a third of the width is 106, and 320/106 rounds up to 4 columns of 80.
        assertEquals(4, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        // The child count equals the photo count only because every item fits on screen;
        // off-screen items would not be children.
        assertEquals(PHOTOS.length, recycler.getChildCount());
        for (int position = 0; position < PHOTOS.length; position++) {
            ImageView thumbnail = recycler.getChildAt(position).findViewById(R.id.thumbnail);
            assertEquals(80, thumbnail.getWidth());
            assertEquals(80, thumbnail.getHeight());
            // Child order follows adapter order, so the loop index is also the expected colour.
            assertEquals(position, strongestChannel(thumbnail));
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void aWidthThatThirdsExactlyKeepsThreeColumns() {
        assertEquals(3, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        assertEquals(120, recycler.getChildAt(0).findViewById(R.id.thumbnail).getWidth());
    }

    // The photo screen

    @Test
    public void tappingAThumbnailOpensThatPhotosScreen() {
        // Two positions, out of order, so a screen that ignored the extra and always showed one
        // photo would fail.
        for (int position : new int[] {2, 1}) {
            recycler.getChildAt(position).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent from its own tap.
            Intent intent = shadowOf(gallery).getNextStartedActivity();
            assertEquals(Gallery130967_Content.class.getName(), intent.getComponent().getClassName());
            assertEquals(position, intent.getIntExtra("index_position", -1));

            Gallery130967_Content screen =
                    Robolectric.buildActivity(Gallery130967_Content.class, intent).setup().get();
            // Runs a pending onPostExecute in case the full photo was not already cached.
            idle();
            assertEquals(gallery.getString(R.string.Gallery130967_activity_title), screen.getTitle());
            assertEquals(position, strongestChannel(screen.findViewById(R.id.photo)));
        }
    }

    // Share

    @Test
    public void sharingAPhotoStreamsItsAssetThroughTheProvider() throws IOException {
        for (int position : new int[] {0, 2}) {
            choose(position, SHARE);
            Intent chooser = shadowOf(gallery).getNextStartedActivity();
            // The started intent is a chooser, and the actual send intent is wrapped in it under
            // EXTRA_INTENT.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("image/jpeg", send.getType());
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // Equal bytes show that the shared uri opens exactly the asset at that position.
            assertArrayEquals(asset(position), read(stream));
        }
    }

    // Wallpaper

    @Test
    public void settingWallpapersCopiesEachPhotoAndOffersIt() throws IOException {
        recycler.getChildAt(0).performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(gallery.getString(R.string.photo_context_menu_title), shadowOf(menu).getTitle());
        assertEquals(gallery.getString(R.string.photo_context_menu_wallpaper), item(menu, 0).getTitle());
        assertEquals(gallery.getString(R.string.photo_context_menu_share), item(menu, 1).getTitle());

        // With the permission granted up front, each pick saves at once instead of asking first.
        shadowOf(gallery.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // wallpaper.jpg already exists after the first save, so the second save gets the numbered
        // name.
        String[] names = {"wallpaper.jpg", "wallpaper1.jpg"};
        for (int position = 0; position < 2; position++) {
            choose(position, WALLPAPER);
            assertArrayEquals(asset(position), Files.readAllBytes(saved(names[position]).toPath()));
            Intent chooser = shadowOf(gallery).getNextStartedActivity();
            Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
            // The attach intent's data uri must read back the same bytes as the asset.
            assertArrayEquals(asset(position), read(attach.getData()));
        }
    }

    @Test
    public void withoutPermissionTheWallpaperWaitsForTheGrant() throws IOException {
        // No permission has been granted yet, so the pick must only request it and write nothing.
        choose(1, WALLPAPER);
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertFalse(saved("wallpaper.jpg").exists());

        // The callback is called directly with the request's own code, as the system would after
        // the user answers.
        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(saved("wallpaper.jpg").exists());

        // The grant is recorded before the GRANTED callback, so any permission check made while
        // saving agrees with the result.
        shadowOf(gallery.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The photo picked before the grant, position 1, is saved under the first name.
        assertArrayEquals(asset(1), Files.readAllBytes(saved("wallpaper.jpg").toPath()));
    }

    @Test
    public void theRationaleAsksForPermissionOnlyFromItsPositiveButton() {
        // Forcing a rationale makes the pick show an explanation dialog instead of requesting at
        // once.
        shadowOf(gallery.getPackageManager())
                .setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(0, WALLPAPER);
        // This is the support-library AlertDialog, unlike the framework one that the context menu
        // uses.
        android.support.v7.app.AlertDialog rationale =
                (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        assertNull(shadowOf(gallery).getLastRequestedPermission());

        // The negative button only dismisses the dialog, so no request may follow.
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(gallery).getLastRequestedPermission());

        // A second pick shows the rationale again, and its positive button must send the request.
        choose(0, WALLPAPER);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
    }

    @Test
    public void withNoAppForTheChooserTheWallpaperIsSetDirectly() {
        shadowOf(gallery.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // checkActivities(true) makes startActivity fail when no activity resolves the intent, so
        // the chooser has nowhere to go.
        shadowOf(gallery.getApplication()).checkActivities(true);
        choose(2, WALLPAPER);

        // The shadow keeps the bitmap set for the system flag, and its first pixel must identify
        // position 2.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(gallery))
                .getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(2, strongestChannel(wallpaper.getPixel(0, 0)));
        // The platform announces the change; the screen then confirms it, once.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        // The receiver runs on the main looper, so the looper is idled before the toast is read.
        idle();
        assertEquals(gallery.getString(R.string.wallpaper_set_successfully),
                ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        // After the reset, a second change must leave the toast list empty.
        assertNull(ShadowToast.getLatestToast());
    }

    /** Long-presses the thumbnail at the position and picks the menu item of the group. */
    private void choose(int position, int group) {
        recycler.getChildAt(position).performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every item in the group is clicked, and each must carry this photo's position, so a menu
        // built for another photo fails.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (item(menu, i).getGroupId() == group) {
                assertEquals(position, item(menu, i).getItemId());
                shadowOf(menu).clickOnItem(i);
            }
        }
        // Lets work posted by the click, such as dialogs, permission requests or saves, run before
        // the caller checks.
        idle();
    }

    private static MenuItem item(AlertDialog menu, int index) {
        ListAdapter items = menu.getListView().getAdapter();
        // The context menu's adapter holds MenuItems, whose group and item ids choose() relies on.
        return (MenuItem) items.getItem(index);
    }

    private static File saved(String name) {
        // This is where the gallery saves wallpapers: the app's folder under the public Pictures
        // directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Frases de Amor Cristianas/" + name);
    }

    private static byte[] asset(int position) throws IOException {
        // The relative path resolves against the working directory, which must be the module root.
        return Files.readAllBytes(Paths.get("src/main/assets", ALBUM + PHOTOS[position]));
    }

    private byte[] read(Uri uri) throws IOException {
        try (InputStream stream = gallery.getContentResolver().openInputStream(uri)) {
            return stream.readAllBytes();
        }
    }

    /** 0, 1 or 2 for a red, green or blue image. */
    private static int strongestChannel(ImageView view) {
        return strongestChannel(((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0));
    }

    /**
     * Reads an ARGB int with red in bits 16-23, green in 8-15 and blue in 0-7. For example,
     * 0xFF00FF00 gives red 0, green 255 and blue 0, so it returns 1; ties fall through toward
     * blue.
     */
    private static int strongestChannel(int pixel) {
        int red = (pixel >> 16) & 0xff;
        int green = (pixel >> 8) & 0xff;
        int blue = pixel & 0xff;
        return red > green && red > blue ? 0 : green > blue ? 1 : 2;
    }

    private static void idle() {
        // In paused looper mode, posted work waits in the queue until idle runs everything that is
        // due.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
