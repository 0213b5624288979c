package com.lanvafen.v8launcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Plain HTTP GET and form POST. Each returns the body on HTTP 200 and null on any other status or
 * any exception.
 */
public class HttpUtil {
    private static final int TIMEOUT = 10000;

    /**
     * Connections are not kept alive, so a server restart never leaves a dead pooled socket.
     */
    public static void init() {
        System.setProperty("http.keepAlive", "false");
    }

    public static String get(String url) {
        return request(url, null);
    }

    /**
     * Posts keys[i]=values[i] as application/x-www-form-urlencoded.
     */
    public static String post(String url, String[] keys, String[] values) {
        StringBuilder form = new StringBuilder();
        try {
            for (int i = 0; i < keys.length; i++) {
                if (i > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(keys[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(values[i] == null ? "" : values[i], "UTF-8"));
            }
        } catch (Exception e) {
            return null;
        }
        return request(url, form.toString());
    }

    private static String request(String url, String form) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
