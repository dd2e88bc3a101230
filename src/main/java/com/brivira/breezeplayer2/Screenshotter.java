/*
 * Captures the screen through a root shell, rotates the capture to match the display or a widget
 * override, writes it to the cache directory and uploads it with the player key. requestScreenshot
 * keeps a full-size PNG, while requestThumbnailScreenshot scales the capture into a fixed-size
 * JPEG canvas. Each request reuses one fixed file path, so every call overwrites the previous
 * capture. Both pass callbacks built once in the constructor, which only log the outcome. The
 * MainActivity supplies the display, the widget settings and the registration key and subdomain,
 * all read at request time.
 */
package com.brivira.breezeplayer2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class Screenshotter {
    private final String TAG;
    private final MainActivity context;
    private final Uploader uploader = new Uploader();
    private final String thumbnailFilename = "breezeThumbnail";
    private final String screenshotPath;
    private final String thumbnailPath;
    private final File cacheDirectory;
    private final File screenshotFile;
    private final File thumbnailFile;

    private final Callback uploadCallback;
    private final Callback thumbnailCallback;

    /**
     * The cache directory is resolved with BreezeShell.GetRealpath, and every path below is built
     * from that result. The shell commands and the Java file calls therefore name the same files.
     * No file is created here.
     */
    Screenshotter(String TAG, MainActivity context, final File cacheDirectory) throws IOException {
        this.TAG = TAG;
        this.context = context;

        // Set up cache directory and screenshot cache file
        String cacheDirectoryPath = BreezeShell.GetRealpath(cacheDirectory);
        this.cacheDirectory = new File(cacheDirectoryPath);
        this.screenshotFile = new File(this.cacheDirectory, "breezeScreenshot.png");
        this.thumbnailFile = new File(this.cacheDirectory, this.thumbnailFilename + ".jpg");

        this.screenshotPath = screenshotFile.getAbsolutePath();
        this.thumbnailPath = thumbnailFile.getAbsolutePath();

        // Shared by every full-size upload. onFailure covers requests that got no response, and
        // onResponse covers every HTTP status.
        this.uploadCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Something went horribly wrong...
                Log.e(TAG, "onFailure in upload screenshot request callback: ", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Status could indicate success, failure, or something else...who knows...
                    if (!response.isSuccessful()) {
                        Log.d(TAG, "Repsonse returned unsuccessful in upload screenshot request callback: " + response.message());
                    } else {
                        Log.d(TAG, "Screenshot appears to have uploaded correctly.");
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "Unhandled exception thrown while parsing response: ", ex);

                } finally {
                    // Runs on success, on an unsuccessful status and when logging throws, so the
                    // response body is released on each path.
                    response.body().close();
                }
            }
        };
        // Same logging pattern as uploadCallback, with thumbnail wording.
        this.thumbnailCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Something went horribly wrong...
                Log.e(TAG, "onFailure in upload thumbnail request callback: ", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Status could indicate success, failure, or something else...who knows...
                    if (!response.isSuccessful()) {
                        Log.d(TAG, "Repsonse returned unsuccessful in upload thumbnail request callback: " + response.message());
                    } else {
                        Log.d(TAG, "Thumbnail appears to have uploaded correctly.");
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "Unhandled exception thrown while parsing response: ", ex);

                } finally {
                    response.body().close();
                }
            }
        };
    }

    /***
     *
     * @param src - the src image to be oriented
     * @return the oriented bitmap image
     */
    private Bitmap orient(Bitmap src) {
        // The widget setting wins over the display only when it is one of the four rotateN
        // strings. Any other value falls through the default case and keeps the display rotation.
        Display display = this.context.getWindowManager().getDefaultDisplay();
        int currentScreenOrientation = display.getOrientation();

        if (this.context.widgetData != null && this.context.widgetData.get("overridescreenshotorientation") != null) {
            // Unknown override values keep the display's orientation
            switch (this.context.widgetData.get("overridescreenshotorientation").getAsString()) {
                case "rotate0":
                    currentScreenOrientation = Surface.ROTATION_0;
                    break;
                case "rotate90":
                    currentScreenOrientation = Surface.ROTATION_90;
                    break;
                case "rotate180":
                    currentScreenOrientation = Surface.ROTATION_180;
                    break;
                case "rotate270":
                    currentScreenOrientation = Surface.ROTATION_270;
                    break;
                default:
                    break;
            }
        }

        Matrix matrix = new Matrix();
        // Each rotation turns the image counterclockwise by the display angle. createBitmap with
        // filtering returns a new bitmap, and for 90 and 270 the width and height swap, so a
        // 1080x1920 capture becomes 1920x1080. ROTATION_0 and any unknown value return the same
        // bitmap object unchanged.
        switch(currentScreenOrientation) {
            case Surface.ROTATION_0: // LANDSCAPE normal
                return src;
            case Surface.ROTATION_90: // PORTRAIT normal
                matrix.postRotate(-90);
                return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            case Surface.ROTATION_180: // LANDSCAPE reverse
                matrix.postRotate(-180);
                return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            case Surface.ROTATION_270: // PORTRAIT reverse
                matrix.postRotate(-270);
                return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            default:
                return src;
        }
    }

    /**
     * try-with-resources closes the stream even when compress throws. PNG ignores the quality
     * value, and JPEG uses it on the 0 to 100 scale.
     */
    private void save(final Bitmap src, final File dst, final Bitmap.CompressFormat format, int quality) throws IOException {
        try (FileOutputStream output = new FileOutputStream(dst)) {
            src.compress(format, quality, output);
        }
    }

    //region Public Methods

    public void requestScreenshot() throws IOException, Shell.ShellDiedException {
        // The order matters: capture as root, open the file's permissions so the app can read a
        // file root wrote, then decode, rotate and rewrite it.
        BreezeShell.ExecuteAsRoot("screencap -p " + this.screenshotPath);
        BreezeShell.ExecuteAsRoot("chmod 777 " + this.screenshotPath);
        // The rotated image overwrites the raw capture at the same path, and that rewritten file
        // is the one uploaded.
        save(orient(BitmapFactory.decodeFile(this.screenshotPath)), this.screenshotFile, Bitmap.CompressFormat.PNG, 100);

        // Upload screenshot
        Map<String, String> postParams = new HashMap<>();
        // The upload address and the key both come from the activity's registration, so
        // registration must be filled in before this runs.
        postParams.put("playerkey", this.context.registration.key);
        uploader.uploadImageFile(
                "https://" + this.context.registration.subdomain + ".player-host.example/rest/uploadscreenshot.php",
                this.screenshotFile,
                postParams,
                this.uploadCallback);
    }

    public void requestThumbnailScreenshot(int screenshotRequestId, int maxWidth, int maxHeight, int jpegQuality) throws IOException, Shell.ShellDiedException {
        // screencap writes PNG data under the .jpg name. decodeFile detects the format from the
        // content, and the save at the end replaces it with real JPEG data.
        BreezeShell.ExecuteAsRoot("screencap -p " + this.thumbnailPath);
        BreezeShell.ExecuteAsRoot("chmod 777 " + this.thumbnailPath);
        Bitmap originalBitmap = orient(BitmapFactory.decodeFile(this.thumbnailPath));
        // The smaller of the width and height ratios drives scaling, so the whole capture fits. For
        // example, a capture 1920 wide and maxWidth 320 give 0.1667, so a 1920x1080 capture becomes
        // 320x180. If the capture already fits, the ratio stays 1.
        float scaleRatio = Math.min(1.0f, Math.min((float) maxWidth / originalBitmap.getWidth(), (float) maxHeight / originalBitmap.getHeight())); // If the scale is > 1, it will end up holding the image constant... there should never be an upscale.

        // For a portrait capture of 1080x1920 with a 320x180 limit, the ratios are 0.296 and
        // 0.09375. The smaller one gives a scaled size of round(101.25) by 180, that is 101x180.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, Math.round(originalBitmap.getWidth() * scaleRatio), Math.round(originalBitmap.getHeight() * scaleRatio), true);
        // The output is always exactly maxWidth x maxHeight. The scaled image is drawn at the
        // top-left corner, and any uncovered area is left unfilled.
        Bitmap thumbnailBitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumbnailBitmap);
        canvas.drawBitmap(scaledBitmap, 0, 0, null);

        // Overwrites the raw capture at thumbnailPath before the upload reads it.
        save(thumbnailBitmap, this.thumbnailFile, Bitmap.CompressFormat.JPEG, jpegQuality);

        // Upload thumbnail
        Map<String, String> postParams = new HashMap<>();
        // The request id and size limits are not sent, so the only form field is the player key.
        postParams.put("playerkey", this.context.registration.key);
        uploader.uploadImageFile(
                "https://" + this.context.registration.subdomain + ".player-host.example/rest/uploadthumbnailscreenshot.php",
                this.thumbnailFile,
                postParams,
                this.thumbnailCallback);
    }

    //endregion
}
