/*
 * Draws freehand strokes on a transparent surface stacked above the window, and keeps them as an
 * undoable history of paths, each with its own paint. Touch events arrive on the UI thread. One
 * finger grows the newest path after its point is mapped through the inverse of the supplied
 * matrix. Two fingers only report move and zoom amounts to the listener and leave the drawing
 * unchanged. A render thread started in surfaceCreated redraws every path below historyPointer at
 * frameTimer's pace, applying the matrix when one is set and clipping to an edit rectangle built
 * from the matrix, pivot, scale and offset. Strokes can only start once that thread has built
 * editArea, and both threads share the path lists under a lock on pathList.
 */
package jp.co.belbefen.mx_03.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.belbefen.mx_03.util.FrameTimer;
import jp.co.belbefen.mx_03.util.MatrixValues;

/**
 * 描画を行うCanvasViewの実装.
 *
 */
public class CanvasView extends SurfaceView implements
  SurfaceHolder.Callback,
  Runnable {
    /** TAG. */
    public static final String TAG = CanvasView.class.getSimpleName();

    /** 終了ステータス. */
    volatile boolean destroyed;

    /** 描画線色. */
    public enum PenColor {
        /** 赤. */
        RED,
        /** 青. */
        BLUE,
        /** 黄色. */
        YELLOW,
        /** ピンク. */
        PINK,
        /** 消しゴム. */
        ERASER
    }

    /** 描画モード. */
    public enum DrawMode {
        /** 描画. */
        DRAW,
        /** 消しゴム. */
        ERASER
    }

    /** ツール種別. */
    public enum ToolType {
        /** フリーハンドツール. */
        PEN,
        /** 直線ツール. */
        LINE,
        /** 矩形ツール. */
        RECTANGLE,
        /** 円ツール. */
        CIRCLE,
        /** 楕円ツール. */
        ELLIPSE,
        /** ２次ベジェツール: 制御点１つ. */
        QUADRATIC_BEZIER,
        /** ３次ベジェツール: 制御点２つ. */
        QUBIC_BEZIER
    }

    /** マルチタッチ状態. */
    private enum PointerState {
        /** 未タッチ. */
        NONE,
        /** シングルタッチ. */
        SINGLE,
        /** マルチタッチ. */
        MULTI
    }

    /** ジェスチャモード. */
    private enum GestureMode {
        /** ジェスチャ未検出. */
        NONE,
        /** 移動ジェスチャ中. */
        MOVE,
        /** ズームジェスチャ中. */
        ZOOM
    }

    /** 状態変化リスナー. */
    private CanvasListener listener = null;
    /** 状態変化リスナー. */
    public interface CanvasListener {
        /**
         * 1タッチ描画が始まったイベント
         */
        void onStrokeStart();

        /** 2本指移動イベント. */
        void move(float dx, float dy);
        /** 2本指ズームイベント. */
        void zoom(float ratio, float ox, float oy);
    }

    /** パス一覧. */
    private List<Path> pathList = new ArrayList<Path>();
    /** ペイント一覧. */
    private List<Paint> paintList = new ArrayList<Paint>();
    /** ヒストリーポインタ. */
    private int historyPointer = 0;

    /** 描画モード. */
    private DrawMode drawMode = DrawMode.DRAW;

    /** タッチ検出. */
    private boolean touchDown = false;

    /** ハンドラ - レンダリング用. */
    private Handler handler;
    /** 描画スレッド. */
    private volatile Thread drawThread;
    /** サーフェスホルダー. */
    private SurfaceHolder surfaceHolder;

    /** ペイントスタイル(実線縁取り＆塗り 等). */
    private Paint.Style strokeStyle = Paint.Style.STROKE;
    /** 描画色. */
    private int strokeColor = Color.RED;
    /** 線幅. */
    private float strokeWidth = 5f;
    /** 透過率. */
    private int alpha = 255;
    /** 影の半径. */
    private float shadowRadius = 0f;
    /** 線端の形. */
    private Paint.Cap strokeCap = Paint.Cap.ROUND;

    /** 最後のドロー点X座標. */
    private float lastX = 0;
    /** 最後のドロー点Y座標. */
    private float lastY = 0;

    /** 編集フラグ. */
    private boolean editable = false;

    /** 表示変換行列. */
    private Matrix matrix = new Matrix();

    /** Canvasの大きさ(X方向). */
    private float canvasWidth = 0f;
    /** Canvasの大きさ(Y方向). */
    private float canvasHeight = 0f;

    /** 描画オフセット(X方向). */
    private float offsetX = 0f;
    /** 描画オフセット(Y方向). */
    private float offsetY = 0f;

    /** 拡縮・回転軸(X位置)). */
    private float pivotX = 0f;
    /** 拡縮・回転軸(Y位置)). */
    private float pivotY = 0f;
    /** 変倍率. */
    private float scale = 1f;

    /** 編集エリアを表示するフラグ.(debug) */
    private boolean showArea = false;
    /** 編集エリアペイント.(debug) */
    private Paint areaPaint;

    /** 編集エリアRect. */
    private RectF editArea;

    /**
     * Supplies the sleep between passes of the render loop in run.
     */
    private FrameTimer frameTimer = new FrameTimer(30);
    /**
     * Set in onTouchEvent by the first finger and by later fingers, and used to route ACTION_MOVE;
     * any up or cancel puts it back to NONE.
     */
    private PointerState pointerState = PointerState.NONE;
    /**
     * Chosen once per two-finger gesture in onPointerMove and kept until the next up or cancel, so
     * a pan whose finger spacing later drifts is not reread as a zoom.
     */
    private GestureMode gestureMode = GestureMode.NONE;

    /**
     * Finger midpoint at the last reported move step; each move delta is measured from it.
     */
    private PointF previousCenter = new PointF();
    private PointF currentCenter = new PointF();
    /**
     * Finger spacing at pointer down or at the last reported zoom step, and the denominator of the
     * next zoom ratio.
     */
    private float lastDistance = 0f;

    /**
     * Screen point where a touch began inside editArea, used only to measure the 5 pixel start
     * threshold.
     */
    private PointF downPoint = new PointF();
    private PointF movePoint = new PointF();

    /**
     * True once the finger has passed the threshold and a path exists for this stroke; while true,
     * a second finger is ignored.
     */
    private boolean moved = false;
    /**
     * Keeps a third finger from resetting the midpoint and spacing of a gesture already under way.
     */
    private boolean multiTouchActive;

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     * @param attrs 属性値
     */
    public CanvasView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // setup registers the surface callback, so the render thread starts only once the surface
        // is created.
        this.setup(context);
    }

    /**
     * 現在の設定からペイントを作成.
     */
    private Paint createPaint() {
        // Captures the current pen settings in a new Paint; addPath calls this once per stroke, so
        // later pen changes leave earlier strokes as they were.
        Paint paint = new Paint();
        paint.setAntiAlias(true); // アンチェイリアスを効かせる

        paint.setStyle(this.strokeStyle);
        paint.setStrokeWidth(this.strokeWidth); // 線の太さ
        paint.setStrokeCap(this.strokeCap); // 線の終点の形
        paint.setStrokeJoin(Paint.Join.MITER);

        // Eraser paint uses CLEAR, which wipes pixels already on the surface canvas; because
        // drawContent redraws in list order, an eraser stroke clears only paths drawn before it.
        if (this.drawMode == DrawMode.ERASER) {
            Log.v("CanvasView", "ERASER");
            paint.setColor(this.getResources().getColor(android.R.color.transparent));
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paint.setAntiAlias(true);
        } else {

            paint.setColor(this.strokeColor); // 線色

            // The shadow takes the stroke colour; with shadowRadius at its default of 0 no shadow
            // layer is drawn.
            paint.setShadowLayer(this.shadowRadius, 0, 0, this.strokeColor);
            paint.setAlpha(this.alpha);
        }
        return paint;
    }

    /**
     * 新規パス作成.
     *
     * @param event タッチイベント
     * @return 作成したパス
     */
    private Path createPath(final MotionEvent event) {
        Path path = new Path();
        this.lastX = event.getX();
        this.lastY = event.getY();

        // Touches arrive in screen space; mapping them through the inverted matrix stores the path
        // in the space that drawContent draws through the matrix, so the line lands under the
        // finger. Example: if the matrix scales by 2 and translates by (100, 0), a touch at (300,
        // 50) is stored as (100, 25).
        if (this.matrix != null) {
            float[] fs = new float[] { this.lastX, this.lastY };
            Matrix work = new Matrix();
            this.matrix.invert(work);
            work.mapPoints(fs);
            this.lastX = fs[0];
            this.lastY = fs[1];
        }
        path.moveTo(this.lastX, this.lastY);
        return path;
    }

    /**
     * Euclidean distance; (0,0) to (3,4) gives 5.
     */
    private float distance(PointF start, PointF end) {
        float x = start.x - end.x;
        float y = start.y - end.y;

        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Reads pointers 0 and 1, so it is only called for events carrying at least two pointers.
     */
    private void midpoint(PointF point, MotionEvent event) {
        point.set(
            (event.getX(0) + event.getX(1)) / 2,
            (event.getY(0) + event.getY(1)) / 2
        );
    }

    /**
     * シングルタッチ(ボタンダウン)イベント.
     * 編集有効エリア内の場合のみフラグをONに。
     * @param event タッチイベント
     */
    private void onActionDown(MotionEvent event) {
        // A new touch never goes on from an earlier one that ended without onActionUp.
        this.touchDown = false;

        // editArea is first set by drawContent, and only when a matrix is present; until then no
        // stroke can start.
        if (this.editArea == null) {
            return;
        }

        // The test is in screen coordinates, the same space in which drawContent builds editArea.
        if (this.editArea.contains(event.getX(), event.getY()) == false) {
            return;
        }

        Log.v(TAG, "onActionDown:effective area");

        // Only the down point is kept and no path is made yet, so a tap without movement adds
        // nothing to the history.
        downPoint.set(event.getX(), event.getY());

        this.moved = false;
        this.touchDown = true;
    }

    /**
     * シングルタッチ(ボタン押下移動).
     *
     */
    private void onActionMove(MotionEvent event) {
        if (!this.touchDown) {
            return;
        }

        float x = event.getX();
        float y = event.getY();
        movePoint.set(x, y);

        // A stroke starts only when the finger is more than 5 pixels from the down point. (0,0) to
        // (3,4) is exactly 5 and still waits, while (3,5), about 5.83 away, starts it. The path
        // begins at this move point, not at the down point.
        if (!this.moved) {
            if (distance(downPoint, movePoint) > 5) {
                this.moved = true;
                // addPath changes both lists and historyPointer, so it runs under the lock
                // drawContent takes to iterate them.
                synchronized (this.pathList) {
                    addPath(createPath(event));
                }

                if (this.listener != null) {
                    this.listener.onStrokeStart();
                }
            }
        }

        if (!this.moved) {
            return;
        }

        // Same inverse mapping as createPath, so every point of a stroke is in one space; on the
        // starting move this adds a zero-length segment to the point just moved to.
        if (this.matrix != null) {
            float[] vals = new float[] { x, y };
            Matrix work = new Matrix();
            this.matrix.invert(work);
            work.mapPoints(vals);
            x = vals[0];
            y = vals[1];
        }

        // Both modes extend the path the same way; they differ only in the Paint chosen when the
        // stroke started.
        switch (this.drawMode) {
        case DRAW:
        case ERASER:
            synchronized (this.pathList) {
                // The newest stroke is the entry just below historyPointer, the one addPath has
                // just placed.
                getCurrentPath().lineTo(x, y);
            }
            break;
        default:
            break;
        }
    }

    /**
     * シングルタッチ(ボタンアップ).
     *
     */
    private void onActionUp(MotionEvent event) {
        // Resets only if this touch could start a stroke; a touch that began outside editArea
        // already left touchDown false.
        if (this.touchDown) {
            this.lastX = 0;
            this.lastY = 0;
            this.touchDown = false;
            this.moved = false;
        }
    }

    private Path getCurrentPath() {
        // historyPointer counts visible entries, so the newest sits at pointer minus one; the base
        // entry from setup keeps this index at 0 or above.
        int index = historyPointer - 1;
        return pathList.get(index);
    }

//===== マルチタッチ =====

    private void onPointerDown(MotionEvent event) {
        if (multiTouchActive) {
            return;
        }
        multiTouchActive = true;

        // Records the starting midpoint and spacing that onPointerMove compares against when it
        // chooses MOVE or ZOOM.
        this.midpoint(previousCenter, event);
        this.lastDistance = spacing(event);
    }

    /**
     * マルチタッチ(ポインタ移動)
     *
     * @param event タッチイベント
     */
    private void onPointerMove(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return;
        }

        this.midpoint(currentCenter, event);
        float moveDistance = this.distance(previousCenter, currentCenter);
        float currentDistance = this.spacing(event);

        // With 20 pixel thresholds, spacing going from 200 at pointer down to 225 now gives ZOOM.
        // A steady spacing with a midpoint shift of 30 gives MOVE. Smaller changes leave NONE and
        // report nothing. The spacing change is tested first, so it wins when both pass.
        if (gestureMode == GestureMode.NONE) {
            // 指の間隔または重心の変化量で移動／ズームを判定
            if (Math.abs(this.lastDistance - currentDistance) > 20f) {
                gestureMode = GestureMode.ZOOM;
            } else if (Math.abs(moveDistance) > 20f) {
                gestureMode = GestureMode.MOVE;
            }
        }

        if (gestureMode == GestureMode.MOVE) {
            // Deltas are per event because previousCenter advances after each report; a midpoint
            // going from (100,100) to (110,95) reports (10,-5).
            float diffX = currentCenter.x - previousCenter.x;
            float diffY = currentCenter.y - previousCenter.y;

            if (this.listener != null) {
                this.listener.move(diffX, diffY);
            }

            // 現在の値を待避(次回の移動量算出用)
            previousCenter.set(currentCenter.x, currentCenter.y);

        } else if (gestureMode == GestureMode.ZOOM) {
            // At a spacing of 10 pixels or less, nothing is reported and lastDistance is kept.
            // Example: 200 then 250 reports 1.25 about the current midpoint, then 225 reports 0.9.
            if (currentDistance > 10f) {
                // 前回の距離との比で拡大率を求める
                float ratio = currentDistance / this.lastDistance;

                if (this.listener != null) {
                    this.listener.zoom(ratio, currentCenter.x, currentCenter.y);
                }

                // 現在値を記憶
                this.lastDistance = currentDistance;
            }
        }
    }

    /**
     * マルチタッチ(ボタンアップ)
     *
     * @param event タッチイベント
     */
    private void onPointerUp(MotionEvent event) {
        // Clearing this lets the next ACTION_POINTER_DOWN start a fresh gesture.
        this.multiTouchActive = false;
    }


//===== 描画 =====

    /**
     * Viewコンテンツの描画.
     */
    private void drawContent() {
        // lockCanvas gives null when no surface is ready; the frame is then skipped and nothing
        // needs unlocking.
        Canvas canvas = this.surfaceHolder.lockCanvas();
        if (canvas == null) {
            return;
        }

        // イメージをクリア
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if (this.matrix != null) {

            // これまで描いたパスを倍率を考慮しつつずらし
            float scl = MatrixValues.getScale(this.matrix);
            // The rotation is compared only against quarter turns (0, ±90, ±180, ±270); any other
            // angle adds no offset term.
            float rotate = MatrixValues.getRotation(this.matrix);

            float mtxX = MatrixValues.getTranslateX(this.matrix);
            float mtxY = MatrixValues.getTranslateY(this.matrix);

            // The pivot is scaled by the ratio of the matrix scale to the stored scale, then the
            // offset is added, turned by the quarter turn. Example with rotation 0, matrix scale
            // 2, scale 1, translation (100, 40), pivot (10, 10) and offset (5, 0): dx = 100 - 20 +
            // 10 = 90 and dy = 40 - 20 + 0 = 20.
            float dx = mtxX - (this.pivotX * (scl / this.scale));
            float dy = mtxY - (this.pivotY * (scl / this.scale));

            if (rotate == 0f) {
                dx += this.offsetX * scl;
                dy += this.offsetY * scl;

            } else if (rotate == 90f || rotate == -270f) {
                dx += this.offsetY * scl;
                dy -= this.offsetX * scl;

            } else if (rotate == 180f || rotate == -180f) {
                dx -= this.offsetX * scl;
                dy -= this.offsetY * scl;

            } else if (rotate == 270f || rotate == -90f) {
                dx -= this.offsetY * scl;
                dy += this.offsetX * scl;
            }

            // 編集エリア(debug)
            if (this.showArea) {
                canvas.drawRect(dx, dy, dx + (this.canvasWidth * scl), dy + (this.canvasHeight * scl), this.areaPaint);
            }

            // クリッピング範囲を設定(以後、この矩形からはみ出した部分は描画されない)
            this.editArea = new RectF(dx, dy, dx + (this.canvasWidth * scl), dy + (this.canvasHeight * scl));
            // The clip and editArea are set before setMatrix, so both are in screen coordinates;
            // editArea is written here on the render thread and read by onActionDown on the UI
            // thread.
            canvas.clipRect(this.editArea);
            // From here on, paths stored in the matrix's source space are drawn transformed.
            canvas.setMatrix(this.matrix);
        }

        // パスを1本ずつ描画していく
        // The UI thread changes the lists and the paths under the same lock.
        synchronized (this.pathList) {
            // Only entries below historyPointer are drawn; undone entries stay in the lists for
            // redo.
            for (int i = 0 ; i < this.historyPointer ; i++) {
                canvas.drawPath(pathList.get(i), paintList.get(i));
            }
        }

        this.surfaceHolder.unlockCanvasAndPost(canvas);
    }

    /**
     * Example: width 3 with transparent set gives alpha 128 and width 18, while opaque keeps width
     * 3 at alpha 255. The change applies from the next stroke, when createPaint reads these
     * fields.
     */
    private void setPen(int color, int width, boolean transparent) {
        this.drawMode = DrawMode.DRAW;
        this.strokeColor = color;

        if (transparent) {
            this.alpha = 128;
            // 半透明線は幅6倍
            width *= 6;
        } else {
            this.alpha = 255;
        }

        this.strokeWidth = width;
    }

    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        return (float) Math.sqrt(x * x + y * y);
    }

    private void setEraserMode(int width) {
        // Example: size 3 gives a 36 pixel eraser. Like the pen settings, this applies from the
        // next stroke.
        this.drawMode = DrawMode.ERASER;

        this.strokeColor = Color.argb(0, 0, 0, 0);
        this.alpha = 0;
        // 消しゴムは幅12倍
        this.strokeWidth = width * 2 * 6;
    }

    /**
     * セットアップ.
     *
     * @param context コンテキスト
     */
    private void setup(final Context context) {
        // Seeds a base entry holding an empty path, so historyPointer starts at 1; undo never goes
        // below it.
        this.pathList.add(new Path());
        this.paintList.add(this.createPaint());
        this.historyPointer++;

        // --- 領域確認用ペイント(debug)
        this.areaPaint = new Paint();
        this.areaPaint.setARGB(44, 0, 255, 0);
        this.areaPaint.setStyle(Paint.Style.FILL);

        // --- SurfaceViewの設定
        this.surfaceHolder = getHolder();// ホルダー
        this.surfaceHolder.addCallback(this);// コールバック設定
        // With the surface on top, a translucent format lets cleared pixels show the window
        // beneath.
        this.surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);// 透過
        this.setZOrderOnTop(true);// 最前面に表示
        this.setWillNotDraw(false);// onDraw()を有効化
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);// ハードウェアレイヤー
    }

    private void addPath(Path path) {
        // At the end of the history the new entry is appended. Otherwise some entries were undone,
        // so the first undone slot is overwritten and the rest are dropped, which ends redo.
        // Example: 5 entries with the pointer at 3 after two undos; index 3 is replaced, the
        // pointer becomes 4, and the loop removes index 4 once, leaving 4 entries.
        if (this.historyPointer == pathList.size()) {
            this.pathList.add(path);
            this.paintList.add(this.createPaint());

            this.historyPointer++;

        } else {
            this.pathList.set(this.historyPointer, path);
            this.paintList.set(this.historyPointer, this.createPaint());

            this.historyPointer++;
            int size = this.paintList.size();
            // ポインタ以降の履歴を破棄
            for (int i = this.historyPointer ; i < size ; i++) {
                // Removing at the same index each pass shifts the next entry into it, so the loop
                // runs size minus pointer times.
                this.pathList.remove(this.historyPointer);
                this.paintList.remove(this.historyPointer);
            }
        }
    }

    /**
     * ヒストリーポインタの取得.
     *
     * @return ヒストリポインタ
     */
    public int getHistoryPointer() {
        return historyPointer;
    }

    /**
     * Paint情報一覧の取得.
     *
     * @return Paint情報一覧
     */
    public List<Paint> getPaintList() {
        // Returns the list field itself, including entries above historyPointer kept for redo;
        // only the first getHistoryPointer() entries are drawn.
        return paintList;
    }

    /**
     * Path情報一覧の取得.
     *
     * @return Path情報一覧
     */
    public List<Path> getPathList() {
        // Returns the list field itself; it has the same indexing and length as getPaintList.
        return pathList;
    }

    /**
     * やり直し(redo)処理.
     *
     * @return true : redo可 / false : redo不可
     */
    public boolean redo() {
        // Brings back an entry hidden by undo; once addPath has discarded those entries, this
        // returns false.
        if (this.historyPointer < this.pathList.size()) {
            this.historyPointer++;
            return true;
        }
        return false;
    }

    /**
     * Canvasサイズの設定.
     *
     * @param width 幅
     * @param height 高さ
     */
    public void setCanvasSize(int width, int height) {
        // drawContent multiplies these by the matrix scale to size the edit rectangle and clip.
        this.canvasWidth = width;
        this.canvasHeight = height;
    }

    public void setOffset(float offsetX, float offsetY) {
        // drawContent adds these to the edit rectangle origin, scaled by the matrix and turned
        // with its rotation.
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // エディタビューで無ければ無視
        if (this.editable == false) {
            // Returning false on ACTION_DOWN means this view receives no further events of that
            // gesture.
            return false;
        }

        int action = event.getActionMasked();

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            Log.v(TAG, "ACTION_DOWN:" + event.getX() + "," + event.getY());

            this.pointerState = PointerState.SINGLE;
            this.onActionDown(event);
            break;

        // With pointerState NONE, for example after one of two fingers lifted, moves are ignored
        // until a fresh ACTION_DOWN.
        case MotionEvent.ACTION_MOVE:
            // ポインタ状態に応じてシングル／マルチタッチ処理を振り分け
            if (this.pointerState == PointerState.SINGLE) {
                this.onActionMove(event);
            } else if (this.pointerState == PointerState.MULTI) {
                this.onPointerMove(event);
            }
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            Log.v(TAG, "ACTION_POINTER_DOWN");
            // 描画中は2本目の指を無視する
            if (this.moved) {
                break;
            }
            // pointerState becomes MULTI even if touchDown is false, so later moves go to gesture
            // handling rather than drawing.
            this.pointerState = PointerState.MULTI;
            this.onPointerDown(event);
            break;
        case MotionEvent.ACTION_POINTER_UP:
        // Lifting either finger ends the whole gesture and returns the state to NONE, so the
        // finger left on screen neither draws nor pans. With state SINGLE this also ends a stroke
        // when an ignored second finger lifts.
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            Log.v(TAG, "ACTION_UP:" + event.getX() + "," + event.getY());
            if (this.pointerState == PointerState.SINGLE) {
                this.onActionUp(event);
            } else if (this.pointerState == PointerState.MULTI) {
                this.onPointerUp(event);
            }

            this.pointerState = PointerState.NONE;
            this.gestureMode = GestureMode.NONE;
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * 線引き色設定.
     *
     * @param penColor 線引き色
     * @param size 線幅
     */
    public void setPenColor(PenColor penColor, int size) {
        // YELLOW and PINK go through the translucent branch of setPen, and ERASER switches to
        // eraser mode; each takes effect from the next stroke.
        switch (penColor) {
        case RED:
            this.setPen(Color.argb(255, 255, 0, 0), size, false);
            break;
        case BLUE:
            this.setPen(Color.argb(255, 0, 0, 255), size, false);
            break;
        case YELLOW:
            this.setPen(Color.argb(255, 255, 255, 128), size, true);
            break;
        case PINK:
            this.setPen(Color.argb(255, 255, 150, 220), size, true);
            break;
        case ERASER:
            this.setEraserMode(size);
            break;
        default:
            break;
        }
    }

    /**
     * 拡縮・回転軸の設定.
     *
     * @param pivotX 回転軸X位置
     * @param pivotY 回転軸Y位置
     * @param scale 変倍率
     */
    public void setPivotAndScale(float pivotX, float pivotY, float scale) {
        // Read by drawContent, which subtracts the pivot times the matrix scale divided by this
        // scale from the matrix translation.
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.scale = scale;
    }

    /**
     * レンダリングスレッド.
     * 描画停止命令が出るまでループ.
     */
    @Override
    public void run() {
        // The loop ends once surfaceDestroyed clears drawThread, or a new surface starts another
        // loop; destroyed alone only skips drawing.
        while (this.drawThread == Thread.currentThread()) {
            if (!this.destroyed) {
                this.drawContent();
            }

            // Any exception from the sleep, including an interruption, is dropped, and the loop
            // goes on to test drawThread again.
            try {
                long frameNanos = this.frameTimer.getSleepNanos();
                TimeUnit.NANOSECONDS.sleep(frameNanos);

            } catch (Exception e) {
            }
        }
    }

    /**
     * 1つ前の状態に戻すundo処理.
     *
     * @return true : undo可 / false : undo不可
     */
    public boolean undo() {
        // Stops at 1 so the base entry from setup stays; the hidden entry is kept for redo until
        // addPath replaces it.
        if (this.historyPointer > 1) {
            this.historyPointer--;
            return true;
        }
        return false;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setMatrix(Matrix matrix) {
        // The reference is stored and drawContent reads it every frame. With null, drawContent
        // skips the transform and clip and stops updating editArea, and createPath and
        // onActionMove use the raw touch points.
        this.matrix = matrix;
    }

    /**
     * 状態変化リスナーの設定.
     */
    public void setOnStatusChangedListener(CanvasListener listener) {
        this.listener = listener;
    }

    /**
     * サーフェス変更イベント.
     */
    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        Log.v(CanvasView.TAG, "surfaceChanged");
    }

    /**
     * サーフェス生成イベント.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        Log.v(CanvasView.TAG, "surfaceCreated");
        // Only one render thread runs; surfaceDestroyed clears drawThread so that a later surface
        // starts a new one.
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
    public void surfaceDestroyed(final SurfaceHolder holder) {
        Log.v(CanvasView.TAG, "surfaceDestroyed");

        // コンテンツ描画ループの終了を通知
        this.destroyed = true;
        // The running loop sees that drawThread is no longer its own thread and exits after its
        // current sleep.
        this.drawThread = null;
    }
}
