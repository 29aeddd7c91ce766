/*
 * Decodes image bytes into a bitmap shrunk by a power-of-two factor, and reads a whole stream into
 * a byte array. decodeSampledBitmap reads the same bytes twice. The first pass only fills the
 * image bounds into Options. calculateInSampleSize then turns those bounds and the wanted size
 * into a sample factor, and the second pass decodes the pixels with that factor.
 */
package com.dorvero.android.ads.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Returns 1 when the image already fits. Otherwise it halves both sides first, then doubles
     * the factor while both halves divided by it still meet the request. Example: 4000x3000 with a
     * 500x500 request gives halves 2000 and 1500. At factor 1 and 2 both still meet 500, so the
     * factor becomes 4. At 4, 1500/4 = 375 is below 500, so the loop stops and 4 is returned.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = height / 2;
            final int widthRatio = width / 2;

            // Choose the largest power of two that still gives
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            while (!(heightRatio / inSampleSize < reqHeight || widthRatio / inSampleSize < reqWidth)) {

                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(
            byte[] data, int offset,
            int length, int width, int height) {

        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, offset, length, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, width,
                    height);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, offset, length, options);

        } catch (Exception e) {
            // Exceptions from either pass, such as an offset and length outside the array, give
            // null instead of propagating.
            return null;
        }

    }

    public static byte[] readStream(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buf[] = new byte[1024];
            int len;
            // Copies the stream in 1024-byte chunks until read returns -1.
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        }
        catch (Exception e){
            // Any failure while reading gives null rather than the declared IOException.
            return null;
        }

    }

}
