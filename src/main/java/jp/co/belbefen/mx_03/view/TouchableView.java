/*
 * Turns touches on a plain View into pan and zoom reports for a listener, and forwards taps found
 * by a GestureDetector. Each event first goes to the detector. If the detector does not consume
 * it, one finger gives per-event drag deltas and two fingers give zoom ratios about the midpoint
 * taken when the second finger landed. Any finger lift or cancel ends the gesture and calls
 * onTouchEnd. The disabled flag stops drag, zoom and double-tap reports, but single-tap
 * confirmation still reaches the listener because the detector runs first.
 */
package jp.co.belbefen.mx_03.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Viewとタッチ処理のViewクラス.
 *
 */
public class TouchableView extends View {
    /** TAG. */
    public static final String TAG = TouchableView.class.getSimpleName();

    private GestureDetector detector;

    /**
     * When true, drag, zoom and double-tap reports are suppressed, while the events are still
     * consumed.
     */
    private boolean disabled = false;

    private TouchListener listener = null;

    public interface TouchListener {
        /**
         * 指移動イベント.
         *
         * @param dx X方向移動量
         * @param dy Y方向移動量
         */
        void move(final float dx, final float dy);

        /**
         * ズームイベント.
         *
         * @param ratio 拡大率
         * @param ox ズーム中心Xオフセット値
         * @param oy ズーム中心Yオフセット値
         */
        void zoom(final float ratio, final float ox, final float oy);

        /**
         * タッチ終了通知.
         */
        void onTouchEnd();

        void onDoubleTap(MotionEvent event);
        void onSingleTapConfirmed(MotionEvent event);
    }

    /**
     * Position of pointer 0 at the last drag report.
     */
    private PointF lastPoint = new PointF();
    /**
     * Zoom centre, fixed when the second finger lands and not updated as the fingers move.
     */
    private PointF midPoint = new PointF();
    /**
     * Spacing at pointer down or at the last zoom report, and the denominator of the next ratio.
     */
    float lastDistance = 0;

    /**
     * The gesture under way: 0 none, 1 drag, 2 zoom.
     */
    int touchMode = 0;


    public TouchableView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // GestureHandler reaches this view's listener and disabled flag through its outer
        // instance.
        this.detector = new GestureDetector(context, new GestureHandler());
    }

    private void midpoint(final PointF point, final MotionEvent event) {
        point.set(
            (event.getX(0) + event.getX(1)) / 2,
            (event.getY(0) + event.getY(1)) / 2
        );
    }

    private float spacing(final MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The detector consumes the second ACTION_DOWN of a double tap. touchMode then stays 0,
        // so dragging within that touch is ignored.
        if (this.detector.onTouchEvent(event)) {
            return true;
        }

        if (this.disabled) {
            return true;
        }

        int action = event.getActionMasked();

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            if (!this.disabled) {
                this.lastPoint.set(event.getX(), event.getY());
                this.touchMode = 1;
            }
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            this.lastDistance = this.spacing(event);
            // A second finger 10 pixels or less away leaves drag mode on, so the first finger
            // keeps panning; past that, the ratio's denominator is always above 10.
            if (this.lastDistance > 10) {
                this.midpoint(this.midPoint, event);
                this.touchMode = 2;
            }
            break;

        case MotionEvent.ACTION_MOVE:
            if (!this.disabled && this.touchMode == 1) {
                // Deltas are taken from the previous event, not the touch start; x going 100, 108,
                // 112 reports 8 and then 4.
                float dx = event.getX() - this.lastPoint.x;
                float dy = event.getY() - this.lastPoint.y;

                Log.v(TAG, "DRAG:" + dx + "," + dy);

                if (this.listener != null) {
                    this.listener.move(dx, dy);
                }

                this.lastPoint.set(event.getX(), event.getY());

            } else if (!this.disabled && this.touchMode == 2) {
                float distance = this.spacing(event);
                // Example: 100 at pointer down, then 150 reports 1.5, then 120 reports 0.8; a
                // spacing of 10 or less reports nothing and keeps the old denominator.
                if (distance > 10f) {
                    // 前回の距離との比で拡大率を求める
                    float rate = distance / this.lastDistance;

                    Log.v(TAG, "ZOOM:" + this.lastDistance + "," + distance + "," + rate);

                    if (this.listener != null) {
                        this.listener.zoom(rate, this.midPoint.x, this.midPoint.y);
                    }
                    // 現在値を記憶
                    this.lastDistance = distance;
                }
            }
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_CANCEL:
            // Lifting one of two fingers also ends the gesture, so the remaining finger neither
            // drags nor zooms until a new touch; onTouchEnd fires on every lift.
            this.touchMode = 0;
            if (this.listener != null) {
                this.listener.onTouchEnd();
            }
            break;
        default:
            break;
        }

        return true;
    }

    /**
     * タッチイベントリスナーの設定.
     *
     * @param listener リスナー
     */
    public void setOnTouchEventListener(final TouchListener listener) {
        this.listener = listener;
    }


//===== GestureDetector callback

    class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        /*
         * (non Javadoc)
         * @see android.view.GestureDetector.SimpleOnGestureListener#onDown(android.view.MotionEvent)
         */
        @Override
        public boolean onDown(MotionEvent event) {
            // Returning false keeps a first ACTION_DOWN from being consumed, so drag tracking
            // still sees it.
            return false;
        }

        /*
         * (non Javadoc)
         * タップしてはなした
         * @see android.view.GestureDetector.SimpleOnGestureListener#onSingleTapConfirmed(android.view.MotionEvent)
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (TouchableView.this.listener != null) {
                // Runs whatever the disabled flag holds, so confirmed single taps always reach the
                // listener.
                TouchableView.this.listener.onSingleTapConfirmed(event);
            }
            return false;
        }

        /*
         * (non Javadoc)
         * タップしてはなしてタップするとこれが発生
         * @see android.view.GestureDetector.SimpleOnGestureListener#onDoubleTap(android.view.MotionEvent)
         */
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (TouchableView.this.disabled) {
                // Returning true marks the event consumed even when disabled, so onTouchEvent
                // returns before drag handling.
                return true;
            }

            if (TouchableView.this.listener != null) {
                TouchableView.this.listener.onDoubleTap(event);
            }
            return true;
        }

        /*
         * (non Javadoc)
         * フリック
         * @see android.view.GestureDetector.SimpleOnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
         */
        @Override
        public boolean onFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX, float velocityY) {
            return super.onFling(startEvent, endEvent, velocityX, velocityY);
        }
    }
}
