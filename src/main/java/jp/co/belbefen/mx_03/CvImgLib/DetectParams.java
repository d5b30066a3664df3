package jp.co.belbefen.mx_03.CvImgLib;

import java.io.Serializable;

/**
 * Serializable so it can travel in a Bundle; these defaults hold until a caller changes them.
 */
public class DetectParams implements Serializable {

    public int param1 = 0;
    public int param2 = 29;
    public int param3 = 0;
    public int param4 = 0;
    public int param5 = 3;
    public int param6 = 0;
}
