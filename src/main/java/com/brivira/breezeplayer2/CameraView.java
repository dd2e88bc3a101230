/*
 * Shows a live camera preview, sized to an HDMI input, in a surface view placed at absolute
 * coordinates in its parent. start() positions and shows the view, and stop() hides it and frees
 * the camera. The surface callbacks track whether the surface exists and request the stream again.
 * openCameraStream opens the camera and hands off to startPreview. startPreview reads the input
 * resolution from a system property, starts the preview and checks the input state two seconds
 * later, reopening the camera when it reads as bad. The startPreviewBusy and startPreviewTryAgain
 * flags coordinate calls that overlap with that check.
 */
package com.brivira.breezeplayer2;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Static and overwritten by each construct call, so every instance and the static
     * getSystemProperties log under the tag of the last view built.
     */
    protected static String TAG = "";
    private final int RETRY_DELAY_MS = 2000;
    private final int DELAY_BETWEEN_RELEASE_AND_OPEN = 500;
    private final int DELAY_BUSY_CAMERA = 2000;

    private String videoSource;

    private Camera camera;
    private int cameraSourceId;
    private int inputResolutionWidth = 1920;
    private int inputResolutionHeight = 1080;
    private boolean surfaceIsValid = false;
    private boolean startPreviewBusy = false;
    private boolean startPreviewTryAgain = false;

    public Set<Integer> playlistUniqueIds = new HashSet<>();

    public CameraView(Context context) {
        super(context);
        construct((MainActivity) context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct((MainActivity) context);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        construct((MainActivity) context);
    }

    /**
     * The casts in the constructors throw ClassCastException unless the context is a MainActivity.
     * The view starts invisible, so openCameraStream does nothing until start() is called.
     */
    protected void construct(MainActivity context) {
        TAG = context.TAG + ".CameraView";
        setZOrderOnTop(true);
        setVisibility(View.INVISIBLE);
        getHolder().addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        surfaceIsValid = true;
        openCameraStream();
    }

    /**
     * If the camera is already open, this goes straight to startPreview, which the busy flag
     * defers while a check is pending.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged: " + format + ", width: " + width + ", height: " + height);
        surfaceIsValid = true;
        openCameraStream();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        surfaceIsValid = false;
        releaseCamera(); // Can't open camera stream anymore
    }

    /**
     * Only stores the values and opens nothing, so call it before start(). Auto-detection in
     * startPreview may override the resolution.
     */
    public void init(String source, int cameraSourceId, int inputResolutionWidth, int inputResolutionHeight) {
        this.videoSource = source;
        this.cameraSourceId = cameraSourceId;
        this.inputResolutionWidth = inputResolutionWidth;
        this.inputResolutionHeight = inputResolutionHeight;
    }

    public void start(int x, int y, int width, int height) {
        Log.d(TAG, "start() Dimensions: (" + x + ", " + y + ", " + width + ", " + height + "), input width: " +
                inputResolutionWidth + ", input height: " + inputResolutionHeight);
        setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));
        setVisibility(View.VISIBLE);
        openCameraStream();
    }

    public void stop() {
        Log.d(TAG, "stop()");
        setVisibility(View.INVISIBLE);
        releaseCamera(); // Close the camera stream
    }

    private void openCameraStream() {
        // The visibility gate also ends any pending retry quietly once stop() has hidden the view.
        if(getVisibility() == View.VISIBLE) {
            if(camera == null) {
                try {
                    Log.d(TAG, "openCameraStream() calling Camera.open(" + cameraSourceId + ")");
                    // Camera.open throws RuntimeException when the camera is busy. The catch
                    // leaves camera null, which takes the retry branch below.
                    camera = Camera.open(cameraSourceId);
                } catch (RuntimeException e) {
                    Log.d(TAG, "openCameraStream(): " + e);
                }
                if (camera != null) {
                    Log.d(TAG, "openCameraStream() opened");
                    startPreview();
                } else {
                    Log.d(TAG, "openCameraStream(): Camera.open() returned null.");
                    // Retries every DELAY_BUSY_CAMERA (2000 ms) for as long as the view stays
                    // visible and the open keeps failing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openCameraStream();
                        }
                    }, DELAY_BUSY_CAMERA);
                }
            } else {
                startPreview();
            }
        }
    }

    private void startPreview() {
        Log.d(TAG, "startPreview()");
        // The busy flag stays set for about two seconds after a preview starts. A call in that
        // window only marks a retry for the delayed check to perform.
        if(startPreviewBusy) {
            Log.d(TAG, "startPreview() might already be running, will try again later");
            startPreviewTryAgain = true;

        } else if(camera != null && surfaceIsValid) {
            try {
                startPreviewBusy = true;

                // Auto-detect input resolution
                String resolution = getSystemProperties("persist.sys.hdmiin.resolution");
                Log.i(TAG, "Auto detected Qbic input: " + resolution);
                // Example: a property value of "2" selects 1280x720. A missing or unreadable
                // property gives "", which keeps the init values or the last detected size.
                if (resolution.equals("1")) {
                    Log.i(TAG, "Auto detected Qbic input resolution: 1920x1080");
                    inputResolutionWidth = 1920;
                    inputResolutionHeight = 1080;
                } else if (resolution.equals("2")) {
                    Log.i(TAG, "Auto detected Qbic input resolution: 1280x720");
                    inputResolutionWidth = 1280;
                    inputResolutionHeight = 720;
                } else if (resolution.equals("3")) {
                    Log.i(TAG, "Auto detected Qbic input resolution: 720x480");
                    inputResolutionWidth = 720;
                    inputResolutionHeight = 480;
                } else {
                    Log.i(TAG, "Unable to auto-detect Qbic input resolution.");
                }

                // Set output to same resolution as input
                Camera.Parameters cameraParams = camera.getParameters();
                // setParameters throws RuntimeException for a size the camera rejects. The catch
                // below resets the busy flag without scheduling a retry.
                cameraParams.setPreviewSize(inputResolutionWidth, inputResolutionHeight);
                camera.setParameters(cameraParams);

                camera.setPreviewDisplay(getHolder());

                Log.d(TAG, "Before startPreview() queryQbicHdmiInputState() value");
                queryQbicHdmiInputState();
                camera.startPreview();
                Log.d(TAG, "Camera should be previewing now.");

                Log.d(TAG, "Immediate queryQbicHdmiInputState() value");
                queryQbicHdmiInputState();

                // After a delay, check the Input property...
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // If somebody asked for us to start the preview again during this period,
                        // simply start it again.
                        startPreviewBusy = false;
                        // The busy flag is cleared first so the reopen can run startPreview. The
                        // preview is kept only when no retry was requested and the display
                        // property is not "0". Otherwise the camera is released and reopened after
                        // 500 ms.
                        if ( !startPreviewTryAgain) {

                            if ( queryQbicHdmiInputState() ) {
                                return;
                            }

                        }

                        startPreviewTryAgain = false;

                        Log.d(TAG, "Detected Qbic HDMI Input in bad state, scheduling retry in " +
                              DELAY_BETWEEN_RELEASE_AND_OPEN + "ms.");
                        releaseCamera();
                        new Handler().postDelayed(new Runnable() {
                              @Override
                              public void run() {
                                  openCameraStream();
                              }
                        }, DELAY_BETWEEN_RELEASE_AND_OPEN);

                    }
                }, DELAY_BUSY_CAMERA);

            } catch (IOException | RuntimeException e) {
                Log.d(TAG, "Error previewing camera: " + e);
                // Clearing the flag keeps later calls from being deferred forever, because no
                // delayed check was scheduled.
                startPreviewBusy = false;
            }
        } else {
            Log.d(TAG, "Tried to preview camera when it wasn't open or was null.");
        }
    }

    /**
     * Can be called repeatedly. Nulling camera makes the next openCameraStream open a new instance
     * rather than reuse a released one.
     */
    public void releaseCamera() {
        Log.d(TAG, "releaseCamera()");
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Calls the hidden android.os.SystemProperties.get(String) by reflection. It returns "" on any
     * failure or non-string result, never null, so callers can call equals on the result directly.
     */
    public static String getSystemProperties(String key) {
        String ret = "";
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class);
            Object value = get.invoke(null, key);
            if (value instanceof String) {
                ret = (String) value;
            }
        } catch (Exception e) {
            Log.e(TAG, "getSystemProperties, Fail to get " + key, e);
        }

        return ret;
    }

    // Returns false when sys.hdmiin.display is "0", true for any other value
    private boolean queryQbicHdmiInputState() {
        String display = getSystemProperties("sys.hdmiin.display");
        Log.e(CameraView.TAG, "sys.hdmiin.display: '" + display + "'");

        // A failed read yields "", which counts as good. An unreadable property therefore never
        // triggers the release-and-reopen cycle.
        boolean isGood = true;
        if ( display.equals("0") ) {
            isGood = false;
        }
        return isGood;
    }

}
