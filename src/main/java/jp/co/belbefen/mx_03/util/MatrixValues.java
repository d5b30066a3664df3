package jp.co.belbefen.mx_03.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.view.View;

/**
 * Reads the parts of a scale-rotate-translate matrix, and measures screens and views.
 */
public class MatrixValues {

    private static float[] values(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /**
     * The scale, whatever the rotation: the length of the matrix's x axis.
     */
    public static float getScale(Matrix matrix) {
        float[] v = values(matrix);
        return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
    }

    /**
     * The rotation in whole degrees, from -179 to 180, counted against postRotate's sense as the
     * callers expect. Example: postRotate(-90) and postRotate(270) give 90.
     */
    public static float getRotation(Matrix matrix) {
        float[] v = values(matrix);
        long degrees = Math.round(Math.toDegrees(Math.atan2(v[Matrix.MSKEW_X], v[Matrix.MSCALE_X])));
        return degrees == -180 ? 180f : (float) degrees;
    }

    public static float getTranslateX(Matrix matrix) {
        return values(matrix)[Matrix.MTRANS_X];
    }

    public static float getTranslateY(Matrix matrix) {
        return values(matrix)[Matrix.MTRANS_Y];
    }

    /**
     * The whole screen in pixels, bars included, as a full-screen activity fills it.
     */
    public static Point getScreenSize(Activity activity) {
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(point);
        return point;
    }

    /**
     * The part of the screen that the app's windows get, in pixels.
     */
    public static Point getDisplaySize(Activity activity) {
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        return point;
    }

    /**
     * Lays the view out at width x height and draws it into a new transparent bitmap.
     */
    public static Bitmap getViewBitmap(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
