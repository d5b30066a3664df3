/*
 * Java front end for a native image library that is loaded when the class initializes.
 * detectCorners packs DetectParams into an int array, lets the native call fill nine ints, and
 * unpacks them into a CornerResult. correctPerspective sends the corners to adjustDitectedPoints,
 * which reports an output size. It then allocates a bitmap of that size for getAdjustedImage to
 * fill.
 */
package jp.co.belbefen.mx_03.CvImgLib;

import android.graphics.Bitmap;

public final class CvImgLib {

    static {
        System.loadLibrary("CvImgLib");
    }

    /**
     * Every native call receives the values in this order: mode, focalLength, angle, below, id, flip.
     */
    private static int[] toArray(DetectParams param) {
        return new int[]{
                param.mode,
                param.focalLength,
                param.angle,
                param.below,
                param.id,
                param.flip
        };
    }

    public static native boolean getAdjustedImage(Bitmap map);

    public static CornerResult detectCorners(Bitmap input, DetectParams param) {

        int[] params = toArray(param);
        CornerResult ret = new CornerResult();
        // Slots 0 to 7 are x,y pairs in the order top-left, top-right, bottom-right, bottom-left,
        // and slot 8 is the angle. A false native result returns null, not a zeroed CornerResult.
        int[] corners = new int[9];
        if (!ditectCornerPoint(input, params, corners)) {

            return null;
        }

        ret.corners.topLeft.x = corners[0];
        ret.corners.topLeft.y = corners[1];
        ret.corners.topRight.x = corners[2];
        ret.corners.topRight.y = corners[3];
        ret.corners.bottomRight.x = corners[4];
        ret.corners.bottomRight.y = corners[5];
        ret.corners.bottomLeft.x = corners[6];
        ret.corners.bottomLeft.y = corners[7];

        ret.angle = corners[8];
        return ret;
    }

    public static native boolean ditectCornerPoint(Bitmap map, int[] params, int[] corners);

    public static native String openCVVersionString();

    public static native boolean adjustDitectedPoints(Bitmap bmap, int[] params, int[] points, int[] sizeInfo);

    public static Bitmap correctPerspective(Bitmap input, DetectParams params, CornerPoints corners) {
        Bitmap ret = null;

        int[] _params = toArray(params);
        int[] _points = new int[8];
        _points[0] = corners.topLeft.x;
        _points[1] = corners.topLeft.y;
        _points[2] = corners.topRight.x;
        _points[3] = corners.topRight.y;
        _points[4] = corners.bottomRight.x;
        _points[5] = corners.bottomRight.y;
        _points[6] = corners.bottomLeft.x;
        _points[7] = corners.bottomLeft.y;

        int[] sizeInfo = new int[2];
        boolean r = adjustDitectedPoints(input, _params, _points, sizeInfo);

        if (r) {
            // sizeInfo[0] is the width and sizeInfo[1] the height. getAdjustedImage is reached
            // only after adjustDitectedPoints returns true, and the method returns null if either
            // step returns false.
            Bitmap tmp = Bitmap.createBitmap(sizeInfo[0], sizeInfo[1], Bitmap.Config.ARGB_8888);
            if (getAdjustedImage(tmp)) {
                ret = tmp;
            }
        }

        return ret;
    }
}
