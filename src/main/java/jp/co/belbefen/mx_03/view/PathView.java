/*
 * Draws a caller-supplied batch of paths, each with the paint at the same index. setPaths copies
 * the given entries into its own lists, stores the count and requests a redraw. onDraw then draws
 * the first count pairs in order, so later paths paint over earlier ones.
 */
package jp.co.belbefen.mx_03.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PathView extends View {
    private int pathCount = 0;
    private List<Path> paths;
    private List<Paint> paints;

    public PathView(Context context) {
        super(context);
        paths = new ArrayList<>();
        paints = new ArrayList<>();
        setup(context);
    }

    private void setup(Context context) {

    }

    public void setPaths(int count, List<Path> paths, List<Paint> paints) {
        pathCount = 0;
        this.paths.clear();
        this.paints.clear();
        pathCount = count;
        this.paths.addAll(paths);
        this.paints.addAll(paints);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        setWillNotDraw(false);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // count must not exceed either list's size, or get throws IndexOutOfBoundsException.
        for (int idx = 0; idx < pathCount; idx++) {
            canvas.drawPath(paths.get(idx), paints.get(idx));
        }
    }
}
