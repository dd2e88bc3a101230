/*
 * A RelativeLayout that can paint four translucent rectangles (red, green, blue and yellow) on its
 * own canvas, which a caller supplies with setRects and switches on with showRects. Since onDraw
 * runs before the child views are drawn, the rectangles appear beneath the children.
 */
package com.brivira.breezeplayer2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

public class DrawableRelativeLayout extends RelativeLayout {
    private MainActivity context = null;

    private boolean showRects = false;
    private Rect localRect = null;
    private Rect exitRectA = null;
    private Rect exitRectB = null;
    private Rect exitRectC = null;
    private Rect exitRectD = null;

    private Paint paint = new Paint();


    public DrawableRelativeLayout(Context context) {
        super(context);
        // The cast requires that the layout is created with a MainActivity as its context; any
        // other context throws ClassCastException.
        this.context = (MainActivity)context;
        setWillNotDraw(false); // You must do this to override onDraw
    }

    public DrawableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = (MainActivity)context;
        setWillNotDraw(false);
    }

    public DrawableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = (MainActivity)context;
        setWillNotDraw(false);
    }

    public void setRects(Rect localRect, Rect exitRectA, Rect exitRectB, Rect exitRectC, Rect exitRectD) {
        this.localRect = localRect;
        this.exitRectA = exitRectA;
        this.exitRectB = exitRectB;
        this.exitRectC = exitRectC;
        this.exitRectD = exitRectD;
    }

    /**
     * The flag is turned back off when any of the five rectangles is null, so onDraw never passes
     * a null Rect to drawRect; localRect is not drawn but must still be set.
     */
    public void showRects(boolean showRects) {
        this.showRects = showRects;
        invalidate();

        if(showRects && (this.localRect == null || this.exitRectA == null || this.exitRectB == null || this.exitRectC == null || this.exitRectD == null)) {
            // Rectangles are not all set yet, so nothing can be drawn.
            this.showRects = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (showRects) {
            // Logs at error level on every frame while the rectangles are shown.
            Log.e("Breeze2", "onDraw() should be rendering rectangles now...");

            paint.setStyle(Paint.Style.FILL);
            // An alpha of 100 out of 255 gives roughly 39% opacity, so the content beneath shows
            // through.
            paint.setColor(Color.argb(100, 255, 0, 0));
            canvas.drawRect(exitRectA, paint);

            paint.setColor(Color.argb(100, 0, 255, 0));
            canvas.drawRect(exitRectB, paint);

            paint.setColor(Color.argb(100, 0, 0, 255));
            canvas.drawRect(exitRectC, paint);

            paint.setColor(Color.argb(100, 255, 255, 0));
            canvas.drawRect(exitRectD, paint);
        }
    }

}
