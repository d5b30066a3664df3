/*
 * Draws a filled and outlined quadrilateral from four corner points onto a transparent surface
 * kept above the window, or an empty surface when no frame is set. A render thread started in
 * surfaceCreated clears and redraws at frameTimer's pace until surfaceDestroyed clears drawThread.
 * setFrame and clearFrame only change the points and the volatile hasFrame flag that the loop
 * reads.
 */
package jp.co.belbefen.mx_03.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.TimeUnit;

import jp.co.belbefen.mx_03.util.FrameTimer;
import jp.co.belbefen.mx_03.util.Logger;

public class FrameSurfaceView extends SurfaceView implements
  SurfaceHolder.Callback,
  Runnable {

    /**
     * Written by surfaceDestroyed and surfaceCreated, and read by the render thread before each
     * frame.
     */
    volatile boolean destroyed;

    private Handler handler;
    private volatile Thread drawThread;
    private SurfaceHolder surfaceHolder;

    private int strokeWidth;

    private Point topLeft;
    private Point topRight;
    private Point bottomRight;
    private Point bottomLeft;

    private FrameTimer frameTimer = new FrameTimer(30);
    /**
     * Written last in setFrame; the volatile write makes the four points visible to the render
     * thread once it reads true.
     */
    private volatile boolean hasFrame = false;

    public FrameSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setup(context);
    }

    /**
     * セットアップ.
     * @param context コンテキスト
     */
    private void setup(Context context) {
        Logger.log("setup");

        this.strokeWidth = 2;

        // SurfaceViewの設定
        this.surfaceHolder = this.getHolder();// ホルダー
        this.surfaceHolder.addCallback(this);// コールバック設定
        this.surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);// 透過
        this.setZOrderOnTop(true);// 最前面に表示
    }

    public void clearFrame() {
        // The points are kept; only drawing stops.
        this.hasFrame = false;
    }

    public void setFrame(Point lt, Point rt, Point rb, Point lb) {
        this.topLeft = lt;
        this.topRight = rt;
        this.bottomRight = rb;
        this.bottomLeft = lb;
        this.hasFrame = true;
    }

    private void drawFrame() {
        Canvas canvas = null;
        try {
            // Skips locking once the surface is going away or the loop has been told to stop.
            if (this.drawThread != null && this.destroyed == false) {
                canvas = this.surfaceHolder.lockCanvas();
            }
            if (canvas == null) {
                return;
            }

            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            if (this.hasFrame) {
                // The corners are joined in the order given and closed back to the top-left, so
                // points passed out of order draw a crossed shape.
                Path path = new Path();
                path.moveTo(this.topLeft.x, this.topLeft.y);
                path.lineTo(this.topRight.x, this.topRight.y);
                path.lineTo(this.bottomRight.x, this.bottomRight.y);
                path.lineTo(this.bottomLeft.x, this.bottomLeft.y);
                path.lineTo(this.topLeft.x, this.topLeft.y);

                Paint painterFill = new Paint();
                painterFill.setStyle(Paint.Style.FILL);
                // The fill uses the border's colour channels with a lower alpha and is drawn
                // first, so the border stays on top.
                painterFill.setColor(Color.argb(0x8c, 0x7b, 0xc3, 0x9d));

                canvas.drawPath(path, painterFill);

                Paint painterBorder = new Paint();
                painterBorder.setStyle(Paint.Style.STROKE);
                painterBorder.setStrokeWidth(this.strokeWidth);
                painterBorder.setColor(Color.argb(0xff, 0x7b, 0xc3, 0x9d));

                canvas.drawPath(path, painterBorder);
            }
        } catch (Exception e) {
            Logger.log(e.toString());
        } finally {
            // A locked canvas is always posted, or the surface stays locked.
            if (canvas != null) {
                this.surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * レンダリングスレッド.
     * 描画停止命令が出るまでループ.
     */
    @Override
    public void run() {
        // Runs until surfaceDestroyed clears drawThread or a new surfaceCreated replaces it; an
        // exception from the sleep is dropped.
        while (this.drawThread == Thread.currentThread()) {
            if (!this.destroyed) {
                this.drawFrame();
            }

            try {
                long frameNanos = this.frameTimer.getSleepNanos();
                TimeUnit.NANOSECONDS.sleep(frameNanos);
            } catch (Exception e) {
            }
        }
    }

    /**
     * サーフェス変更イベント.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.log("surfaceChanged:" + format + ", " + width + ", " + height);

        // The border is 0.5% of the surface width, so 1080 gives 5.4, rounded to 5; until the
        // first call it stays at 2.
        this.strokeWidth = Math.round(0.005f * width);
    }

    /**
     * サーフェス生成イベント.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.log("surfaceCreated");

        // Only one thread is started; surfaceDestroyed clears drawThread so that a later surface
        // starts another.
        if (this.drawThread == null) {
            if (this.handler == null) {
                this.handler = new Handler();
            }
            this.drawThread = new Thread(this);
            this.drawThread.start();
            this.destroyed = false;
        }

    }

    /**
     * サーフェス破棄イベント.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.log("surfaceDestroyed");

        // コンテンツ描画ループの終了を通知
        this.destroyed = true;
        this.drawThread = null;

    }
}
