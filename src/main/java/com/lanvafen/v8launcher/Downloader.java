package com.lanvafen.v8launcher;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads a URL into a file on a worker thread and tells its listener on the main thread. */
public class Downloader {

    public interface DownloadListener {
        void onDownloaded(File file);

        void onFailed(String url);
    }

    public static void download(final String url, final File file, final DownloadListener listener) {
        new Thread() {
            @Override
            public void run() {
                file.getParentFile().mkdirs();
                boolean ok;
                try (OutputStream out = new FileOutputStream(file)) {
                    ok = fetch(url, out);
                } catch (IOException e) {
                    ok = false;
                }
                if (!ok) {
                    file.delete();
                }
                final boolean done = ok;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (done) {
                            listener.onDownloaded(file);
                        } else {
                            listener.onFailed(url);
                        }
                    }
                });
            }
        }.start();
    }

    /** Copies the body of a 200 answer into out; false on any other answer or error. */
    static boolean fetch(String url, OutputStream out) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != 200) {
                    return false;
                }
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                }
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }
}
