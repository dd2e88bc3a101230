/*
 * Keeps the player serial number and its modification time in serial.json under the files
 * directory, loading them in the constructor and writing them back with save. load creates a
 * default file when none exists and replaces an unparsable file with defaults. When the file
 * cannot be read yet, load schedules itself again 10 seconds later on a timer thread, so the
 * public fields can change some time after construction. toJSON reports the in-memory fields
 * rather than the file.
 */
package com.brivira.breezeplayer2;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;

public class SerialNumber {
    public final String TAG = "Breeze2.SN";
    private File file;
    public String serialNumber = "";
    public int serialNumberModifiedTime = 0;

    SerialNumber(File filesDir) {
        file = new File(filesDir, "serial.json");
        load();
    }

    /**
     * mkdirs and createNewFile do nothing when the folder or file already exists. FileWriter then
     * truncates the file, so the whole JSON object is rewritten each time.
     */
    public void save(boolean useDefaults) throws IOException {
        Log.e(TAG, "save serial number, use defaults: " + useDefaults);
        file.getParentFile().mkdirs();
        file.createNewFile();


        try (FileWriter writer = new FileWriter(file)) {
            JsonWriter jsonWriter = new JsonWriter(writer);

            jsonWriter.beginObject();

            // With useDefaults the file gets an empty serial and time 0, but the in-memory fields
            // keep their values.
            jsonWriter.name("serialnumber").value(useDefaults ? "" : this.serialNumber);
            jsonWriter.name("serialnumbermodifiedtime").value(useDefaults ? 0L : this.serialNumberModifiedTime);

            jsonWriter.endObject();
            jsonWriter.flush();
        }
    }

    /**
     * Built from the fields, so it shows unsaved changes and, before a delayed load finishes, the
     * default values.
     */
    public JsonObject toJSON() {
        JsonObject retVal = new JsonObject();
        retVal.addProperty("serialnumber", this.serialNumber);
        retVal.addProperty("serialnumbermodifiedtime", this.serialNumberModifiedTime);
        return retVal;
    }

    private void load() {
        // The default file is created first so the read below normally finds a file. If saving
        // fails, only a log entry records it.
        if (!file.exists()) {
            try {
                save(true);
            } catch (IOException ex) {
                Log.e(TAG, "Exception thrown while loading player serial number. When saving default values: ", ex);
            }
        }

        try {
            JsonObject serialJson = null;
            String contents = null;

            try (FileInputStream inputStream = new FileInputStream(this.file)) {
                Log.e(TAG, "Reading serial number file...");
                contents = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                Log.e(TAG, "IOUtils.toString: " + contents);

            } catch (FileNotFoundException ex) {
                Log.e(TAG, "Serial file does not exist. This should be impossible.");

            } catch (IOException ex) {
                Log.e(TAG, "Exception thrown while loading player serial number: ", ex);

            }

            // A failed read leaves the string null, which leads to the delayed retry below
            try {
                Log.e(TAG, "JsonParser.parseString: " + contents);
                // When the read failed, contents is null and the parse throws
                // NullPointerException, which leads to the timed retry instead of a rewrite.
                serialJson = JsonParser.parseString(contents).getAsJsonObject();
            } catch (JsonSyntaxException | IllegalStateException ex) {
                // Malformed JSON, or an empty file that parses to JSON null.
                Log.e(TAG, "Exception thrown parsing serial json: ", ex);

                // The stream is opened before save(true) rewrites the file, but reading starts
                // after save returns, so it sees the default JSON.
                try (FileInputStream inputStream2 = new FileInputStream(this.file)) {
                    Log.e(TAG, "Overwriting serial number file...");
                    save(true);
                    Log.e(TAG, "Reading serial number file...");
                    String defaultContents = IOUtils.toString(inputStream2, StandardCharsets.UTF_8);
                    Log.e(TAG, "IOUtils.toString: " + defaultContents);
                    serialJson = JsonParser.parseString(defaultContents).getAsJsonObject();

                } catch (FileNotFoundException ex2) {
                    Log.e(TAG, "Serial file does not exist. This should be impossible.");

                } catch (IOException ex2) {
                    Log.e(TAG, "Could not save default serial file after failed JSON parse.");

                }

            } catch (NullPointerException ex) {
                Log.e(TAG, "Cannot read serial number file yet. This is usually caused by a delay in super user permissions when the apk first runs. Trying again in 10 seconds...");
                // One-shot timer: after 10000 ms load runs again on the timer's thread, then
                // cancel ends that thread. If that load fails the same way, it schedules another
                // timer.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        load();
                        timer.cancel();
                    }
                }, 10000);

                return;
            }

            // Missing keys or a null object fall back to an empty serial and time 0.
            this.serialNumber = (serialJson != null && serialJson.has("serialnumber")) ? serialJson.get("serialnumber").getAsString() : "";
            this.serialNumberModifiedTime = (serialJson != null && serialJson.has("serialnumbermodifiedtime")) ? serialJson.get("serialnumbermodifiedtime").getAsInt() : 0;

        } catch (SecurityException ex) {
            Log.e(TAG, "Exception thrown while calling serial number canRead(): ", ex);

        }
    }
}
