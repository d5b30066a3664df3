package jp.co.belbefen.mx_03.viewmodel;

import android.graphics.Point;

import jp.co.belbefen.mx_03.CvImgLib.CornerResult;

/**
 * The getters return the corners renamed (A from bottomRight, B from bottomLeft, C from topLeft, D
 * from topRight), each multiplied by scale. Example: bottomRight = (100, 50) at scale 2.0 gives
 * A = (200, 100). Not-found results have empty corners and scale 1.0.
 */
public class DetectionResult {
    private CornerResult corners;
    private boolean found = false;
    private float scale = 1.0f;

    public DetectionResult() {
        found = false;
        scale = 1.0f;
        corners = new CornerResult();
    }


    public Point getCornerA() {
        // 大きくしたイメージの辺の長さ = 辺の長さ * scale
        return new Point(Math.round(corners.corners.bottomRight.x * scale), Math.round(corners.corners.bottomRight.y * scale));
    }
    public Point getCornerB() {
        // 大きくしたイメージの辺の長さ = 辺の長さ * scale
        return new Point(Math.round(corners.corners.bottomLeft.x * scale), Math.round(corners.corners.bottomLeft.y * scale));
    }
    public Point getCornerC() {
        // 大きくしたイメージの辺の長さ = 辺の長さ * scale
        return new Point(Math.round(corners.corners.topLeft.x * scale), Math.round(corners.corners.topLeft.y * scale));
    }
    public Point getCornerD() {
        // 大きくしたイメージの辺の長さ = 辺の長さ * scale
        return new Point(Math.round(corners.corners.topRight.x * scale), Math.round(corners.corners.topRight.y * scale));
    }

    public boolean isFound() {
        return found;
    }

    public void set(boolean found, CornerResult corners, float scale) {
        this.found = found;
        this.corners = corners;
        this.scale = scale;
    }
}
