/*
 * Keeps four registration strings in registration.json under the given directory, loading them as
 * soon as the object is built. A missing, unreadable or malformed file leaves the fields as empty
 * strings, or as null when the JSON lacks a key. save writes only when all four fields are
 * non-empty, clear blanks them and deletes the file, and toJSON and toString always write the
 * canonical key names.
 */
package com.brivira.breezeplayer2;

import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class PlayerRegistration {
    private File file;

    public final String TAG = "Breeze2.PR";

    /**
     * The fields start as empty strings but can become null after parsing when neither the
     * canonical key nor the alternate key is present.
     */
    public String name = "";
    public String account = "";
    public String subdomain = "";
    public String key = "";


    PlayerRegistration(File fileDir) {
        this.file = new File(fileDir, "registration.json");

        load();
    }

    public void clear() {
        name = "";
        account = "";
        subdomain = "";
        key = "";

        file.delete();
    }

    /**
     * Returns false without writing when any field is null or empty; an IOException from the write
     * reaches the caller.
     */
    public boolean save() throws IOException {
        if(!this.isValid()) {
            return false;
        }

        FileUtils.write(file, toJSON().toString());
        return true;
    }

    private String loadFromDisk() {
        if(file.exists()) {
            try (InputStream is = new FileInputStream(file)) {
                return IOUtils.toString(is, StandardCharsets.UTF_8);
            } catch(Exception ex) {
                Log.e(TAG, "Exception thrown while loading player registration: ", ex);
            }
        }

        return null;
    }

    @Nullable
    private String getNullableString(String key, JsonObject jsonObject) {
        try {
            if(jsonObject.has(key)) {
                return jsonObject.get(key).getAsString();
            }
        } catch(Exception ex) {
            Log.e(TAG, "Exception thrown getting string '" + key + "' from Player Registration: ", ex);
        }

        return null;
    }

    /**
     * Each field first tries its canonical key and then the alternate one; for example
     * {"playerName":"Lobby","username":"u"} gives name "Lobby", account "u", and null subdomain
     * and key, so isValid is false. When the text is not a JSON object, parsing fails before any
     * field is assigned.
     */
    private void parseJson(String jsonString) {
        try {
            JsonObject jsonObject = JsonParser.parseString(jsonString).getAsJsonObject();

            this.name = getNullableString("name", jsonObject);
            this.account = getNullableString("account", jsonObject);
            this.subdomain = getNullableString("subdomain", jsonObject);
            this.key = getNullableString("key", jsonObject);

            // Fall back to the alternate keys 'playerName', 'username', 'domain' and 'systemId'.
            if(this.name == null) this.name = getNullableString("playerName", jsonObject);
            if(this.account == null) this.account = getNullableString("username", jsonObject);
            if(this.subdomain == null) this.subdomain = getNullableString("domain", jsonObject);
            if(this.key == null) this.key = getNullableString("systemId", jsonObject);
        } catch(Exception ex) {
            Log.e(TAG, "Exception thrown parsing registration json: ", ex);
        }
    }

    private void load() {
        String jsonString = loadFromDisk();
        if(jsonString == null) return;

        parseJson(jsonString);
    }

    private boolean isValidValue(String value) {
        // Both null and "" count as invalid, while whitespace such as " " counts as valid.
        return (value != null && value.length() > 0);
    }

    public boolean isValid() {
        return (isValidValue(name) && isValidValue(account) && isValidValue(subdomain) && isValidValue(key));
    }

    public JsonObject toJSON() {
        JsonObject jsonObject = new JsonObject();
        try {
            // addProperty stores a null field as JSON null instead of leaving the key out.
            jsonObject.addProperty("name", this.name);
            jsonObject.addProperty("account", this.account);
            jsonObject.addProperty("subdomain", this.subdomain);
            jsonObject.addProperty("key", this.key);
        } catch(Exception ex) {
            Log.e(TAG, "Exception thrown while converting PlayerRegistration to JSON: ", ex);
        }

        return jsonObject;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

}
