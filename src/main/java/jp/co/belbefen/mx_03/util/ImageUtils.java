package jp.co.belbefen.mx_03.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {

    /**
     * The bitmap turned clockwise by degrees (negative turns it back); the same bitmap for a whole
     * turn, null for null.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (bitmap == null) {
            return null;
        }
        if (degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes the bitmap as JPEG; false for no bitmap or a failed write.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        return save(bitmap, file, Bitmap.CompressFormat.JPEG);
    }

    /**
     * Writes a drawn layer as PNG, so that what is not drawn stays transparent when it is laid
     * over an image.
     */
    public static boolean saveView(Bitmap bitmap, File file) {
        return save(bitmap, file, Bitmap.CompressFormat.PNG);
    }

    private static boolean save(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 95, out);
        } catch (IOException e) {
            Logger.log(e.toString());
            return false;
        }
    }

    /**
     * The Exif orientation tag of a JPEG file (1 to 8), ExifInterface.ORIENTATION_NORMAL when it
     * has none or cannot be read.
     */
    public static int getExifOrientation(String path) {
        try {
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Logger.log(e.toString());
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Turns and mirrors the bitmap as its Exif orientation says, so that it stands upright.
     */
    public static Bitmap applyOrientation(Bitmap bitmap, int orientation) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1f, -1f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate(90f);
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(-90f);
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(-90f);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Decodes the image behind a uri with its shorter side brought down to requestedSize (a smaller
     * image keeps its size), then stands it upright by its Exif orientation. Null when it cannot be
     * read.
     */
    public static Bitmap loadBitmap(Context context, Uri uri, int requestedSize, int orientation) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int shorter = Math.min(options.outWidth, options.outHeight);
            if (shorter <= 0) {
                return null;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (shorter / (options.inSampleSize * 2) >= requestedSize) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                return null;
            }
            float scale = (float) requestedSize / Math.min(bitmap.getWidth(), bitmap.getHeight());
            if (scale < 1f) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true);
            }
            return applyOrientation(bitmap, orientation);
        } catch (IOException | SecurityException e) {
            Logger.log(e.toString());
            return null;
        }
    }

    /**
     * Cuts the rectangle (in the source's pixels, kept within the image) out of the source image
     * into a JPEG; false when nothing of it lies on the image or a file fails.
     */
    public static boolean cropImage(File source, File destination, int left, int top, int right, int bottom) {
        return cropRotateImage(source, destination, left, top, right, bottom, 0);
    }

    /**
     * Like cropImage, then turns the cut-out by rotation degrees (clockwise; negative turns left).
     */
    public static boolean cropRotateImage(File source, File destination, int left, int top, int right, int bottom,
                                          int rotation) {
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
        if (bitmap == null) {
            return false;
        }
        Rect rect = new Rect(left, top, right, bottom);
        if (!rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return false;
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
        return saveBitmap(rotate(cropped, rotation), destination);
    }
}
