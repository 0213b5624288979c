/*
 * Builds an ACTION_SEND intent with a subject, text and an optional image stream. It starts the
 * intent either aimed at one package or wrapped in the system chooser titled with the subject.
 * Both paths go through start, which adds FLAG_ACTIVITY_NEW_TASK so a non-activity context can
 * launch it. start also catches ActivityNotFoundException, so a missing target app is only logged.
 */
package com.lanvafen.v8launcher.data;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Sends ACTION_SEND share intents to one app or through the chooser. */
public class ShareHelper {
    /**
     * Package names meant for the single-app share overload.
     */
    public static final String FACEBOOK = "com.facebook.katana";
    public static final String TWITTER = "com.twitter.android";
    public static final String GOOGLE_PLUS = "com.google.android.apps.plus";

    /**
     * Answers from AppManager's installed-package check; the context argument is not consulted.
     */
    public static boolean isAppInstalled(Context context, String pkg) {
        return AppManager.getInstance().isPackageInstalled(pkg);
    }

    public static void share(Context context, String pkg, String subject, String text, Uri image) {
        Intent intent = buildIntent(subject, text, image);
        intent.setPackage(pkg);
        start(context, intent);
    }

    public static void share(Context context, String subject, String text, Uri image) {
        start(context, Intent.createChooser(buildIntent(subject, text, image), subject));
    }

    private static Intent buildIntent(String subject, String text, Uri image) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(image == null ? "text/plain" : "image/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (image != null) {
            intent.putExtra(Intent.EXTRA_STREAM, image);
        }
        return intent;
    }

    private static void start(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
