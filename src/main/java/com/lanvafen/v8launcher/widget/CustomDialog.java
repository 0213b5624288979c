/*
 * Dialog subclass that applies the given style resource and sets the caller's view as its whole
 * content at construction.
 */
package com.lanvafen.v8launcher.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/** A dialog in the given theme showing the given view. */
public class CustomDialog extends Dialog {
    public CustomDialog(Context context, View view, int theme) {
        super(context, theme);
        setContentView(view);
    }
}
