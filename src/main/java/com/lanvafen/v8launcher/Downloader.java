/*
 * Each download call starts a new thread that streams one URL into a file through HttpUtil.fetch.
 * It then posts the outcome to the main looper, so listeners may touch views directly. A failed or
 * partial file is deleted before the listener hears onFailed.
 */
package com.lanvafen.v8launcher;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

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
                // Creates missing folders so the stream can open; if they still cannot be made,
                // the open throws an IOException, which counts as failure.
                file.getParentFile().mkdirs();
                boolean ok;
                try (OutputStream out = new FileOutputStream(file)) {
                    ok = HttpUtil.fetch(url, out);
                } catch (IOException e) {
                    ok = false;
                }
                if (!ok) {
                    file.delete();
                }
                // Copied into a final local because the anonymous Runnable can only capture
                // effectively final values.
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
}
