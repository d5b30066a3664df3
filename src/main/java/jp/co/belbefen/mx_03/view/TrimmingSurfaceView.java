/*
 * Shows a resizable crop rectangle on a transparent surface layered above the window, kept inside
 * a fixed region given at construction. A press is classified as a corner, edge-midpoint, interior
 * or outside hit. Each later move shifts edges, clamped to the region and a minimum size, and
 * corner drags roughly keep the height-to-width ratio taken at the press. A background thread
 * started in surfaceCreated redraws the shading and handles from the shared trim fields at
 * intervals from the timer, and surfaceDestroyed stops and joins it. getTrimmingRect reports the
 * current rectangle.
 */
package jp.co.belbefen.mx_03.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.TimeUnit;

import jp.co.belbefen.mx_03.util.FrameTimer;
import jp.co.belbefen.mx_03.util.Logger;

/**
 * トリミング用サーフェースビュー
 */
public class TrimmingSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    /**
     * デバッグログ用TAG
     */
    public static final String TAG = TrimmingSurfaceView.class.getSimpleName();

    /**
     * Taken in the constructor; used to register the callbacks and to lock the canvas for each
     * frame.
     */
    private SurfaceHolder holder;
    /**
     * Drawing thread; run keeps looping while this is non-null, and volatile lets the loop see the
     * null written by surfaceDestroyed.
     */
    private volatile Thread thread;
    /**
     * Created in surfaceCreated.
     */
    private Handler handler;
    /**
     * When true, run skips drawing but keeps looping; surfaceDestroyed sets it before releasing
     * the thread.
     */
    volatile boolean stopped;

    /** 領域左上X座標 */
    private int minLeft = 0;
    /** 領域左上Y座標 */
    private int minTop = 0;
    /** 領域右下X座標 */
    private int maxRight = 0;
    /** 領域右下Y座標 */
    private int maxBottom = 0;
    /** 長方形の幅 */
    private int frameWidth = 0;
    /** 長方形の高さ */
    private int frameHeight = 0;

    /** トリミング枠左上X座標 */
    private int trimLeft = 0;
    /** トリミング枠左上Y座標 */
    private int trimTop = 0;
    /** トリミング枠右下X座標 */
    private int trimRight = 0;
    /** トリミング枠右下Y座標 */
    private int trimBottom = 0;

    /** ディスプレイ密度 */
    private float density;
    /** コーナー長 */
    private final int cornerLength;
    /** コーナー太さ */
    private final int cornerThickness;
    /**
     * Thickness of the thin inner handle lines, 1.5 dp truncated to whole pixels, e.g. 3 px at
     * density 2 or 4 px at density 3.
     */
    private final int lineWidth;

    /** 枠移動停止 */
    private static final int AREA_NONE = -1;
    /** 枠内 */
    private static final int AREA_MOVE = 100;
    /** 左上 */
    private static final int AREA_LU = 36;
    /** 上中 */
    private static final int AREA_TC = 34;
    /** 右上 */
    private static final int AREA_RU = 33;
    /** 左中 */
    private static final int AREA_LC = 20;
    /** 右中 */
    private static final int AREA_RC = 17;
    /** 左下 */
    private static final int AREA_LD = 12;
    /** 中下 */
    private static final int AREA_BC = 10;
    /** 右下 */
    private static final int AREA_RD = 9;

    /** 枠変更位置 */
    private int dragMode = AREA_NONE;
    /** 最終タッチ座標X */
    private float lastTouchX = 0.0f;
    /** 最終タッチ座標Y */
    private float lastTouchY = 0.0f;

    /** アスペクト比[高さ/幅] */
    private float aspectRatio = 1.0f;

    /**
     * Size of the trim rectangle captured on a corner press; their ratio becomes aspectRatio.
     */
    private float rectWidth = 0.0f;
    private float rectHeight = 0.0f;

    /**
     * Trim edges captured on a corner press; corner drags compute new edges from these rather than
     * from the previous move.
     */
    private int startLeft = 0;
    private int startTop = 0;
    private int startRight = 0;
    private int startBottom = 0;

    /**
     * X of the corner press; only the horizontal distance from it drives corner resizing, and the
     * vertical change is derived through aspectRatio.
     */
    private float downX = 0.0f;

    /**
     * Supplies the pause between redraws in run through getSleepNanos.
     */
    private FrameTimer timer = new FrameTimer(30);

    /**
     * Minimum trim size in pixels, applied to both width and height, and also the reach around a
     * dragged corner within which a corner drag step is applied.
     */
    private static final int MIN_WIDTH = 160;

    /**
     * width and height set the surface buffer size. frameLeft, frameTop, frameWidth and
     * frameHeight give the region the trim rectangle must stay inside, and the rectangle starts
     * out covering all of it.
     */
    public TrimmingSurfaceView(Context context, int width, int height, int frameLeft, int frameTop, int frameWidth, int frameHeight) {
        super(context);

        // The handle sizes below are in dp scaled by this; the touch reach values and the 40 px
        // handle inset are raw pixels.
        density = getResources().getDisplayMetrics().density;

        cornerLength = (int) (25 * density);
        cornerThickness = (int) (5 * density);
        lineWidth = (int) (1.5 * density);

        // 左上X座標
        this.minLeft = frameLeft;
        // 左上Y座標
        this.minTop = frameTop;

        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;

        // 右下X座標
        this.maxRight = frameLeft + frameWidth;
        // 右下Y座標
        this.maxBottom = frameTop + frameHeight;

        // 処理対象領域の座標をトリミング枠に
        this.trimLeft = frameLeft;
        this.trimTop = frameTop;
        this.trimRight = maxRight;
        this.trimBottom = maxBottom;

        Logger.log(TAG, "TrimmingSurfaceView:" + width + "," + height);

        holder = getHolder();
        holder.addCallback(this);
        // Fixes the buffer at width by height, so drawing coordinates are buffer pixels.
        holder.setFixedSize(width, height);
        holder.setFormat(PixelFormat.TRANSLUCENT);
        // The translucent format plus drawing on top of the window lets the cleared trim area
        // reveal whatever lies beneath this view.
        setZOrderOnTop(true);
    }

    /**
     * Renders one frame. It clears the buffer, shades the whole region with half-transparent
     * black, then makes the trim rectangle fully transparent again. It then draws opaque black
     * handles at the four corners and the four edge midpoints. Each handle is a thick outer bar
     * cornerLength long and cornerThickness wide, plus a thin lineWidth bar inset by 40 px.
     */
    private void drawTrimmingFrame() {
        // lockCanvas returns null when the surface cannot be locked; the frame is skipped and the
        // next loop pass tries again.
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }

        // サーフェスクリア
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // 描画パラメータ
        Paint paint = new Paint();

        // トリミング枠（半透明）
        paint.setColor(Color.argb(0x80, 0x00, 0x00, 0x00));
        // Alpha 0x80 gives about half opacity over the full bounding region.
        canvas.drawRect(new Rect(minLeft, minTop, minLeft + frameWidth, minTop + frameHeight), paint);

        // トリミング領域を透明化
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // With CLEAR the paint color is ignored and the covered pixels become fully transparent,
        // undoing the shading inside the trim rectangle.
        paint.setColor(Color.TRANSPARENT);
        canvas.drawRect(new Rect(trimLeft, trimTop, trimRight, trimBottom), paint);

        // 普通に描画
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // SRC writes the opaque black directly, replacing whatever the pixel held.
        paint.setColor(Color.argb(0xff, 0x00, 0x00, 0x00));

        // Integer midpoints used to center the edge handles, e.g. trimLeft 100 and trimRight 501
        // give centerX 300.
        int centerX = trimLeft + (trimRight - trimLeft) / 2;
        int centerY = trimTop + (trimBottom - trimTop) / 2;

        // 上
        canvas.drawRect(new Rect(trimLeft, trimTop, trimLeft + cornerThickness, trimTop + cornerLength), paint);
        canvas.drawRect(new Rect(trimLeft, trimTop, trimLeft + cornerLength, trimTop + cornerThickness), paint);
        // Thin inner lines sit 40 px inside the edges and run to cornerLength from the edge; at
        // density 2 (cornerLength 50) each is 10 px long.
        canvas.drawRect(new Rect(trimLeft + 40, trimTop + 40, trimLeft + 40 + lineWidth, trimTop + cornerLength), paint);
        canvas.drawRect(new Rect(trimLeft + 40, trimTop + 40, trimLeft + cornerLength, trimTop + 40 + lineWidth), paint);

        canvas.drawRect(new Rect(centerX - cornerLength / 2, trimTop, centerX + cornerLength / 2, trimTop + cornerThickness), paint);
        canvas.drawRect(new Rect(centerX - cornerLength / 2, trimTop + 40, centerX + cornerLength / 2, trimTop + 40 + lineWidth), paint);

        // The top-right corner mirrors the top-left one, measuring inward from trimRight.
        canvas.drawRect(new Rect(trimRight - cornerThickness, trimTop, trimRight, trimTop + cornerLength), paint);
        canvas.drawRect(new Rect(trimRight - cornerLength, trimTop, trimRight, trimTop + cornerThickness), paint);
        canvas.drawRect(new Rect(trimRight - 40 - lineWidth, trimTop + 40, trimRight - 40, trimTop + cornerLength), paint);
        canvas.drawRect(new Rect(trimRight - cornerLength, trimTop + 40, trimRight - 40, trimTop + 40 + lineWidth), paint);

        // The left and right midpoint handles are vertical bars centered on centerY.
        canvas.drawRect(new Rect(trimLeft, centerY - cornerLength / 2, trimLeft + cornerThickness, centerY + cornerLength / 2), paint);
        canvas.drawRect(new Rect(trimLeft + 40, centerY - cornerLength / 2, trimLeft + 40 + lineWidth, centerY + cornerLength / 2), paint);

        canvas.drawRect(new Rect(trimRight - cornerThickness, centerY - cornerLength / 2, trimRight, centerY + cornerLength / 2), paint);
        canvas.drawRect(new Rect(trimRight - 40 - lineWidth, centerY - cornerLength / 2, trimRight - 40, centerY + cornerLength / 2), paint);

        // 下
        canvas.drawRect(new Rect(trimLeft, trimBottom - cornerLength, trimLeft + cornerThickness, trimBottom), paint);
        // The bottom handles mirror the top ones, measuring upward from trimBottom.
        canvas.drawRect(new Rect(trimLeft, trimBottom - cornerThickness, trimLeft + cornerLength, trimBottom), paint);
        canvas.drawRect(new Rect(trimLeft + 40, trimBottom - cornerLength, trimLeft + 40 + lineWidth, trimBottom - 40), paint);
        canvas.drawRect(new Rect(trimLeft + 40, trimBottom - 40 - lineWidth, trimLeft + cornerLength, trimBottom - 40), paint);

        canvas.drawRect(new Rect(centerX - cornerLength / 2, trimBottom - cornerThickness, centerX + cornerLength / 2, trimBottom), paint);
        canvas.drawRect(new Rect(centerX - cornerLength / 2, trimBottom - 40 - lineWidth, centerX + cornerLength / 2, trimBottom - 40), paint);

        canvas.drawRect(new Rect(trimRight - cornerThickness, trimBottom - cornerLength, trimRight, trimBottom), paint);
        canvas.drawRect(new Rect(trimRight - cornerLength, trimBottom - cornerThickness, trimRight, trimBottom), paint);
        canvas.drawRect(new Rect(trimRight - 40 - lineWidth, trimBottom - cornerLength, trimRight - 40, trimBottom - 40), paint);
        canvas.drawRect(new Rect(trimRight - cornerLength, trimBottom - 40 - lineWidth, trimRight - 40, trimBottom - 40), paint);

        // Posts the frame and releases the lock; every path after a successful lockCanvas reaches
        // this call.
        holder.unlockCanvasAndPost(canvas);

    }

    /**
     * Returns a new Rect holding the current edges, in the same coordinates as the region passed
     * to the constructor, so callers can change it without moving the frame.
     */
    public Rect getTrimmingRect() {
        return new Rect(trimLeft, trimTop, trimRight, trimBottom);
    }

    /**
     * A press picks a dragMode from where it lands, each move shifts edges by the finger's travel
     * within the bounds and MIN_WIDTH, and release ends the drag. Other actions are ignored, and
     * true is always returned so the view keeps receiving the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        final float x = e.getX();
        final float y = e.getY();

        switch (e.getAction()) {
            case MotionEvent.ACTION_MOVE:
                Logger.log(TAG, "ACTION MOVE");
                if(dragMode == AREA_NONE) {
                    return true;
                }
                {
                    boolean upper = false;
                    boolean lower = false;
                    boolean left = false;
                    boolean right = false;
                    // dx and dy are the last point minus the current one, so they are positive
                    // when the finger moves left or up, and edges are updated by subtracting them.
                    // The int cast drops sub-pixel motion.
                    int dx = (int) (lastTouchX - x);
                    int dy = (int) (lastTouchY - y);
                    int width = trimRight - trimLeft;
                    int height = trimBottom - trimTop;

                    // The top edge follows the finger but stays at least MIN_WIDTH above the
                    // bottom and never above minTop; e.g. trimBottom 500 caps trimTop at 340. The
                    // flag set on either clamp keeps lastTouch unchanged.
                    if (dragMode == AREA_TC) {
                        int w = trimBottom - MIN_WIDTH;
                        int t = trimTop - dy;
                        if (t > w) {
                            upper = true;
                            t = w;
                        } else if (t < minTop) {
                            lower = true;
                            t = minTop;
                        }
                        trimTop = t;
                    } else if (dragMode == AREA_LC) {
                        // Same rule horizontally: the left edge stays between minLeft and
                        // trimRight minus MIN_WIDTH.
                        int w = trimRight - MIN_WIDTH;
                        int l = trimLeft - dx;
                        if (l > w) {
                            left = true;
                            l = w;
                        } else if (l < minLeft) {
                            right = true;
                            l = minLeft;
                        }
                        trimLeft = l;
                    } else if (dragMode == AREA_RC) {
                        // The right edge stays between trimLeft plus MIN_WIDTH and maxRight.
                        int w = trimLeft + MIN_WIDTH;
                        int r = trimRight - dx;
                        if (r < w) {
                            right = true;
                            r = w;
                        } else if (r > maxRight) {
                            left = true;
                            r = maxRight;
                        }
                        trimRight = r;
                    } else if (dragMode == AREA_BC) {
                        // The bottom edge stays between trimTop plus MIN_WIDTH and maxBottom.
                        int w = trimTop + MIN_WIDTH;
                        int b = trimBottom - dy;
                        if (b < w) {
                            lower = true;
                            b = w;
                        } else if (b > maxBottom) {
                            upper = true;
                            b = maxBottom;
                        }
                        trimBottom = b;
                    } else if (dragMode == AREA_LU ||
                            dragMode == AREA_RD ||
                            dragMode == AREA_RU ||
                            dragMode == AREA_LD) {
                        // A corner drag applies only when the step runs along that corner's
                        // diagonal: for top-left and bottom-right both deltas share a sign, and
                        // for the other two corners they differ. A step with zero dx or dy, or one
                        // against the diagonal, leaves the rectangle unchanged.
                        if (((dragMode == AREA_LU || dragMode == AREA_RD) && dx * dy > 0) ||
                                ((dragMode == AREA_RU || dragMode == AREA_LD) && dx * dy < 0)) {
                            // 対角の移動
                            Logger.log(TAG, "OK");
                            int left1 = trimLeft;
                            int right1 = trimRight;
                            int top1 = trimTop;
                            int bottom1 = trimBottom;

                            // Total horizontal travel since the press, positive when the finger is
                            // now left of it.
                            double dx1 = downX - x;

                            if (dragMode == AREA_LU) {
                                // Ignores the step if the finger is more than MIN_WIDTH from the
                                // corner on either axis; break leaves the whole switch, so
                                // lastTouch is not updated either.
                                if (x < (trimLeft - MIN_WIDTH) || (trimLeft + MIN_WIDTH) < x) {
                                    break;
                                }
                                if (y < (trimTop - MIN_WIDTH) || (trimTop + MIN_WIDTH) < y) {
                                    break;
                                }
                                // Top-left: the left edge moves with the finger and the top moves
                                // by the same travel scaled by the ratio. E.g. start
                                // 100,100,500,400 gives ratio 0.75; moving 40 px right gives dx1
                                // -40, left 140 and top 130, keeping 360 by 270.
                                left1 = (int) (startLeft - dx1);
                                top1 = (int) (startTop - dx1 * aspectRatio);
                            } else if (dragMode == AREA_RD) {
                                if (x < (trimRight - MIN_WIDTH) || (trimRight + MIN_WIDTH) < x) {
                                    break;
                                }
                                if (y < (trimBottom - MIN_WIDTH) || (trimBottom + MIN_WIDTH) < y) {
                                    break;
                                }
                                // Bottom-right: the right and bottom edges move outward as the
                                // finger moves right, in the same ratio.
                                right1 = (int) (startRight - dx1);
                                bottom1 = (int) (startBottom - dx1 * aspectRatio);
                            } else if (dragMode == AREA_RU) {
                                if (x < (trimRight - MIN_WIDTH) || (trimRight + MIN_WIDTH) < x) {
                                    break;
                                }
                                if (y < (trimTop - MIN_WIDTH) || (trimTop + MIN_WIDTH) < y) {
                                    break;
                                }
                                // Top-right: moving right enlarges the right edge and raises the
                                // top, hence the plus sign with dx1.
                                right1 = (int) (startRight - dx1);
                                top1 = (int) (startTop + dx1 * aspectRatio);
                            } else if (dragMode == AREA_LD) {
                                if (x < (trimLeft - MIN_WIDTH) || (trimLeft + MIN_WIDTH) < x) {
                                    break;
                                }
                                if (y < (trimBottom - MIN_WIDTH) || (trimBottom + MIN_WIDTH) < y) {
                                    break;
                                }
                                // Bottom-left: moving left moves the bottom edge down, hence the
                                // plus sign.
                                left1 = (int) (startLeft - dx1);
                                bottom1 = (int) (startBottom + dx1 * aspectRatio);
                            }

                            // The clamps below run in turn. Each pins one edge to the minimum size
                            // or the bounds and recomputes the dragged corner's other edge from
                            // the ratio, and a later clamp can override what an earlier one set.
                            // Here the left edge is held MIN_WIDTH from the right; for the
                            // top-left corner at ratio 0.75 the height becomes 120.
                            if (left1 > (trimRight - MIN_WIDTH)) {
                                left1 = trimRight - MIN_WIDTH;
                                double dd = trimRight - left1;
                                if (AREA_LU == dragMode) {
                                    top1 = (int) (bottom1 - dd * aspectRatio);
                                }
                                if (AREA_LD == dragMode) {
                                    bottom1 = (int) (top1 + dd * aspectRatio);
                                }
                                right1 = trimRight;
                            } else if (left1 < minLeft) {
                                // Past the left bound, the width becomes the full distance from
                                // trimRight to minLeft and the height follows from the ratio.
                                double dd = trimRight - minLeft;
                                if (AREA_LU == dragMode) {
                                    top1 = (int) (bottom1 - dd * aspectRatio);
                                }
                                if (AREA_LD == dragMode) {
                                    bottom1 = (int) (top1 + dd * aspectRatio);
                                }
                                right1 = trimRight;
                                left1 = minLeft;
                            }

                            // The top clamps mirror the left ones, turning height back into width
                            // by dividing by the ratio; e.g. height 160 at ratio 0.75 gives a
                            // width of about 213.
                            if (top1 > (trimBottom - MIN_WIDTH)) {
                                top1 = trimBottom - MIN_WIDTH;
                                double dd = trimBottom - top1;
                                if (AREA_LU == dragMode) {
                                    left1 = (int) (right1 - dd / aspectRatio);
                                }
                                if (AREA_RU == dragMode) {
                                    right1 = (int) (left1 + dd / aspectRatio);
                                }
                                bottom1 = trimBottom;
                            } else if (top1 < minTop) {
                                double dd = trimBottom - minTop;
                                if (AREA_LU == dragMode) {
                                    left1 = (int) (right1 - dd / aspectRatio);
                                }
                                if (AREA_RU == dragMode) {
                                    right1 = (int) (left1 + dd / aspectRatio);
                                }
                                bottom1 = trimBottom;
                                top1 = minTop;
                            }

                            // Bottom clamps: the width follows from the pinned height, adjusting
                            // whichever horizontal edge the dragged corner owns.
                            if (bottom1 < (trimTop + MIN_WIDTH)) {
                                bottom1 = trimTop + MIN_WIDTH;
                                double dd = bottom1 - trimTop;
                                if (AREA_RD == dragMode) {
                                    right1 = (int) (left1 + dd / aspectRatio);
                                }
                                if (AREA_LD == dragMode) {
                                    left1 = (int) (right1 - dd / aspectRatio);
                                }
                                top1 = trimTop;
                            } else if (bottom1 > maxBottom) {
                                double dd = maxBottom - trimTop;
                                if (AREA_RD == dragMode) {
                                    right1 = (int) (left1 + dd / aspectRatio);
                                }
                                if (AREA_LD == dragMode) {
                                    left1 = (int) (right1 - dd / aspectRatio);
                                }
                                top1 = trimTop;
                                bottom1 = maxBottom;
                            }

                            // Right clamps: the height follows from the pinned width through the
                            // ratio.
                            if (right1 < (trimLeft + MIN_WIDTH)) {
                                right1 = trimLeft + MIN_WIDTH;
                                double dd = right1 - trimLeft;
                                if (AREA_RU == dragMode) {
                                    top1 = (int) (bottom1 - dd * aspectRatio);
                                }
                                if (AREA_RD == dragMode) {
                                    bottom1 = (int) (top1 + dd * aspectRatio);
                                }
                                left1 = trimLeft;
                            } else if (right1 > maxRight) {
                                double dd = maxRight - trimLeft;
                                if (AREA_RU == dragMode) {
                                    top1 = (int) (bottom1 - dd * aspectRatio);
                                }
                                if (AREA_RD == dragMode) {
                                    bottom1 = (int) (top1 + dd * aspectRatio);
                                }
                                left1 = trimLeft;
                                right1 = maxRight;
                            }

                            // The rectangle changes only here, after every clamp has run.
                            trimLeft = left1;
                            trimRight = right1;
                            trimTop = top1;
                            trimBottom = bottom1;
                        }
                    } else if (dragMode == AREA_MOVE) {
                        // 中央エリアの移動
                        int left1 = trimLeft - dx;
                        int right1 = trimRight - dx;
                        int top1 = trimTop - dy;
                        int bottom1 = trimBottom - dy;
                        // Clamping at any edge shifts the opposite edge by the same amount, so
                        // the size is kept.
                        if (right1 > maxRight) {
                            right1 = maxRight;
                            left1 = maxRight - width;
                        }
                        if (bottom1 > maxBottom) {
                            bottom1 = maxBottom;
                            top1 = maxBottom - height;
                        }
                        // Left and top are checked after right and bottom, so if both sides of an
                        // axis would clamp, the left or top bound wins.
                        if (left1 < minLeft) {
                            left1 = minLeft;
                            right1 = minLeft + width;
                        }
                        if (top1 < minTop) {
                            top1 = minTop;
                            bottom1 = minTop + height;
                        }
                        trimLeft = left1;
                        trimRight = right1;
                        trimTop = top1;
                        trimBottom = bottom1;
                    }

                    // lastTouch advances only when no single-edge clamp fired, so after a clamp
                    // the following steps are still measured from the last unclamped point.
                    if(!upper && !lower && !left && !right) {
                        lastTouchX = x;
                        lastTouchY = y;
                    }
                }
                break;
            // A press picks the drag type from where it lands relative to the current rectangle.
            case MotionEvent.ACTION_DOWN:
                Logger.log(TAG, "ACTION DOWN");

                // Reset first, so a press that hits nothing carries no drag over from the previous
                // gesture.
                dragMode = AREA_NONE;
                lastTouchX = x;
                lastTouchY = y;

                // ★タッチ位置の取得と移動方向の決定
                int judge = 0;
                int aLeft = trimLeft;
                int aRight = trimRight;
                int aTop = trimTop;
                int aBottom = trimBottom;
                int cX = aLeft + (aRight - aLeft) / 2;
                int cY = aTop + (aBottom - aTop) / 2;

                // judge gets one bit per nearby line. Bits 2, 1 and 0 mean within 80 px of the
                // left edge, 40 px of center X and 80 px of the right edge. Bits 5, 4 and 3 mean
                // the same for top, center Y and bottom. Each area constant is its two bits, e.g.
                // AREA_LU 36 is 32 plus 4, top and left.
                if((aLeft - 80) <= x && x <= (aLeft + 80)) {
                    judge = judge | 1 << 2;
                }
                if((cX - 40) <= x && x <= (cX + 40)) {
                    judge = judge | 1 << 1;
                }
                if((aRight - 80) <= x && x <= (aRight + 80)) {
                    judge = judge | 1;
                }
                if((aTop - 80) <= y && y <= (aTop + 80)) {
                    judge = judge | 1 << 5;
                }
                if((cY - 40) <= y && y <= (cY + 40)) {
                    judge = judge | 1 << 4;
                }
                if((aBottom - 80) <= y && y <= (aBottom + 80)) {
                    judge = judge | 1 << 3;
                }

                // Checked in this order, so where zones overlap on a small rectangle the first
                // match wins; e.g. at width 160 a point within 80 px of both vertical edges is
                // taken as a left-side hit.
                if ((judge & AREA_LU) == AREA_LU) {
                    Logger.log(TAG, "左上");
                    dragMode = AREA_LU;
                } else if ((judge & AREA_TC) == AREA_TC) {
                    Logger.log(TAG, "中上");
                    dragMode = AREA_TC;
                } else if ((judge & AREA_RU) == AREA_RU) {
                    Logger.log(TAG, "右上");
                    dragMode = AREA_RU;
                } else if ((judge & AREA_LC) == AREA_LC) {
                    Logger.log(TAG, "左中");
                    dragMode = AREA_LC;
                } else if ((judge & AREA_RC) == AREA_RC) {
                    Logger.log(TAG, "右中");
                    dragMode = AREA_RC;
                } else if ((judge & AREA_LD) == AREA_LD) {
                    Logger.log(TAG, "左下");
                    dragMode = AREA_LD;
                } else if ((judge & AREA_BC) == AREA_BC) {
                    Logger.log(TAG, "中下");
                    dragMode = AREA_BC;
                } else if ((judge & AREA_RD) == AREA_RD) {
                    Logger.log(TAG, "右下");
                    dragMode = AREA_RD;
                } else {
                    Logger.log(TAG, "外");
                    dragMode = AREA_NONE;
                }

                // Every area constant is positive and AREA_NONE is -1, so this tests for a handle
                // hit.
                if (dragMode >= 0) {
                    Logger.log(TAG, "moveArea : " + dragMode);
                } else {
                    // A press inside the rectangle but outside every handle zone moves the whole
                    // frame.
                    if (trimLeft <= x && x <= trimRight) {
                        if (trimTop <= y && y <= trimBottom) {
                            // ここが中央エリアなら移動待機状態
                            dragMode = AREA_MOVE;
                        }
                    }
                }

                // Corner drags snapshot the rectangle and the press X, so each move is computed
                // from where the gesture began.
                if (dragMode == AREA_LU ||
                        dragMode == AREA_RD ||
                        dragMode == AREA_RU ||
                        dragMode == AREA_LD) {
                    Logger.log(TAG, "斜め");
                    rectWidth = trimRight - trimLeft;
                    rectHeight = trimBottom - trimTop;
                    // Height over width, e.g. 300 high by 400 wide gives 0.75.
                    aspectRatio = rectHeight / rectWidth;
                    startLeft = trimLeft;
                    startTop = trimTop;
                    startRight = trimRight;
                    startBottom = trimBottom;
                    downX = x;
                }
                break;
            // Release ends the drag; the rectangle keeps its last position.
            case MotionEvent.ACTION_UP:
                Logger.log(TAG, "ACTION UP");
                dragMode = AREA_NONE;
                break;
        }
        return true;
    }

    /**
     * Loop on the background thread: it draws unless stopped, then sleeps for the timer's
     * interval, until surfaceDestroyed clears thread.
     */
    @Override
    public void run() {
        while(thread != null) {
            if(!stopped) {
                drawTrimmingFrame();
            }

            try {
                // Any exception from the sleep, including interruption, is ignored and the loop
                // checks thread again.
                TimeUnit.NANOSECONDS.sleep(timer.getSleepNanos());
            }
            catch (Exception ignored) {

            }

        }
    }

    /**
     * Only logged; the buffer size was fixed in the constructor.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.log(TAG, "surfaceChanged:" + format + "," + width + "," + height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.log(TAG, "surfaceCreated");
        // Starts a drawing thread only when none is set, so a repeated create while one is still
        // held does nothing.
        if(this.thread == null) {
            if(this.handler == null) {
                // Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one.
                handler = new Handler();
            }
            thread = new Thread(this);
            thread.start();
            // Set after start, so the new thread's first pass may still see the earlier value of
            // stopped.
            stopped = false;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.log(TAG, "surfaceDestroyed");
        // stopped is set before thread is cleared, so drawing halts before the loop is asked to
        // end. The loop is waited for, so it no longer draws once the surface is gone.
        stopped = true;
        // Keeps a local reference so the thread can still be joined after the field is cleared.
        // join blocks the caller until the loop finishes its current draw and sleep.
        Thread loop = thread;
        thread = null;
        if (loop != null) {
            try {
                loop.join();
            } catch (InterruptedException ignored) {
            }
        }
    }

}
