/*
 * Shows the guide_text string as one padded, title-less TextView filling the activity, and
 * finishes on any tap of that view.
 */
package com.lanvafen.v8launcher;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.switchwin.floss.R;

/**
 * One page on the home screen's touches. A tap closes it.
 */
public class GuideTouchActivity extends Activity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, which would otherwise make the feature request throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView text = new TextView(this);
        text.setText(R.string.guide_text);
        text.setTextSize(20);
        // Padding is in pixels, while the size above is in sp.
        text.setPadding(40, 80, 40, 40);
        text.setOnClickListener(this);
        setContentView(text);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
