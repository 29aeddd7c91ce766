package com.dorvero.android.ads.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvero.android.ads.util.Utility;

/**
 * One image of an ad and where it shows: in an ImageView at a size in dp, or as the whole content
 * of a layout (a GIF asset). Bytes already cached for it are used instead of downloading it.
 */
public class NativeImageDownload {

    /**
     * Package-private so that ImageLoader can choose between cached bytes and a download.
     */
    final String url;
    final byte[] cachedBytes;
    private ImageView imageView;
    private ViewGroup layout;
    private int widthDp;
    private int heightDp;

    public NativeImageDownload(String url, ImageView imageView, int widthDp, int heightDp, byte[] cachedBytes) {
        this.url = url;
        this.imageView = imageView;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
        this.cachedBytes = cachedBytes;
    }

    /**
     * @param gif the asset is a GIF, shown as the layout's content (its first frame)
     */
    public NativeImageDownload(String url, ViewGroup layout, boolean gif, byte[] cachedBytes) {
        // Here widthDp and heightDp stay 0, so decode() reads the image at full size.
        this.url = url;
        this.layout = layout;
        this.cachedBytes = cachedBytes;
    }

    /**
     * Decodes the image no larger than needed for its view; null when the bytes are no image.
     */
    Bitmap decode(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only outWidth and outHeight and allocates no pixels. When the bytes
        // are no image, both are -1 and the loop below does not run.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // Sizes of 0 or less turn the downsampling off.
        int width = Utility.convertDpToPixel(widthDp);
        int height = Utility.convertDpToPixel(heightDp);
        options.inSampleSize = 1;
        // For example, a 1280x800 image for a 320x200 px view is decoded at a quarter: 320x200.
        while (width > 0 && height > 0 && options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            // The factor doubles only while the next halving still covers the view in both
            // dimensions, so the bitmap never drops below the view's size.
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // The second pass decodes the pixels at the chosen factor. BitmapFactory returns null when
        // the bytes cannot be decoded.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    void show(Bitmap bitmap) {
        // An ImageView target only gets the bitmap. A layout target gets its content replaced
        // below.
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        ImageView image = new ImageView(layout.getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(bitmap);
        // The old content is removed first, so showing an image again does not stack views.
        layout.removeAllViews();
        layout.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setVisibility(View.VISIBLE);
    }
}
