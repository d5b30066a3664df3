/*
 * Serializable set of six int settings that CvImgLib.toArray hands to native calls in a fixed
 * order.
 */
package jp.co.belbefen.mx_03.CvImgLib;

import java.io.Serializable;

public class DetectParams implements Serializable {

    public int mode = 0;
    public int focalLength = 29;
    public int angle = 0;
    public int below = 0;
    public int id = 3;
    public int flip = 0;
}
