package com.vallavio.frasesdeamorcristianas;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an asset image off the main thread and caches it. The image is shown only while the
 * view's tag still equals the url, since a recycled view may be waiting for another one by then.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
    private final ImageView imageView;
    private final String url;

    public ImageLoadTask(ImageView imageView, String url) {
        this.imageView = imageView;
        this.url = url;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        ImageLoader loader = ImageLoader.getInstance(imageView.getContext());
        try (InputStream stream = loader.context.getAssets().open(url)) {
            BitmapDrawable image = new BitmapDrawable(loader.context.getResources(),
                    BitmapFactory.decodeStream(stream));
            loader.put(url, image);
            return image;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable image) {
        if (image != null && url.equals(imageView.getTag())) {
            imageView.setImageDrawable(image);
            imageView.setTag(null);
        }
    }
}
