/*
 * Bitmap helpers for camera images: decode a compressed Image to a Bitmap, rotate it, and encode
 * it as Base64 JPEG text, as RegisterRepository does for the registration photo.
 */
package com.telvotec.enrollment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.Image;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class JpegImageUtils {

    public static Bitmap toBitmap(Image image) {
        // Only the first plane is read, which for a JPEG-format Image holds the whole encoded
        // picture. rewind makes the copy start at position 0 even if the buffer was read before.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        ((Buffer) buffer).rewind();
        byte[] bytes = new byte[buffer.capacity()];
        buffer.get(bytes);
        // Returns null when the bytes cannot be decoded as an image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static Bitmap rotate(Bitmap imgBitmap, float angle) {
        // Returns the same instance, not a copy, for 0 and 360. Other angles, such as 90, give a
        // new bitmap with width and height swapped.
        if (angle == 0 || angle == 360) {
            return imgBitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(imgBitmap, 0, 0, imgBitmap.getWidth(), imgBitmap.getHeight(), matrix, true);
    }

    /**
     * @param quality JPEG compression quality, 0 to 100
     */
    public static String toBase64(Bitmap bitmap, int quality) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        byte[] byteArrayImage = outputStream.toByteArray();
        // Base64.DEFAULT wraps the output with line breaks.
        return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }
}
