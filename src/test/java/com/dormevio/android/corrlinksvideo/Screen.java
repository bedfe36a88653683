/*
 * Turns a view tree into what a person would read and see. texts walks the tree depth-first in
 * child order, collecting visible texts, the hints of empty fields and error messages. png draws a
 * view at its laid-out size into a bitmap and writes it as a PNG. Drive and Start print these
 * texts and write these images.
 */
package com.dormevio.android.corrlinksvideo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What a screen shows a person: the texts of its visible views and a PNG of it.
 */
public class Screen {

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text.length() > 0) {
                texts.add(text.toString());
            }
            else if (view instanceof EditText && textView.getHint() != null) {
                texts.add("[" + textView.getHint() + "]");
            }
            if (textView.getError() != null) {
                texts.add("(" + textView.getError() + ")");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    public static void png(Activity activity, String path) throws IOException {
        png(activity.getWindow().getDecorView(), path);
    }

    /** A PNG of a window's view, such as a dialog's decor view. */
    public static void png(View view, String path) throws IOException {
        // Takes the view's current width and height, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
