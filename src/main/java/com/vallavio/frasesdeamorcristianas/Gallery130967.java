/*
 * Shows a grid or list of photo thumbnails whose file names come from a string-array resource, and
 * loads each one from the app's assets. Tapping a thumbnail opens a detail activity at that
 * position. Long-pressing offers a context menu to set the image as wallpaper or to share it. The
 * menu item's id carries the adapter position and its group id picks the action. The wallpaper
 * path first saves the position and checks the storage permission, so it may resume only in
 * onRequestPermissionsResult. It then either streams the asset straight to WallpaperManager or
 * copies it into the public Pictures folder, registers it with MediaStore and offers a "set as"
 * chooser. A receiver registered in onCreate and unregistered in onDestroy reads the
 * wallpaperPending flag to show a success toast.
 */
package com.vallavio.frasesdeamorcristianas;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class Gallery130967 extends AndromoActivity {
    /**
     * One helper shared by every instance of this activity; only isParentReachable uses it, to ask
     * about the current theme.
     */
    private static AndromoActivity.ThemeHelper sHelper = new AndromoActivity.ThemeHelper();
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    Gallery130967.PhotoAdapter adapter;
    /**
     * -1 means "not loaded yet", so onCreate asks ConfigHelper only the first time.
     */
    int configValue = -1;

    /**
     * IMAGE_FOLDER followed by ALBUM_DATA_FOLDER forms the asset-relative prefix for every photo
     * path, for thumbnails, wallpaper copies and shares alike.
     */
    private static final String IMAGE_FOLDER = "Gallery130967/";
    private static final String ALBUM_DATA_FOLDER = "gallery_754421_571259_130967/";
    /**
     * Holds the chosen position across the asynchronous permission request, because
     * onRequestPermissionsResult gets no position of its own.
     */
    private int selectedPosition;
    /**
     * Set to 2 just before a request; it must stay equal to the case handled in
     * onRequestPermissionsResult or a granted request is ignored.
     */
    int permissionRequestCode;
    private int pendingPosition = -1;

    /**
     * Evaluated once when the activity is constructed; it decides whether the wallpaper menu entry
     * is added and whether applyWallpaper does anything.
     */
    private boolean wallpaperEnabled = !PlatformFeatures.isWallpaperDisabled();
    private boolean shareEnabled = true; // Share images
    /**
     * True only while a direct WallpaperManager.setStream call is in flight, so the receiver
     * toasts for this app's own direct sets and not for chooser-based or outside changes.
     */
    private boolean wallpaperPending = false;
    /**
     * The same instance must be passed to registerReceiver in onCreate and unregisterReceiver in
     * onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * thumbSize and columnCount stay zero until onCreate measures the screen; view holders read
     * thumbSize when they size their image.
     */
    private int thumbSize = 0;
    private int columnCount = 0;
    private int layoutMode = 1; // 0 = list, 1 = grid

    /**
     * Non-static so it can read and clear the activity's wallpaperPending flag; clearing it limits
     * each direct set to one toast.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    public Gallery130967() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery130967_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when the theme helper reports the "material"
        // theme for this activity.
        return sHelper.usesTheme(Gallery130967.this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get notified when wallpaper is in place
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before any wallpaper can be set, so a change made from this screen is always
        // heard while the activity lives.
        registerReceiver(wallpaperReceiver, intentFilter);

        if (configValue == -1) {
            configValue = ConfigHelper.getConfigValue(this);
        }
        
        // Title bar
        setToolbarTitle(R.string.Gallery130967_activity_title);

        // Content View
        recyclerView = findViewById(R.id.recycler);
        // If the layout has no recycler view, sizing and the adapter are skipped entirely and
        // adapter stays null.
        if (recyclerView != null) {
            Point screenSize = new Point();
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            screenSize.x = display.getWidth();
            screenSize.y = display.getHeight();
            // Starts from a third of the shorter side, then rounds the column count up. Example at
            // 1080x1920: min(360, 640) = 360 and 1080 / 360 = 3 exactly, so there are 3 columns of
            // 360. At 1000x2000: 333, then 1000 / 333 = 3, which is below 3.003, so 4 columns.
            thumbSize = Math.min(screenSize.x / 3, screenSize.y / 3);
            columnCount = screenSize.x / thumbSize;
            // Integer division drops the remainder; comparing against the exact double ratio is
            // true whenever a remainder existed, and then one more column is added.
            if (columnCount < (double) screenSize.x / thumbSize) {
                columnCount++;
            }
            // Recomputed from the final column count so the row fills the width without
            // overflowing; in the 1000-pixel example this gives 1000 / 4 = 250.
            thumbSize = screenSize.x / columnCount;

            recyclerView.setHasFixedSize(true); // Improves performance

            // layoutMode 1 gives a grid with the computed columns; 0 and any unknown value fall
            // back to a single-column list.
            switch (layoutMode) {
                case 0:
                    layoutManager = new LinearLayoutManager(Gallery130967.this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(Gallery130967.this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(Gallery130967.this);
            }
            recyclerView.setLayoutManager(layoutManager);
            adapter = new Gallery130967.PhotoAdapter(Gallery130967.this);
            // The 4.0F spacing decoration is only added in grid mode, where items sit side by
            // side.
            if (layoutMode == 1) {
                recyclerView.addItemDecoration(new ItemSpacingDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(adapter);
        }

        // Advertising
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.setupAds(this, adLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bReturn = false;

        // Only a default branch exists, so every options item is delegated to the superclass.
        switch (item.getItemId()) {
            default:
                bReturn = super.onOptionsItemSelected(item);
                break;
        }

        return bReturn;
    }

    /**
     * Non-static inner adapter: it uses the activity's resources, thumbSize and feature flags
     * directly. Its names come from the index array, while getImagePath reads a separate full-size
     * array, so the two arrays must list photos at matching positions.
     */
    public final class PhotoAdapter extends RecyclerView.Adapter {
        private ImageLoader imageLoader = null;
        private final LayoutInflater inflater;
        private Context context;
        int photoArrayId = R.array.Gallery130967_photo_index_files;
        Resources resources = getResources();
        /**
         * Field initializers run before the constructor body, so the name array is read once from
         * the activity's resources and fixed for the adapter's lifetime.
         */
        String[] photoFiles = resources.getStringArray(photoArrayId);

        public PhotoAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);

            // imageLoader starts as null, so the shared instance from ImageLoader.getInstance is
            // fetched here and used by onBindViewHolder.
            if (imageLoader == null) {
                imageLoader = ImageLoader.getInstance(context);
            }
        }

        @Override
        public final int getItemCount() {
            // One row per array entry, with no filtering; blank names still occupy a slot.
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast relies on every holder coming from onCreateViewHolder in this adapter.
            Gallery130967.PhotoAdapter.PhotoViewHolder thisHolder = (Gallery130967.PhotoAdapter.PhotoViewHolder) holder;
            if (thisHolder != null && null != thisHolder.thumbnail) {
                String url = IMAGE_FOLDER + ALBUM_DATA_FOLDER + photoFiles[position];
                ImageLoadTask task = new ImageLoadTask(thisHolder.thumbnail, url);
                // The tag records which URL this recycled view is now waiting for. load either
                // returns a cached drawable at once or null, leaving the task it was given to fill
                // the view.
                thisHolder.thumbnail.setTag(url);
                BitmapDrawable cachedImage = imageLoader.load(url, task);
                if (cachedImage != null) {
                    // With a cache hit the image is applied here and the tag cleared, since
                    // nothing is pending for this view.
                    thisHolder.thumbnail.setImageDrawable(cachedImage);
                    thisHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing the parent with attachToRoot false lets the entry get layout params suited
            // to the RecyclerView, without attaching it, which the RecyclerView does itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            return new Gallery130967.PhotoAdapter.PhotoViewHolder(view);
        }

        public final class PhotoViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;

            public PhotoViewHolder(View itemView) {
                super(itemView);

                itemView.setOnClickListener(this);

                // A context menu listener is only installed when at least one entry would be
                // offered; otherwise a long press opens no menu.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Forces each thumbnail to a thumbSize square, so the row of squares spans the
                    // screen width computed in onCreate.
                    thumbnail.setLayoutParams(
                            new LinearLayout.LayoutParams(thumbSize, thumbSize));
                }
            }

            @Override
            public final void onClick(View v) {
                // The holder's current adapter position is what the detail screen receives as the
                // "index_position" extra.
                int position = getAdapterPosition();

                Class intentClass;
                try {
                    // The target activity is looked up by name at runtime; if the class cannot be
                    // found the exception is swallowed and the tap does nothing.
                    intentClass = Class.forName("com.vallavio.frasesdeamorcristianas.Gallery130967_Content");
                    Intent intent = new Intent(Gallery130967.this, intentClass);
                    // With CLEAR_TOP, an existing instance of the detail activity in the task has
                    // the activities above it removed instead of stacking a new copy on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("index_position", position);
                    ActivityLauncher.launch(Gallery130967.this, intent);
                } catch (ClassNotFoundException e) {
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    // The item id carries the adapter position and the group carries the action: 1
                    // means wallpaper and 3 means share, which is how onContextItemSelected
                    // decodes them.
                    menu.add(1, position, 0,
                            R.string.photo_context_menu_wallpaper); // First 1 is 'group', last is order in group
                }
                if (shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    private Uri copyImageToStorage(int which, boolean requestFileName) {

        String filePath = getImagePath(which);
        if (filePath != "") {
            Uri imageUri = Uri.parse(filePath);

            if (imageUri != null) {
                String filename = imageUri
                        .getLastPathSegment();
                // The format keeps the dot, so an asset named "photo.png" gives ".png".
                String format = filename.substring(filename.lastIndexOf("."));

                // When a file name is requested, the base name becomes "wallpaper" and the
                // extension is kept, so "photo.png" is saved as "wallpaper.png", or as
                // "wallpaper1.png" and so on if that name is taken.
                if (requestFileName) {
                    if (filename != null && !"".equals(filename)) {
                        format = filename.substring(filename.lastIndexOf("."));
                        filename = "wallpaper";
                    } else {                 // Probably never called, but just in case
                        format = ".jpg";
                        filename = "wallpaper";
                    }
                } else if (filename == null || "".equals(filename)) {
                    // Probably never called, but just in case
                    format = ".jpg";
                    filename = "image";
                }

                // Find target Pictures directory
                File fileDir;
                // The public Pictures directory API is used from FROYO on; older versions build
                // the same path by hand under external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    fileDir = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Frases de Amor Cristianas");
                } else {
                    fileDir = new File(
                            Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                                    + File.separator + "Frases de Amor Cristianas");
                }

                // The subfolder is created on first use, so later copies land beside earlier ones.
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                String outputPath = fileDir.getAbsolutePath();
                if (outputPath != null) {
                    outputPath = uniqueFilePath(outputPath, filename, format);
                }

                Uri outputUri = null;
                File outputFile = null;
                if (outputPath != null) {
                    outputUri = Uri.parse(outputPath);
                    if (outputUri != null) {
                        outputFile = new File(outputUri.getPath());
                    }
                }
                if (outputFile != null) {
                    // Copy asset image to output
                    try {
                        // openFd works only on uncompressed assets; a compressed asset throws an
                        // IOException and ends in the catch below.
                        AssetFileDescriptor fileDesc = this.getResources().getAssets()
                                .openFd(filePath);
                        copyAssetToFile(fileDesc, outputFile);

                        // Scan the new file
                        sendBroadcast(
                                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri));
                    } catch (IOException e) {
                        // Unable to extract, just give up
                        e.printStackTrace();
                        // A partly written file is removed and null returned, so callers treat the
                        // copy as failed.
                        outputFile.delete();
                        outputUri = null;
                    }
                }

                // Return new URI if possible
                return outputUri;
            }
        }

        return null;
    }

    /**
     * Reads the full-size photo array, not the adapter's index array; which must be a valid index
     * into it. A blank entry yields an empty path, which callers check for before using it.
     */
    private String getImagePath(int which) {
        String filePath;

        String[] photoFiles = getResources()
                .getStringArray(R.array.Gallery130967_photo_files);

        if (!"".equals(photoFiles[which])) {
            filePath = IMAGE_FOLDER + ALBUM_DATA_FOLDER + photoFiles[which];
        } else {
            filePath = "";
        }
        return filePath;
    }

    private static String uniqueFilePath(final String path, final String fileName,
            final String format) {
        int i = 0;
        String currentName = fileName + format;
        File file = new File(path, currentName);
        while (file.exists()) {
            i++;
            currentName = fileName + i + format;
            file = new File(path, currentName);
        }
        return "file://" + path + File.separator + currentName;
    }

    /**
     * Copies in 8 KB chunks until read returns -1. Failures are logged and rethrown, so
     * copyImageToStorage can delete the partial output, and both streams are closed in the finally
     * block.
     */
    private static void copyAssetToFile(final AssetFileDescriptor fileDescriptor, final File result)
            throws IOException {
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            int bytesRead;
            inputStream = new BufferedInputStream(fileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(result));
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Sets the wallpaper in one of two ways: a direct WallpaperManager stream, or a copy
     * registered in MediaStore and offered through a "set as" chooser. The chooser path falls back
     * to the direct stream when no app can handle it.
     */
    private void applyWallpaper(int which) {
        if (wallpaperEnabled) {
            Uri wallpaperUri = null;

            // The direct stream is used only before GINGERBREAD, and only when WallpaperHelper
            // does not prefer a chooser; every other case takes the copy-and-chooser branch.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperHelper
                    .prefersChooser()) {
                // Open the stream to the image
                String filePath = getImagePath(which);
                if (filePath != "") {
                    try (InputStream fileStream = this.getResources().getAssets().open(filePath)) {
                        // Set before setStream so that the wallpaper-changed broadcast finds it
                        // true and the receiver shows the success toast.
                        wallpaperPending = true;

                        // set wallpaper with IO error handling
                        WallpaperManager.getInstance(Gallery130967.this)
                                .setStream(fileStream);
                        getActivityTitleForAnalytics();

                    } catch (IOException e) {
                        // Cleared on failure so a later wallpaper change that has nothing to do
                        // with this call shows no success toast.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (wallpaperEnabled) {
                String filePath = getImagePath(which);
                if (filePath != "") {
                    // Copy image from assets to SD card
                    Uri outputUri = copyImageToStorage(which, true);
                    if (outputUri == null) {
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    File outputFile = new File(outputUri.getPath());
                    // The absolute path is what MediaStore keeps in its DATA column, so it is the
                    // key for the lookup below.
                    String absolutePath = outputFile.getAbsolutePath();

                    ContentResolver cr = getContentResolver();
                    // Looks for an existing media row for this exact file, so a known image is
                    // reused rather than inserted again.
                    Cursor cursor = cr.query(
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{android.provider.MediaStore.MediaColumns._ID},
                            android.provider.MediaStore.MediaColumns.DATA + "=? ",
                            new String[]{absolutePath}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                        // Builds the item's content Uri from its row id; id 42, for example, gives
                        // the images collection Uri followed by "/42".
                        wallpaperUri = Uri.withAppendedPath(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (outputFile.exists()) {
                        // Content provider does not know about it, so add an entry.
                        ContentValues values = new ContentValues();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            // Before Q the new entry is pointed straight at the copied file
                            // through its path.
                            values.put(MediaStore.Images.Media.DATA, absolutePath);
                        } else {
                            // From Q on the provider refuses a given path and names the entry's
                            // file itself, so the entry is made by name and folder and the copy
                            // is written into it.
                            values.put(MediaStore.Images.Media.DISPLAY_NAME, outputFile.getName());
                            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                                    Environment.DIRECTORY_PICTURES + File.separator + "Frases de Amor Cristianas");
                        }
                        wallpaperUri = getContentResolver()
                                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        // On Q and later the inserted entry starts empty, so the copy's bytes are
                        // written into it; a write failure is only logged and the Uri is still
                        // offered.
                        if (wallpaperUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            try (OutputStream outputStream = cr.openOutputStream(wallpaperUri, "w")) {
                                Files.copy(outputFile.toPath(), outputStream);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Closed after both branches, since the insert branch can also be reached with
                    // a non-null cursor that had no rows.
                    if (cursor != null) {
                        cursor.close();
                    }

                    // Activate system wallpaper selection
                    if (wallpaperUri != null) {
                        // ATTACH_DATA with an image type lets the user pick an app that can use
                        // the picture, such as a wallpaper setter. The "mimeType" extra repeats
                        // the type for handlers that read it from extras.
                        Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        setAsIntent.setDataAndType(wallpaperUri, "image/*");
                        setAsIntent.putExtra("mimeType", "image/*");

                        // The grant flags let the chosen app open the MediaStore Uri it receives.
                        setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        Intent chooserIntent = Intent.createChooser(setAsIntent,
                                getString(R.string.set_as_chooser_title));
                        // NEW_TASK launches the chooser as its own task rather than inside this
                        // activity's task.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getActivityTitleForAnalytics();
                        try {
                            this.startActivity(chooserIntent);
                        } catch (ActivityNotFoundException e) {
                            if (WallpaperHelper.hasFallbackHandler()) {
                                WallpaperHelper.handleFallback(Gallery130967.this);
                            } else {
                                try {
                                    // open the stream to the image
                                    if (filePath != "") {
                                        try (InputStream fileStream = this.getResources()
                                                    .getAssets().open(filePath)) {
                                            // As in the direct branch, the flag is raised before
                                            // setStream so the receiver reports success.
                                            wallpaperPending = true;

                                            // set wallpaper with IO error handling
                                            WallpaperManager
                                                    .getInstance(Gallery130967.this)
                                                    .setStream(fileStream);
                                            getActivityTitleForAnalytics();

                                        } catch (IOException eio) {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException eException) {
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    // Share the image
    private Intent shareImage(int which) {
        // Returns a chooser intent for sharing, or null when sharing is off or the array entry is
        // blank; the caller starts it only when it is non-null.
        Intent intent = null;

        if (shareEnabled) {
            // Share via intent
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            // The MIME type is always image/jpeg, whatever the asset's actual extension.
            sharingIntent.setType("image/jpeg");

            String filePath = getImagePath(which);
            if (filePath != "") {
                // The stream is a content Uri under the app's FileAssetProvider authority with the
                // asset path appended, so no copy on disk is needed for sharing.
                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(
                        "content://com.vallavio.frasesdeamorcristianas.provider.FileAssetProvider/"
                                + filePath));
                intent = Intent
                        .createChooser(sharingIntent, getString(R.string.share_using));
            }
        }

        return intent;
    }

    /**
     * The item id is the adapter position set in onCreateContextMenu, and the group id selects the
     * action: 1 for wallpaper, 3 for share.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean bReturn;
        boolean bFound = true;
        int selected = item.getItemId();
        // An id of NO_POSITION is the position a holder reports when it is not bound to an item.
        // Such an item is not handled here and goes to the superclass.
        if (selected != RecyclerView.NO_POSITION) {
            int group = item.getGroupId();
            switch (group) {
                case 1:
                    if (wallpaperEnabled) {
                        // Check storage permissions first
                        permissionRequestCode = 2;
                        selectedPosition = selected;
                        // With the permission already granted, the wallpaper is applied at once
                        // and no request is made.
                        if (ContextCompat
                                .checkSelfPermission(this,
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            // Permission is not granted
                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // Show an explanation to the user *asynchronously* -- don't block
                                // this thread waiting for the user's response! After the user
                                // sees the explanation, try again to request the permission.
                                String message = getString(
                                        com.vallavio.frasesdeamorcristianas.R.string.file_save_permission_request);
                                // One listener serves both buttons: only OK sends the permission
                                // request, and Cancel drops the action without applying anything.
                                DialogInterface.OnClickListener listenerPermission =
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                                switch (whichButton) {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        ActivityCompat.requestPermissions(
                                                                Gallery130967.this,
                                                                new String[]{
                                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                permissionRequestCode);
                                                        break;
                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                    default:
                                                        break;
                                                }
                                            }
                                        };
                                new android.support.v7.app.AlertDialog.Builder(
                                        this)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok, listenerPermission)
                                        .setNegativeButton(android.R.string.cancel, listenerPermission)
                                        .create()
                                        .show();
                            } else {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                            }
                        } else {
                            // Only reached when the storage permission is already held.
                            applyWallpaper(selected);
                        }
                    }
                    break;
                // Group 2 is never added to the menu, so it is consumed here with no action.
                case 2:
                    break;
                case 3:      // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        // shareImage may still return null for a blank entry, so the result is
                        // checked before starting it.
                        if (shareEnabled) {
                            shareIntent = shareImage(selected);
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    // Any other group is left to the superclass, which decides the return value.
                    bFound = false;
            }
            if (!bFound) {
                bReturn = super.onContextItemSelected(item);
            } else {
                bReturn = true;
            }
        } else {
            bReturn = super.onContextItemSelected(item);
        }
        return bReturn;
    }

    /**
     * Only request code 2 is handled here, and it resumes the wallpaper action saved in
     * selectedPosition. grantResults can be empty if the request was interrupted, and a denial
     * does nothing and shows no message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted
                    applyWallpaper(selectedPosition);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
