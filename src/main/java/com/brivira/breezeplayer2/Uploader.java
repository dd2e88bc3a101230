package com.brivira.breezeplayer2;

import java.io.File;
import java.net.URLConnection;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Uploads files with multipart POST requests through the shared client.
 */
public class Uploader {
    /**
     * Posts the fields and the image file (as the part "image") without blocking; the result goes
     * to callback.
     */
    public void uploadImageFile(String url, File file, Map<String, String> postParams, Callback callback) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> param : postParams.entrySet()) {
            body.addFormDataPart(param.getKey(), param.getValue());
        }
        MediaType type = MediaType.parse(URLConnection.guessContentTypeFromName(file.getName()));
        body.addFormDataPart("image", file.getName(), RequestBody.create(file, type));

        Request request = new Request.Builder().url(url).post(body.build()).build();
        BreezeHttps.getClient().newCall(request).enqueue(callback);
    }
}
