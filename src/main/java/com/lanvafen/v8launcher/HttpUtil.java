/*
 * get and post both lead into one request method that opens an HttpURLConnection with connect and
 * read timeouts, writes a form body when given one, and copies the reply into a stream. fetch
 * exposes that stream form for downloads. Callers cannot tell a network error from a non-200
 * reply. init sets a JVM-wide property, so it affects every HttpURLConnection in the process.
 */
package com.lanvafen.v8launcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Plain HTTP GET and form POST. get and post return the body on HTTP 200 and null on any other
 * status or any exception.
 */
public class HttpUtil {
    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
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
            // keys and values must be the same length, since a shorter values array throws and the
            // catch returns null. A null value is sent empty, e.g. keys {a,b} with values {x,null}
            // give "a=x&b=".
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
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            return request(url, form, body) ? body.toString("UTF-8") : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fetches url into out. True on HTTP 200, false on any other status or any exception.
     */
    public static boolean fetch(String url, OutputStream out) {
        return request(url, null, out);
    }

    private static boolean request(String url, String form, OutputStream out) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // A non-null form switches to POST; an empty string still posts, with a zero-length
            // body.
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream formOut = conn.getOutputStream();
                formOut.write(form.getBytes("UTF-8"));
                formOut.close();
            }
            // Any other status, even another 2xx such as 201, returns false before the body is
            // read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every path, including the early false return and exceptions.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
