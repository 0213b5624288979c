/*
 * load answers at once from a static cache shared by all loaders. On a miss it fetches the bytes
 * on a new thread, decodes them, and posts the result to the main thread, where the cache is
 * filled and the listener told. A failure goes only to the optional download listener, and the
 * image listener then never gets onImageLoaded.
 */
package com.lanvafen.v8launcher;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;

/** Fetches bitmaps by URL on a worker thread, keeps the recent ones in memory, answers on the main thread. */
public class ImageLoader {
    /**
     * Sized by entry count, since sizeOf is not overridden: the 33rd distinct URL evicts the least
     * recently used bitmap.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(32);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Downloader.DownloadListener downloadListener;

    public interface ImageLoadListener {
        void onStart();

        void onImageLoaded(String url, Bitmap bitmap);

        ImageRequest getRequest();
    }

    public static class ImageRequest {
    }

    /** The listener hears of each image that fails to load. */
    public void setDownloadListener(Downloader.DownloadListener listener) {
        downloadListener = listener;
    }

    public void load(final String url, final ImageLoadListener listener) {
        // Fires for cache hits too, on the caller's thread.
        listener.onStart();
        Bitmap cached = CACHE.get(url);
        if (cached != null) {
            listener.onImageLoaded(url, cached);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                final Bitmap bitmap = HttpUtil.fetch(url, out)
                        ? BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size()) : null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            // Only successful decodes are cached, so a failed URL is fetched again
                            // on the next load.
                            CACHE.put(url, bitmap);
                            listener.onImageLoaded(url, bitmap);
                        } else if (downloadListener != null) {
                            downloadListener.onFailed(url);
                        }
                    }
                });
            }
        }.start();
    }
}
