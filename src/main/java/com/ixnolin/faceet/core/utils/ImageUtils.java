/*
 * Bitmap helpers for a face-capture pipeline: converting camera Images to Bitmaps through NV21 and
 * JPEG, cropping, downscaling to a pixel budget, grayscale conversion and Base64 JPEG encoding.
 * imageToBitmap assembles an NV21 byte array either with bulk copies or through copyPlane. It
 * caches in the shared static interleavedChroma whether the chroma planes overlap, so the first
 * image decides the copy path for all later ones.
 */
package com.ixnolin.faceet.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.media.Image;
import android.util.Base64;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public final class ImageUtils {

    /**
     * A 3x3 Laplacian kernel whose weights sum to zero, so a uniform region convolves to 0.
     */
    public static final int[][] laplacianKernel = {{0, 1, 0}, {1, -4, 1}, {0, 1, 0}};
    /**
     * Null until the first imageToBitmap call decides it; after that, every image reuses the
     * cached answer, so all frames are assumed to share one plane layout.
     */
    public static Boolean interleavedChroma;

    /**
     * Clamps the origin to zero and the size to what fits inside the bitmap. For example, left 600
     * and width 100 on a 640-wide bitmap gives offset 600 and width min(100, 40) = 40.
     */
    public static Bitmap cropBitmap(Bitmap bmp, RectF rect) {
        int pixelOffsetLeft = (int) Math.max(0, rect.left);
        int pixelOffsetTop = (int) Math.max(0, rect.top);
        int pixelWidth = (int) Math.min(rect.width(), bmp.getWidth() - pixelOffsetLeft);
        int pixelHeight = (int) Math.min(rect.height(), bmp.getHeight() - pixelOffsetTop);
        return Bitmap.createBitmap(bmp, pixelOffsetLeft, pixelOffsetTop, pixelWidth, pixelHeight);
    }

    /**
     * Only ever shrinks. When the area exceeds the budget, it solves w*h = budget while keeping
     * h/w. For example, 4000x3000 (12 MP) with a budget of 3 gives ratio 0.75, w = sqrt(3e6/0.75)
     * = 2000 and h = 1500. Otherwise the same bitmap is returned.
     */
    public static Bitmap resizeImageToDesiredResolution(Bitmap bitmap, float desiredMegaPixel) {
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        float mp = (h * w) / 1000000;
        if (mp > desiredMegaPixel) {
            float ratio = h / w;
            w = (int) Math.sqrt((desiredMegaPixel * 1E06) / ratio);
            h = (int) (ratio * w);
            Size size = new Size((int) w, (int) h);
            bitmap = scaleBitmap(bitmap, size);
        }
        return bitmap;
    }

    public static Bitmap imageToBitmap(Image image) {
        Image.Plane[] planes = image.getPlanes();
        int width = image.getWidth();
        int height = image.getHeight();


        // NV21 is a full-size Y plane followed by V/U pairs at quarter resolution. For example,
        // 640x480 needs 307200 + 2*76800 = 460800 bytes.
        int ySize = width * height;
        int uvSize = width * height / 4;
        byte[] nv21 = new byte[ySize + uvSize * 2];

        //determine whether image planes is interleaved
        if (interleavedChroma == null) {
            ByteBuffer uBuffer = planes[1].getBuffer();//Cb
            ByteBuffer vBuffer = planes[2].getBuffer();//Cr
            // Tests whether V shifted by one byte equals U minus its last byte. That holds when
            // both planes view one interleaved VU run. The saved position and limit are restored
            // afterwards, so later reads start unchanged.
            int vPosition = vBuffer.position();
            int uLimit = uBuffer.limit();
            vBuffer.position(vPosition + 1);
            uBuffer.limit(uLimit - 1);
            // The check requires exactly ySize/2 - 2 bytes left after skipping one V byte. For
            // 640x480 that is 153598, so each chroma buffer must span 153599 bytes.
            boolean readVPlus1 = vBuffer.remaining() == ySize * 2 / 4 - 2;
            // ByteBuffer.compareTo compares only the remaining bytes, so a result of 0 means the
            // shifted ranges hold identical contents.
            boolean valuesMatch = readVPlus1 && (vBuffer.compareTo(uBuffer) == 0);
            vBuffer.position(vPosition);
            uBuffer.limit(uLimit);
            interleavedChroma = valuesMatch;
        }

        if (interleavedChroma) {
            //copy Y
            planes[0].getBuffer().get(nv21, 0, ySize);
            ByteBuffer uBuffer = planes[1].getBuffer();
            ByteBuffer vBuffer = planes[2].getBuffer();
            //copy first V, then the interleaved U/V data
            vBuffer.get(nv21, ySize, 1);
            uBuffer.get(nv21, ySize + 1, ySize * 2 / 4 - 1);
        } else {
            //copy Y
            copyPlane(planes[0], width, height, nv21, 0, 1);
            //copyU
            copyPlane(planes[1], width, height, nv21, ySize + 1, 2);
            //copyV
            copyPlane(planes[2], width, height, nv21, ySize, 2);
        }

        ByteBuffer nv21Buffer = ByteBuffer.wrap(nv21);
        Bitmap bmp;
        nv21Buffer.rewind();
        int remaining = nv21Buffer.limit();
        byte[] data = new byte[remaining];
        nv21Buffer.get(data, 0, remaining);
        try {
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
            // convert YuvImage to bitmap
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Encodes the whole frame as a quality-80 JPEG and decodes it back, so the returned
            // bitmap carries JPEG compression loss.
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 80, os);
            bmp = BitmapFactory.decodeByteArray(os.toByteArray(), 0, os.size());
            os.close();
        } catch (Exception ignore) {
            return null;
        }
        return bmp;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, Size newSize) {
        return Bitmap.createScaledBitmap(bitmap, newSize.getWidth(), newSize.getHeight(), true);
    }

    public static int[][] toGrayscaleMatrix(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        int[][] grayScale = new int[h][w];
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                int index = i * w + j;
                int pix = pixels[index];
                int r = ((pix >> 16) & 0xff);
                int g = ((pix >> 8) & 0xff);
                int b = (pix & 0xff);

                // Uses luma weights 0.30/0.59/0.11 and stores an opaque ARGB gray pixel rather
                // than a bare level. For example, pure red (255,0,0) gives gray 76, stored as
                // 0xff4c4c4c.
                int gray = (int) (0.30 * r + 0.59 * g + 0.11 * b);
                grayScale[i][j] = 0xff000000 | (gray << 16) | (gray << 8) | gray;

            }
        }
        return grayScale;
    }

    public static void copyPlane(Image.Plane plane, int width, int height, byte[] data, int offset, int pixelStride) {
        ByteBuffer buffer = plane.getBuffer();
        buffer.rewind();
        // Rounds the buffer length up to whole row strides, so a final row shorter than the stride
        // still counts.
        int numRow = (buffer.limit() + plane.getRowStride() - 1) / plane.getRowStride();
        // An empty buffer has no rows, and returning here avoids dividing by zero in height /
        // numRow.
        if (numRow == 0) {
            return;
        }
        // The factor is 1 for a full-size plane and 2 for a subsampled chroma plane. For example,
        // 480 / 240 = 2 gives 320 columns for width 640.
        int scaleFactor = height / numRow;
        int numCol = width / scaleFactor;

        int outputPos = offset;
        int rowStart = 0;
        for (int row = 0; row < numRow; row++) {
            int inputPos = rowStart;
            for (int col = 0; col < numCol; col++) {
                // Absolute get leaves the buffer position untouched. The source advances by the
                // plane's pixel stride and the destination by the caller's stride.
                data[outputPos] = buffer.get(inputPos);
                outputPos += pixelStride;
                inputPos += plane.getPixelStride();
            }
            rowStart += plane.getRowStride();
        }
    }

    /**
     * Encodes at JPEG quality 100. Base64.DEFAULT inserts line breaks into the returned text.
     */
    public static String toBase64(Bitmap originalImage) {
        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        originalImage.compress(Bitmap.CompressFormat.JPEG, 100, outputBuffer);
        return Base64.encodeToString(outputBuffer.toByteArray(), Base64.DEFAULT);
    }
}
