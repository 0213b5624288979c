/*
 * Reads the file names in the app's private themes folder, strips a trailing .theme, sorts them
 * and shows them in a plain list. txt_no_local_theme appears when the list is empty.
 */
package com.lanvafen.v8launcher;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.switchwin.floss.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/** Lists the downloaded themes by name (files "<name>.theme" in the themes folder). */
public class ThemeLocalDownloadActivity extends Activity {

    /**
     * Also the download target of ThemeDetailActivity; the folder does not exist before the first
     * download creates it.
     */
    static File getThemesDir(Context context) {
        return new File(context.getFilesDir(), "themes");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_local_download);
        ArrayList<String> names = new ArrayList<String>();
        String[] files = getThemesDir(this).list();
        // list returns null when the folder does not exist yet, e.g. before any download.
        if (files != null) {
            for (String file : files) {
                // Only a final .theme goes: "a.theme" becomes "a", while "a.theme.tmp" stays as
                // is.
                names.add(file.replaceFirst("\\.theme$", ""));
            }
        }
        Collections.sort(names);
        ListView list = findViewById(R.id.listview_local_theme);
        list.setEmptyView(findViewById(R.id.txt_no_local_theme));
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }
}
