package com.belledor.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking HTTP calls for background threads. A failed request or a non-2xx reply throws
 * IOException.
 */
public class NetworkUtil {
    public static JSONObject getJSONObject(String url) throws IOException, JSONException {
        return readJSONObject(open(url, null));
    }

    /**
     * Posts body as JSON and reads the reply as a JSON object.
     */
    public static JSONObject getJSONObject(String url, String body) throws IOException, JSONException {
        return readJSONObject(open(url, body));
    }

    /**
     * Posts body as JSON and copies the reply to out, which stays open.
     */
    public static void saveFile(String url, String body, FileOutputStream out) throws IOException {
        copy(open(url, body), out);
    }

    /**
     * Downloads url into file. A failed download deletes the partial file.
     */
    public static void saveFile(String url, File file) throws IOException {
        HttpURLConnection connection = open(url, null);
        FileOutputStream out = new FileOutputStream(file);
        try {
            copy(connection, out);
        } catch (IOException e) {
            out.close();
            file.delete();
            throw e;
        }
        out.close();
    }

    /**
     * GET when body is null, else POST of body. Returns once the reply's status is known.
     */
    private static HttpURLConnection open(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }

        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " from " + url);
        }

        return connection;
    }

    private static void copy(HttpURLConnection connection, OutputStream out) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            connection.disconnect();
        }
    }

    private static JSONObject readJSONObject(HttpURLConnection connection) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(connection, out);
        return new JSONObject(out.toString("UTF-8"));
    }
}
