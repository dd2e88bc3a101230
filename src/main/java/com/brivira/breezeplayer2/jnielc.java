/*
 * Drives LED hardware through a native library that the constructor loads with ReLinker, logging
 * its progress to logcat. setLed maps an RGB triple to a single colour and sends it to two device
 * nodes: elcjni with the *_old keys and ledjni with the newer keys. Each ledseek or ledoff call is
 * wrapped in its own seekstart and seekstop pair. The native methods are static, but they can only
 * be called after an instance has loaded the library.
 */
package com.brivira.breezeplayer2;

import android.content.Context;
import android.util.Log;

import com.getkeepsafe.relinker.ReLinker;

public class jnielc {
    // LED keys:
    public static final int seek_red_old = 85;
    public static final int seek_green_old = 119;
    public static final int seek_blue_old = 102;

    public static final int seek_red = 161;
    public static final int seek_green = 162;
    public static final int seek_blue = 163;

    public static final int seek_green_blue = 164;
    public static final int seek_red_blue = 165;
    public static final int seek_red_green = 166;

    public static final int seek_all = 167;

    public static final int seek_red_left = 177;
    public static final int seek_green_left = 178;
    public static final int seek_blue_left = 179;

    public static final int seek_green_blue_left = 180;
    public static final int seek_red_blue_left = 181;
    public static final int seek_red_green_left = 182;

    public static final int seek_all_left = 183;

    private ReLinker.Logger logcatLogger = new ReLinker.Logger() {

        @Override
        public void log(String message) {
            Log.d("ReLinker", message);
        }

    };

    public jnielc(Context context) {
        // Must run before any native method below is called, otherwise those calls fail to link.
        ReLinker.log(logcatLogger).loadLibrary(context, "jnielc");
    }

    public void setLed(int red, int green, int blue) {
        // The channel values only choose a colour. Every ledseek call passes 0, and the native
        // return values are ignored.
        if (red == 0 && green == 0 && blue == 0) {
            // Turn all lights off
            seekstart("/dev/elcjni");
            ledseek(seek_green_old, 0);
            seekstop();

            seekstart("/dev/ledjni");
            ledoff();
            seekstop();
        } else if (red >= green && red >= blue) {
            //Turn on red old light and the red lights on new LED board
            seekstart("/dev/elcjni");
            ledseek(seek_red_old, 0);
            seekstop();

            // Two separate seekstart/seekstop sessions on ledjni send the plain key and then the
            // _left key.
            seekstart("/dev/ledjni");
            ledseek(seek_red, 0);
            seekstop();

            seekstart("/dev/ledjni");
            ledseek(seek_red_left, 0);
            seekstop();

        } else if (green >= red && green >= blue) {
            //Turn on green old light and the green lights on new LED board
            seekstart("/dev/elcjni");
            ledseek(seek_green_old, 0);
            seekstop();

            seekstart("/dev/ledjni");
            ledseek(seek_green, 0);
            seekstop();

            seekstart("/dev/ledjni");
            ledseek(seek_green_left, 0);
            seekstop();

        } else if (blue >= red && blue >= green) {
            //Turn on blue old light and the blue lights on new LED board
            seekstart("/dev/elcjni");
            ledseek(seek_blue_old, 0);
            seekstop();

            seekstart("/dev/ledjni");
            ledseek(seek_blue, 0);
            seekstop();

            seekstart("/dev/ledjni");
            ledseek(seek_blue_left, 0);
            seekstop();

        }

    }

    /**
     * Static bindings into the jnielc native library. seekstart opens a session on the named
     * device, and seekstop closes it.
     */
    public static final native int seekstart(String device);
    public static final native int seekstop();
    public static final native int ledseek(int ledkey, int val);
    public static final native int ledoff();
}
