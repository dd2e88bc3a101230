/*
 * Provides a surface view for a MainActivity that draws above the window, keeps a reference to its
 * current SurfaceHolder, and logs each surface lifecycle callback. Every constructor leads into
 * construct, which registers the view as its own holder callback, so surfaceHolder is replaced on
 * create and change and cleared on destroy.
 */
package com.brivira.breezeplayer2;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class BreezeSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    protected SurfaceHolder surfaceHolder = null;

    protected static String TAG = "";

    /**
     * Each constructor casts the context to MainActivity, so inflating this view from any other
     * context throws ClassCastException.
     */
    public BreezeSurfaceView(Context context) {
        super(context);
        construct((MainActivity) context);
    }

    public BreezeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct((MainActivity) context);
    }

    public BreezeSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        construct((MainActivity) context);
    }

    protected void construct(final MainActivity context) {
        // TAG is static, so this value is shared by all instances and is assigned again on every
        // construction.
        TAG = "Breeze2" + ".BreezeSurfaceView";

        //Make sure the surface view is on top of the main window stack.
        setZOrderOnTop(true);
        getHolder().addCallback(this);
        surfaceHolder = getHolder();
    }
    public void refresh() {

    }

    public void release() {
        getHolder().getSurface().release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "SurfaceHolder created.");
        surfaceHolder = holder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "SurfaceHolder changed to format: " + format + ", w: " + width + ", h: " + height);
        surfaceHolder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "SurfaceHolder destroyed.");
        surfaceHolder = null;
        setZOrderOnTop(true);
    }

    public void releaseCamera(String TAG, int event) {
    }
}
