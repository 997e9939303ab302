package com.xiaomi.finance.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Turns an NV21 frame clockwise by 90, 180 or 270 degrees; other degrees return the frame as
     * it is. At 90 and 270 the result is height wide and width high.
     */
    public static byte[] rotate(byte[] nv21, int width, int height, int degree) {
        if (degree != 90 && degree != 180 && degree != 270) {
            return nv21;
        }
        byte[] rotated = new byte[nv21.length];
        int frameSize = width * height;
        // the Y plane, one byte a pixel, then the interleaved V/U pairs at half size
        rotatePlane(nv21, 0, rotated, 0, width, height, 1, degree);
        rotatePlane(nv21, frameSize, rotated, frameSize, width / 2, height / 2, 2, degree);
        return rotated;
    }

    private static void rotatePlane(byte[] src, int srcOffset, byte[] dst, int dstOffset,
                                    int width, int height, int sampleSize, int degree) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int to;
                if (degree == 90) {
                    to = x * height + (height - 1 - y);
                } else if (degree == 180) {
                    to = (height - 1 - y) * width + (width - 1 - x);
                } else {
                    to = (width - 1 - x) * height + y;
                }
                System.arraycopy(src, srcOffset + (y * width + x) * sampleSize,
                        dst, dstOffset + to * sampleSize, sampleSize);
            }
        }
    }

    /**
     * Turns the bitmap clockwise; the source is recycled when a new bitmap is made.
     */
    public static Bitmap rotate(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Decodes the image scaled down by a power of two while it stays at least the requested size,
     * comparing long side with long side so that the orientation does not matter.
     */
    public static Bitmap compressBitmap(Context context, Uri uri, int reqWidth, int reqHeight)
            throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, options);

        int longSide = Math.max(options.outWidth, options.outHeight);
        int shortSide = Math.min(options.outWidth, options.outHeight);
        int reqLongSide = Math.max(reqWidth, reqHeight);
        int reqShortSide = Math.min(reqWidth, reqHeight);
        int sampleSize = 1;
        while (longSide / (sampleSize * 2) >= reqLongSide && shortSide / (sampleSize * 2) >= reqShortSide) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return decode(context, uri, options);
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options)
            throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * The clockwise degree the EXIF orientation asks for: 0, 90, 180 or 270; 0 when unreadable.
     */
    public static int parseImageDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            LogUtils.e("parseImageDegree failed: " + path, e);
            return 0;
        }
    }

    public static byte[] bmpToByteArray(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /**
     * The image scaled to width x height inside a rectangle with corners of the given radius; the
     * corners are transparent.
     */
    public static Bitmap clipToRoundRectBitmap(Bitmap bitmap, int width, int height, int radius) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, rect, paint);
        return output;
    }
}
