package com.brivira.breezeplayer2;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContainerFunctionsInterface {

    /**
     * Holds the registration, serial number, player version and network client that the bridge
     * methods read and change, and also serves as the Android Context for system services and
     * formatting.
     */
    private MainActivity context;
    private Screenshotter screenshotter;
    private ContentCache contentCache;
    public final String TAG;

    /**
     * Only touched inside runOnUiThread blocks, so every use of it happens on the main thread.
     */
    private BreezeVideo videoViews = null;

    /**
     * Turned off by setFrontLedColor when a jnielc call throws an Exception; once false, later
     * calls skip the native path for the life of this object.
     */
    private boolean useJnielcApi = true;
    /**
     * Both flags start true, so until supportsQbicLed probes the endpoints, setFrontLedColor posts
     * to both of them; after a probe only the endpoints that answered stay in use.
     */
    private boolean qbicApiFrontLedSupport = true;
    private boolean qbicApiSideLedSupport = true;

    /**
     * Created in the constructor, and replaced once in setFrontLedColor after an
     * UnsatisfiedLinkError before the call is retried.
     */
    private jnielc jnielcApi;

    /**
     * Wires the bridge to the activity, the video views and the content cache; jnielc is created
     * here so the first LED call can use it without setup.
     */
    ContainerFunctionsInterface(MainActivity context, PlayerRegistration registration, BreezeVideo videoViews, ContentCache contentCache) {
        this.context = context;
        this.videoViews = videoViews;
        this.contentCache = contentCache;

        jnielcApi = new jnielc(this.context);

        TAG = context.TAG;
        // A Screenshotter failure does not abort construction: screenshotter stays null, and each
        // later screenshot request fails inside its own try and is only logged.
        try {
            screenshotter = new Screenshotter(TAG, this.context, context.getCacheDir());
        } catch (Exception e) {
            Log.e(TAG, "Error instantiating screenshotter: ", e);
        }
    }

    /**
     * Builds a two-member object, for example jsonResponse(true, "status", false) gives
     * {"success":true,"status":false}; the three overloads differ only in the value type.
     */
    public String jsonResponse(boolean success, String propertyName, boolean propertyValue) {
        JsonObject returnValue = new JsonObject();
        try {
            returnValue.addProperty("success", success);
            returnValue.addProperty(propertyName, propertyValue);
            return returnValue.toString();
        } catch (Exception e) {
            return jsonFailure(e.toString());
        }
    }

    public String jsonResponse(boolean success, String propertyName, String propertyValue) {
        JsonObject returnValue = new JsonObject();
        try {
            returnValue.addProperty("success", success);
            returnValue.addProperty(propertyName, propertyValue);
            return returnValue.toString();
        } catch (Exception e) {
            return jsonFailure(e.toString());
        }
    }

    /**
     * Uses add instead of addProperty so an object or array value is nested as JSON rather than
     * turned into a quoted string, e.g. stat returns {"success":true,"stats":{...}}.
     */
    public String jsonResponse(boolean success, String propertyName, JsonElement propertyValue) {
        JsonObject returnValue = new JsonObject();
        try {
            returnValue.addProperty("success", success);
            returnValue.add(propertyName, propertyValue);
            return returnValue.toString();
        } catch (Exception e) {
            return jsonFailure(e.toString());
        }
    }

    public String jsonSuccess(String propertyName, boolean propertyValue) { return jsonResponse(true, propertyName, propertyValue); }
    public String jsonSuccess(String propertyName, String propertyValue) { return jsonResponse(true, propertyName, propertyValue); }
    public String jsonSuccess(String propertyName, JsonElement propertyValue) { return jsonResponse(true, propertyName, propertyValue); }
    /**
     * Every failure reported to the page takes this shape, {"success":false,"message":"..."},
     * where the message is usually an exception's toString().
     */
    public String jsonFailure(String message) { return jsonResponse(false, "message", message); }

    // Registration functions
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String loadRegistration() {
        // Wraps the activity's registration data under "registration"; if toJSON throws, the page
        // gets a failure object instead.
        try {
            return jsonSuccess("registration", context.registration.toJSON());
        } catch (Exception e) {
            return jsonFailure(e.toString());
        }
    }

    /**
     * The four fields are assigned before save, so if save throws the activity keeps the new
     * values in memory while the error is only logged; the page receives no result either way.
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void saveRegistration(String key, String name, String account, String subdomain) {
        context.registration.key = key;
        context.registration.name = name;
        context.registration.account = account;
        context.registration.subdomain = subdomain;
        try {
            context.registration.save();
        } catch (Exception e) {
            Log.e(TAG, "Error saving registration: ", e);
        }
    }

    // Serial Number functions
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String loadSerial() {
        // Same shape as loadRegistration, with the serial number data under "serial".
        try {
            return jsonSuccess("serial", context.serialNumber.toJSON());
        } catch (Exception e) {
            return jsonFailure(e.toString());
        }
    }

    // Screenshot functions
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void requestScreenshot() {
        // If the constructor could not build a Screenshotter, the null reference throws here and
        // is logged, so the page sees no error.
        try {
            screenshotter.requestScreenshot();
        } catch (Exception e) {
            Log.e(TAG, "Error requesting a screenshot: ", e);
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void requestThumbnailScreenshot(int screenshotRequestId, int maxWidth, int maxHeight, int jpegQuality) {
        try {
            // Size limits, JPEG quality and the request id are passed to Screenshotter unchanged;
            // any failure is only logged.
            screenshotter.requestThumbnailScreenshot(screenshotRequestId, maxWidth, maxHeight, jpegQuality);
        } catch (Exception e) {
            Log.e(TAG, "Error requesting a thumbnail screenshot: ", e);
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void requestHardReboot() {
        try {
            // Any exception from the root restart is logged; the page is not told.
            BreezeShell.RestartDeviceAsRoot();
        } catch (Exception e) {
            Log.e(TAG, "Error in requestHardReboot", e);
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void requestSoftReboot() {
        // A soft reboot is the same as reloadView, which restarts the process through
        // ProcessHelper.
        reloadView();
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void requestClearCache() {
        // The reload is the final step so that the web-view cache and the content cache are both
        // cleared before the view comes back.
        context.clearWebviewCache();
        contentCache.clearCache();
        requestSoftReboot();
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void logVitals() {
        final Runtime runtime = Runtime.getRuntime();
        final long maxMemory = runtime.maxMemory();
        final long totalMemory = runtime.totalMemory();
        final long freeMemory = runtime.freeMemory();
        // heapSize is the memory in use, allocated minus free. With max 256 MB, total 64 MB and
        // free 16 MB it is 48 MB, and the logged available heap is 256 - 48 = 208 MB.
        final long heapSize = totalMemory - freeMemory;

        Log.d(TAG, "Max mem: "
                + Formatter.formatFileSize(context, maxMemory)
                + ".  Total mem: "
                + Formatter.formatFileSize(context, totalMemory)
                + ".  Free mem: "
                + Formatter.formatFileSize(context, freeMemory)
                + ".  Used heap: "
                + Formatter.formatFileSize(context, heapSize)
                + ".  Available heap: "
                + Formatter.formatFileSize(context, maxMemory - heapSize));
    }





    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void playVideoIn(final String videoId, final String videoSource, final int sourceId, final int left, final int top, final int width, final int height) {

        // Bridge calls arrive off the main thread, so the view work is posted to the UI thread;
        // this method returns to the page before playback starts.
        context.runOnUiThread(new Runnable() {
            public void run() {
                // TODO: Figure out how to turn this off.
                context.EnableHDMIInAudio(true);

                videoViews.play(videoSource, sourceId, left,  top,  width,  height);

            }
        });
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void stopVideoIn(final String videoId, final String videoSource, final int sourceId) {

        // Mirrors playVideoIn on the UI thread: HDMI-in audio is switched off, then the matching
        // source and source id are stopped.
        context.runOnUiThread(new Runnable() {
            public void run() {
                // TODO: Figure out how to turn this off.
                context.EnableHDMIInAudio(false);

                videoViews.stop(videoSource, sourceId);
            }
        });
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void setVolumeVideoIn(final float volume) {

        // Runs on the UI thread like the other video-in calls; the float reaches the activity
        // unchanged.
        context.runOnUiThread(new Runnable() {
            public void run() {

                context.SetVolumeHDMIInAudio(volume);

            }

        });

    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void playlistDestroyed(final int playlistUniqueId) {

        // Hands BreezeVideo the same playlist id that createVideoIn used, on the UI thread.
        context.runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "playlistDestroyed");
                videoViews.playlistDestroyed(playlistUniqueId);
            }
        });
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void createVideoIn(final int playlistUniqueId, final String videoSource, final int sourceId, final int inputWidth, final int inputHeight) {

        // Creation is posted to the UI thread, so a playVideoIn made right after this call is
        // queued behind it and runs after creation.
        context.runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "createVideoIn");
                videoViews.create(playlistUniqueId, videoSource, sourceId, inputWidth, inputHeight);
            }
        });
    }

    // Reload the view by restarting the process
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void reloadView() {
        // Also reached through requestSoftReboot and requestClearCache, not only from the page.
        ProcessHelper.restartProcess(context);
    }

    //called by the JavaScript
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void unregisteredPlayer() {
        Log.d(TAG, "The player was unregistered by the server.");

        // The content cache is cleared before the activity is told, so its files are already gone
        // when the activity handles the unregistration.
        contentCache.clearCache();

        context.unregisteredPlayer();
    }


    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void updateTimezone(String newTimezone) {
        try {
            // Any exception from AlarmManager.setTimeZone, such as one for a rejected zone id, is
            // logged and not reported back to the page.
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.setTimeZone(newTimezone);
        } catch (Exception e) {
            Log.e(TAG, "Caught exception while setting local time zone.", e);
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void updateSerialNumber(String newSerialNumber, int modifiedTime) {

        try {
            // Only a strictly newer time is applied: with a stored time of 100, a call with 100 or
            // 99 is ignored and one with 101 replaces the number and saves it. The time is an int,
            // so callers must pass values that fit in 32 bits.
            if (modifiedTime > context.serialNumber.serialNumberModifiedTime) {
                context.serialNumber.serialNumber = newSerialNumber;
                context.serialNumber.serialNumberModifiedTime = modifiedTime;
                context.serialNumber.save(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "Caught exception while setting serial number.", e);
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String queryLocalIp() {
        try {
            // The address comes from Network.queryLocalIP; a thrown exception becomes a failure
            // object.
            return jsonSuccess("localIp", Network.queryLocalIP());
        } catch (Exception e) {
            return jsonFailure(e.toString());
        }
    }

    /**
     * Builds one entry per interface that has a hardware address, formatted as "<display name>:
     * XX:XX:...", and joins the entries with ", ". Interfaces whose getHardwareAddress is null are
     * skipped.
     */
    public static String getMACAddress() {
        try {
            String macAddress = "";

            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                byte[] phy = nif.getHardwareAddress();
                if (phy == null) {
                    continue;
                }

                StringBuilder addressStr = new StringBuilder();
                for (byte b : phy) {
                    // %02X prints each byte as two uppercase hex digits, and Formatter treats a
                    // negative byte as unsigned, so (byte)0xAB prints AB. Bytes 00, 1A, AB give
                    // "00:1A:AB:" before the trailing colon is cut.
                    addressStr.append(String.format("%02X:", b));
                }
                // Guards against an empty hardware address, which would leave no colon to trim.
                if (addressStr.length() > 0) {
                    addressStr.deleteCharAt(addressStr.length() - 1);
                }

                // With two interfaces the string reads "a: 00:11, b: 22:33, " and the final ", "
                // is removed below; if no interface qualifies, nothing is appended and the length
                // check keeps substring from running.
                macAddress += nif.getDisplayName() + ": " + addressStr.toString() + ", ";

            }
            // Need to remove last comma separator.
            if (macAddress.length() >= 2) {
                macAddress = macAddress.substring(0, macAddress.length() - 2);
            }

            return macAddress;
        } catch (Exception ex) {
        }
        // Any exception while listing interfaces yields the literal "Unsupported" instead of a
        // partial list.
        return "Unsupported";
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String queryLocalMacAddress() {
        try {
            // getMACAddress catches its own exceptions, so a failure there normally shows up as
            // the "Unsupported" value inside a success object.
            return jsonSuccess("localMacAddress", getMACAddress());
        } catch (Exception e) {
            return jsonFailure(e.toString());
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String queryContainerVersion() {
        try {
            // The result is "Android_" + player version + "_" + package versionName; a missing
            // package entry returns a failure instead of a partial string.
            String playerVersion = "Android_"+context.playerVersion.getVersion()+"_";
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                playerVersion += pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Unhandled exception while retrieving the package name: ", e);
                return jsonFailure(e.toString());
            }
            return jsonSuccess("containerVersion", playerVersion);
        } catch (Exception e) {
            Log.e(TAG, "Unhandled exception while retrieving container version: ", e);
            return jsonFailure(e.toString());
        }
    }

    // Query android.os.Build information
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String queryDeviceInformation() {
        try {
            // Keys are the literal Build field names; SDK_INT goes in as a JSON number and the
            // rest as strings, plus two entries read through the activity.
            JsonObject json = new JsonObject();

            json.addProperty("android.os.Build.BOARD", android.os.Build.BOARD);
            json.addProperty("android.os.Build.BOOTLOADER", android.os.Build.BOOTLOADER);
            json.addProperty("android.os.Build.BRAND", android.os.Build.BRAND);
            json.addProperty("android.os.Build.DEVICE", android.os.Build.DEVICE);
            json.addProperty("android.os.Build.DISPLAY", android.os.Build.DISPLAY);
            json.addProperty("android.os.Build.FINGERPRINT", android.os.Build.FINGERPRINT);
            json.addProperty("android.os.Build.HARDWARE", android.os.Build.HARDWARE);
            json.addProperty("android.os.Build.ID", android.os.Build.ID);
            json.addProperty("android.os.Build.MANUFACTURER", android.os.Build.MANUFACTURER);
            json.addProperty("android.os.Build.MODEL", android.os.Build.MODEL);
            json.addProperty("android.os.Build.PRODUCT", android.os.Build.PRODUCT);
            json.addProperty("android.os.Build.VERSION.SDK_INT", android.os.Build.VERSION.SDK_INT);
            json.addProperty("android.os.Build.VERSION.RELEASE", android.os.Build.VERSION.RELEASE);
            json.addProperty("ro.product.version", context.getProductVersion());
            json.addProperty("ro.build.description", context.getBuildDescription());

            return jsonSuccess("information", json);
        } catch (Exception e) {
            return jsonFailure(e.toString());
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void checkIn(String checkInJSON) {
        // The JSON text is handed to the activity without being parsed here.
        context.checkIn(checkInJSON);
    }

    /**
     * Sends postData as a UTF-8 JSON body with the given method and returns true only for HTTP 200
     * or 202. The response body is read from the input or error stream just to log it. Every
     * exception is logged and yields false, and the connection is disconnected in finally.
     */
    private boolean callQbicAPI(String serverURL, String method, JsonObject postData) {

        HttpURLConnection urlConnection = null;
        boolean isSuccess = false;

        try {
            URL url = new URL(serverURL);
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting gives up after 5 seconds, but a reply may take up to 10 minutes, and the
            // calling bridge thread waits for that whole time.
            urlConnection.setConnectTimeout( 5000 );
            urlConnection.setReadTimeout( 600000 ); // 10 minute read timeout
            urlConnection.setRequestMethod(method);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            // The body must be written before getResponseCode, which is the call that sends the
            // request and waits for the status.
            OutputStream os = urlConnection.getOutputStream();
            os.write(postData.toString().getBytes("UTF-8"));
            os.close();

            int responseCode=urlConnection.getResponseCode();

            Log.v(TAG, "\nSending '"+method+"' request to URL: " + url);
            Log.v(TAG, "Response code: "+responseCode);

            BufferedReader in;
            // isSuccess is set before the body is read, so a 200 whose body cannot be read still
            // returns true after the exception is logged.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                isSuccess = true;
                in=new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            } else {
                // For other codes the error stream is read; if it is null, the resulting exception
                // falls to the last catch and false is returned.
                in=new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
            }
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            Log.v(TAG, "Response: "+response.toString());
        } catch (javax.net.ssl.SSLHandshakeException ex) {
            Log.e(TAG, "Unhandled SSLHandshakeException while sending restful command to Qbic API: ", ex);
        } catch (java.net.UnknownHostException ex) {
            Log.e(TAG, "Unhandled UnknownHostException while sending restful command to Qbic API: ", ex);
        } catch (java.net.MalformedURLException ex) {
            Log.e(TAG, "Unhandled MalformedURLException while sending restful command to Qbic API: ", ex);
        } catch (java.io.IOException ex) {
            Log.e(TAG, "Unhandled IOException while sending restful command to Qbic API: ", ex);
        } catch (Exception ex) {
            Log.e(TAG, "Unhandled Exception while sending restful command to Qbic API: ", ex);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        Log.v(TAG, "Qbic Restful API command return status: "+isSuccess);

        return isSuccess;
    }

    /**
     * Counts an endpoint as supported if a TCP connection to its host and port opens within 500
     * ms. No request is sent and no status is read, so the path in the URL does not affect the
     * result; any exception gives false.
     */
    private boolean supportsQbicApi(String serverURL) {
        HttpURLConnection urlConnection = null;

        boolean isSuccess = false;
        try {
            URL url = new URL(serverURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(500); //set timeout to 500 milliseconds
            urlConnection.connect();

            isSuccess = true;

            return true;
        } catch (Exception ex) {
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return isSuccess;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void requestPinchToZoom(boolean checkEnabled) {

    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public boolean supportsQbicLed() {

        // Both probes go to the same host and port, so they usually succeed or fail together; each
        // can block for up to 500 ms, and the flags are kept for setFrontLedColor.
        qbicApiFrontLedSupport = supportsQbicApi("http://127.0.0.1:8080/v1/led/front_led");
        qbicApiSideLedSupport = supportsQbicApi("http://127.0.0.1:8080/v1/led/side_led");

        return qbicApiFrontLedSupport || qbicApiSideLedSupport;
    }

    /**
     * Tries up to three outputs in turn: the jnielc native call, the local HTTP LED endpoints, and
     * a root shell write on one Build.DEVICE value. The result is true if any of the first two
     * succeeded, except that on that device the shell step's outcome replaces it.
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public boolean setFrontLedColor(int red, int green, int blue) {

        boolean success = false;

        if(useJnielcApi) {
            Log.e(TAG, "Try jnielcApi");

            try {
                jnielcApi.setLed(red, green, blue);
                success = true;

            } catch (UnsatisfiedLinkError ex) {
                // An UnsatisfiedLinkError gets one retry with a fresh jnielc; if the retry throws
                // an Exception, the native path is turned off.
                Log.e(TAG, "jnielcApi UnsatisfiedLinkError ex: ", ex);
                jnielcApi = new jnielc(context);
                try {
                    jnielcApi.setLed(red, green, blue);
                    success = true;
                } catch (Exception ex2) {
                    Log.e(TAG, "jnielcApi Exception (1) ex:", ex2);
                    useJnielcApi = false;
                }
            } catch (Exception ex) {
                // Any other exception turns the native path off at once, without a retry.
                Log.e(TAG, "jnielcApi Exception (2) ex:", ex);
                useJnielcApi = false;
            }
        }


        // An endpoint stays in this list unless a supportsQbicLed probe has marked it unsupported.
        List<String> serverURLs = new ArrayList<String>();

        // Add active API points to the list of serverURLs to call.
        if(qbicApiFrontLedSupport) serverURLs.add("http://127.0.0.1:8080/v1/led/front_led");
        if(qbicApiSideLedSupport) serverURLs.add("http://127.0.0.1:8080/v1/led/side_led");


        for(String url : serverURLs) {
            JsonObject postData = new JsonObject();
            // Channel values are sent as JSON strings, e.g. red 255 becomes "red":"255".
            postData.addProperty("red", Integer.toString(red));
            postData.addProperty("green", Integer.toString(green));
            postData.addProperty("blue", Integer.toString(blue));



            boolean callSuccess = callQbicAPI(url, "POST", postData);
            // Success is an OR: one working endpoint, or the earlier native call, is enough.
            success = success || callSuccess;
        }

        // For Zigbee modules on the Yixu
        if (Build.DEVICE.equals("rk3566_r")) {
            try {
                Log.d(TAG, "Yixu rk3566_r changing light color.");

                // An all-zero color runs the single write with 0x02; any other color first writes
                // 0x03, waits 5 seconds in the shell, then writes a code picked from which
                // channels are above zero.
                if (red == 0 && green == 0 && blue == 0) {
                    BreezeShell.ExecuteAsRoot(new String[] {
                            "echo w 0x02 > ./sys/devices/platform/led_con_h/zigbee_reset"
                    });
                } else {
                    // Determine color
                    String color = "";

                    // Checks run from most channels to fewest, so red 200, green 0, blue 50 skips
                    // the first two and gets 0x16; green and blue without red match none of the
                    // pairs and fall to the green-only code 0x05.
                    if (red > 0 && green > 0 && blue > 0) {
                        color = "0x07";
                    } else if (red > 0 && green > 0) {
                        color = "0x14";
                    } else if (red > 0 && blue > 0) {
                        color = "0x16";
                    } else if (red > 0) {
                        color = "0x04";
                    } else if (green > 0) {
                        color = "0x05";
                    } else if (blue > 0) {
                        color = "0x06";
                    }

                    // color stays empty only when no channel is above zero, for example with
                    // negative values, and then no command runs.
                    if (!color.equals("")) {
                        BreezeShell.ExecuteAsRoot(new String[] {
                                "echo w 0x03 > ./sys/devices/platform/led_con_h/zigbee_reset",
                                "sleep 5",
                                "echo w " + color + " > ./sys/devices/platform/led_con_h/zigbee_reset"
                        });
                    }
                }

                // On this device the shell step decides the result: reaching here sets true and an
                // exception sets false, overwriting what the native and HTTP paths returned.
                success = true;
            } catch (Exception ex) {
                success = false;
                Log.d(TAG, ex.toString());
            }
        }

        return success;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void networkRequest(String host, int port, String command, String format) {
        // Delegates to the activity's network client; nothing is returned to the page.
        context.networkClient.request(host, port, command, format);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void serialRequest(String ttyPort, String command, String type, int baudRate, int dataType, String parity, int delay) {

        // If the command is ascii, convert it to hex.
        if(type.equals("ascii")) {
            // ASCII text is converted with HexHelper so the command field carries hex in both
            // cases.
            command = HexHelper.toHexString(command);
        }

        JsonObject postData = new JsonObject();
        JsonObject postData2 = new JsonObject();

        // Enable request: port on, baud rate as a string such as "9600", and postfix "00".
        postData.addProperty("enabled", true);
        postData.addProperty("baudrate", Integer.toString(baudRate));
        postData.addProperty("postfix","00");

        postData2.addProperty("command", command);

        // The three calls run in order, enable, send, disable, and each runs even if an earlier
        // one failed; failures are only logged.
        boolean callSuccess = callQbicAPI("http://127.0.0.1:8080/v1/serial/enabled", "POST", postData);

        if(!callSuccess) Log.e(TAG, "Unable to connect to serial port at "+ttyPort);

        callSuccess = callQbicAPI("http://127.0.0.1:8080/v1/serial/command", "POST", postData2);

        if(!callSuccess) Log.e(TAG, "Unable to send serial command at "+ttyPort);

        // Reuses the enable body: addProperty replaces the existing "enabled" member, so the baud
        // rate and postfix are sent again with enabled false.
        postData.addProperty("enabled", false);
        callSuccess = callQbicAPI("http://127.0.0.1:8080/v1/serial/enabled", "POST", postData);

        if(!callSuccess) Log.e(TAG, "Unable to disable serial connections at "+ttyPort);


    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String supports(String capability) {
        // Known capabilities answer with a success object whose "supports" flag holds the answer;
        // anything else is a failure, so the page must check success before reading supports.
        if(capability.equals("mpv")) {
            return jsonSuccess("supports", false);
        } else if(capability.equals("caching")) {
            return jsonSuccess("supports", true);
        } else {
            return jsonFailure("Unknown feature.");
        }
    }

    // File caching functions
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String getDownloadStatus(String globalId, String file) {
        try {
            // The status string comes straight from ContentCache; a thrown exception becomes a
            // failure object.
            String status = contentCache.getDownloadStatus(globalId, file);
            return jsonSuccess("status",status);
        } catch (Exception e) {
            return jsonFailure(e.toString());
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String abortDownload(String globalId, String file) {
        try {
            contentCache.abortDownload(globalId, file);
            // Reports true whenever abortDownload returns without throwing.
            return jsonSuccess("status",true);
        } catch (Exception e) {
            return jsonFailure(e.toString());
        }

    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String downloadFile(String url, String globalId, String file, long size) {
        try {
            // size is passed through with the URL; the boolean reported is ContentCache's result,
            // not an HTTP status.
            boolean status = contentCache.downloadFile(url, globalId, file, size);
            return jsonSuccess("status",status);
        } catch (Exception e) {
            return jsonFailure(e.toString());
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String saveFile(String globalId, String file, String encodedData) {
        try {
            // ContentCache.saveFile takes the encoded data first, unlike this bridge method, so
            // the arguments are reordered here.
            boolean status = contentCache.saveFile(encodedData, globalId, file);
            return jsonSuccess("status", status);
        } catch (Exception e) {
            return jsonFailure(e.toString());
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String deleteFile(String globalId, String file) {
        try {
            // deleteFile and deleteFolder share ContentCache.delete, called here with the file
            // argument and in deleteFolder without it.
            boolean status = contentCache.delete(globalId, file);
            return jsonSuccess("status", status);
        } catch (Exception e) {
            return jsonFailure(e.toString());
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String deleteFolder(String globalId) {
        try {
            boolean status = contentCache.delete(globalId);
            return jsonSuccess("status", status);
        } catch (Exception e) {
            return jsonFailure(e.toString());
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String load(String globalId, String file) {
        try {
            // The loaded data is placed under "buffer" as a JSON string.
            String data = contentCache.load(globalId, file);
            return jsonSuccess("buffer",data);
        } catch (Exception e) {
            return jsonFailure(e.toString());
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String stat(String globalId, String file) {
        try {
            // stats is a JsonObject, so the JsonElement overload of jsonResponse nests it instead
            // of quoting it.
            JsonObject stats = contentCache.stats(globalId, file);
            return jsonSuccess("stats",stats);
        } catch (Exception e) {
            return jsonFailure(e.toString());
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String md5(String globalId, String file) {
        try {
            String md5Hash = contentCache.md5(globalId, file);
            return jsonSuccess("md5",md5Hash);
        } catch (Exception e) {
            return jsonFailure(e.toString());
        }
    }


    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public String listFiles(String globalId) {
        try {
            // The JsonArray is nested under "files" the same way, as a real array rather than a
            // string.
            JsonArray files = contentCache.listFiles(globalId);
            return jsonSuccess("files", files);
        } catch (Exception e) {
            return jsonFailure(e.toString());
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public void exit() {
        context.close();
        context.finish();
    }
}
