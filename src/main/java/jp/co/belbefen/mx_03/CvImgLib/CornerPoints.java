package jp.co.belbefen.mx_03.CvImgLib;

import android.graphics.Point;

/**
 * The four corners of a detected board, in pixels of the image they were found in.
 */
public class CornerPoints {

    public Point topLeft = new Point();
    public Point topRight = new Point();
    public Point bottomRight = new Point();
    public Point bottomLeft = new Point();
}
