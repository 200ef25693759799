package com.solrebex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Test helper of the screen tests: what a user reads on screen. */
public class Screen {
    /** The texts of the shown TextViews under view, one a line. */
    public static String texts(View view) {
        StringBuilder into = new StringBuilder();
        collect(view, into);
        return into.toString();
    }

    private static void collect(View view, StringBuilder into) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) into.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), into);
        }
    }

    /** The shown view under root whose text is exactly text, or null. */
    public static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
