/*
 * Holds four corner points and an angle. scale() builds a new instance that multiplies each x by x
 * and each y by y and copies the angle unchanged.
 */
package jp.co.belbefen.mx_03.CvImgLib;

public class CornerResult {

    public CornerPoints corners = new CornerPoints();
    public int angle = 0;

    public CornerResult() {

    }

    public CornerResult scale(float x, float y) {

        CornerResult ret = new CornerResult();
        // The cast truncates toward zero. For example, with x = 0.5, a corner x of 101 becomes 50.
        ret.corners.topLeft.x = (int) (corners.topLeft.x * x);
        ret.corners.topLeft.y = (int) (corners.topLeft.y * y);
        ret.corners.topRight.x = (int) (corners.topRight.x * x);
        ret.corners.topRight.y = (int) (corners.topRight.y * y);
        ret.corners.bottomRight.x = (int) (corners.bottomRight.x * x);
        ret.corners.bottomRight.y = (int) (corners.bottomRight.y * y);
        ret.corners.bottomLeft.x = (int) (corners.bottomLeft.x * x);
        ret.corners.bottomLeft.y = (int) (corners.bottomLeft.y * y);
        ret.angle = angle;
        return ret;
    }
}
