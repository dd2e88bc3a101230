/*
 * Keeps one CameraView per key made by joining inout and num, so "in" and 1 give "in1". create
 * makes the view if the key is new, adds it to the parent view and records the playlist id on it.
 * play and stop act only on views that already exist. playlistDestroyed drops a playlist id and
 * tears down views that no playlist still uses, while releaseAll, also reached through shutdown,
 * stops and removes every view. All of these touch views and are marked for the UI thread.
 */
package com.brivira.breezeplayer2;

import android.support.annotation.UiThread;
import android.util.Log;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** BreezeVideo class.
 *
 * A class for managing the camera video displays.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class BreezeVideo<T extends ViewGroup> {
    private Map<String, CameraView> cameraViews = new HashMap<>();
    protected static String TAG = "";
    private MainActivity context;
    private T parentView;

    @SuppressWarnings("SameParameterValue")
    public BreezeVideo(MainActivity context, T parent_view) {
        // TAG is static, so each construction resets it for every instance to the same value.
        TAG = "Breeze2" + ".CameraView";
        this.context = context;
        this.parentView = parent_view;
    }

    public void shutdown () {
        releaseAll();
    }

    @UiThread
    private void createCameraView(int playlistUniqueId, String inout, int num, int width, int height) {
        String key = inout + num;

        // We can only create CameraView objects on the main UI thread
        // Fetch the existing view object or create a new one
        CameraView cv = cameraViews.get(key);
        if (cv == null) {
            cv = new CameraView(context);
            // Width and height take effect only here; a later create with the same key reuses this
            // view and ignores new dimensions.
            cv.init("HDMI", num, width, height);
            parentView.addView(cv);
            cameraViews.put(key, cv);
        }

        // Register this playlist unique id
        cv.playlistUniqueIds.add(playlistUniqueId);
    }

    @SuppressWarnings("UnusedReturnValue")
    @UiThread
    public void play(String inout, int num, int x, int y, int width, int height) {
        String key = inout + num;

        // Fetch the existing view object
        CameraView cv = cameraViews.get(key);
        if (cv != null) {
            // A key that was never created is silently ignored, so create must run before play.
            cv.start(x, y, width, height);
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    @UiThread
    public void stop(String inout, int num) {
        String key = inout + num;

        // Fetch the existing view object
        CameraView cv = cameraViews.get(key);
        if (cv != null) {
            cv.stop();
        }
    }

    @UiThread
    public void releaseAll(){
        for (CameraView cv : cameraViews.values()){
            cv.stop();
            parentView.removeView(cv);
        }
        cameraViews.clear();
    }

    @UiThread
    public void playlistDestroyed (int playlistUniqueId){
        // An explicit iterator lets itr.remove delete entries during the loop without a concurrent
        // modification error.
        for (Iterator<Map.Entry<String, CameraView>> itr = cameraViews.entrySet().iterator(); itr.hasNext(); ) {
            CameraView cv = itr.next().getValue();
            cv.playlistUniqueIds.remove(playlistUniqueId);

            // Clean up views no longer used by any playlist
            if (cv.playlistUniqueIds.size() == 0) {
                cv.stop();
                parentView.removeView(cv);
                itr.remove();
                Log.d(TAG, "CameraView cleaned up");
            }
        }
    }

    @UiThread
    public void create(int playlistUniqueId, String inout, int num, int width, int height) {
        createCameraView(playlistUniqueId,inout,num,width,height);
    }
}
