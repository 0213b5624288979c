/*
 * Looks up the theme in ThemeCache by the id in the intent, and closes at once if none is found.
 * Otherwise it loads the banner through ImageLoader and fills in the name and a formatted info
 * line. The Download button hands the theme URL to Downloader, which writes "<name>.theme" into
 * the folder that ThemeLocalDownloadActivity lists.
 */
package com.lanvafen.v8launcher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvafen.v8launcher.data.ThemeCache;
import com.lanvafen.v8launcher.data.ThemeInfo;
import com.switchwin.floss.R;

import java.io.File;

/** One theme of the store (by ThemeActivity.THEME_ID_KEY): its banner and facts, and a Download button. */
public class ThemeDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ThemeInfo theme = ThemeCache.getInstance().get(getIntent().getStringExtra(ThemeActivity.THEME_ID_KEY));
        // A missing extra and an id not in the cache both land here. Returning right after finish
        // keeps the code below from touching views that were never inflated.
        if (theme == null) {
            finish();
            return;
        }
        setContentView(R.layout.theme_detail);
        final ImageView banner = findViewById(R.id.detail_banner);
        // No download listener is set on this loader, so a failed banner load just leaves the
        // ImageView unchanged.
        new ImageLoader().load(theme.banner, new ImageLoader.ImageLoadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onImageLoaded(String url, Bitmap bitmap) {
                banner.setImageBitmap(bitmap);
            }

            @Override
            public ImageLoader.ImageRequest getRequest() {
                return null;
            }
        });
        ((TextView) findViewById(R.id.detail_name)).setText(theme.name);
        ((TextView) findViewById(R.id.detail_info)).setText(getString(R.string.theme_detail_info,
                theme.size, theme.version, theme.likeCount, theme.downloadCount, theme.description));
        final Button download = findViewById(R.id.detail_download);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled for the transfer, so repeated taps cannot start parallel writes to the
                // same file; it is enabled again only on failure.
                download.setEnabled(false);
                // The suffix matches the one ThemeLocalDownloadActivity strips when listing.
                File file = new File(ThemeLocalDownloadActivity.getThemesDir(ThemeDetailActivity.this), theme.name + ".theme");
                Downloader.download(theme.theme, file, new Downloader.DownloadListener() {
                    @Override
                    public void onDownloaded(File file) {
                        // Downloader calls back on the main thread, so the button can be changed
                        // directly.
                        download.setText(R.string.theme_downloaded);
                    }

                    @Override
                    public void onFailed(String url) {
                        download.setEnabled(true);
                        Toast.makeText(ThemeDetailActivity.this, R.string.theme_download_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
