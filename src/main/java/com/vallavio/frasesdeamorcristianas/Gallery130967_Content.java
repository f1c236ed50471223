/*
 * Shows one photo at full size. onCreate builds the asset path from the intent's position, tags
 * the image view with that path and asks the shared loader for the image. A cached image is shown
 * at once; otherwise the started ImageLoadTask shows it once it is decoded.
 */
package com.vallavio.frasesdeamorcristianas;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * A photo's own screen: the full photo at the gallery position given under "index_position".
 */
public class Gallery130967_Content extends AndromoActivity {
    private static final String IMAGE_FOLDER = "Gallery130967/";
    private static final String ALBUM_DATA_FOLDER = "gallery_754421_571259_130967/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery130967_activity_title);

        // A missing extra means position 0, and a position beyond the photo-file array throws.
        int position = getIntent().getIntExtra("index_position", 0);
        String url = IMAGE_FOLDER + ALBUM_DATA_FOLDER
                + getResources().getStringArray(R.array.Gallery130967_photo_files)[position];
        ImageView photo = findViewById(R.id.photo);
        // The tag records which url the view is waiting for, and ImageLoadTask shows its result
        // only while the tag still matches.
        photo.setTag(url);
        BitmapDrawable cachedImage = ImageLoader.getInstance(this).load(url, new ImageLoadTask(photo, url));
        if (cachedImage != null) {
            photo.setImageDrawable(cachedImage);
            // A cached image leaves nothing pending, so the tag is cleared, just as ImageLoadTask
            // does after showing one.
            photo.setTag(null);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content);
    }
}
