/*
 * Launches a chooser over the home intent and closes itself at once, leaving only the chooser on
 * screen.
 */
package com.lanvafen.v8launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Below Lollipop: opens the system's home chooser so that the user can pick this app, then
 * finishes.
 */
public class ResolverActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // The null title leaves the chooser with the system's default heading.
        startActivity(Intent.createChooser(intent, null));
        finish();
    }
}
