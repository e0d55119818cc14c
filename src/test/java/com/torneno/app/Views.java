/*
 * Walks an activity's view tree depth first for the tests. collect gathers the visible TextViews
 * in tree order, buttons and edit fields included, and texts, withText, describe and click all
 * work from that list. find returns the first view of a class whatever its visibility. A lookup
 * that finds nothing throws an AssertionError listing every text on screen.
 */
package com.torneno.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helper: finds views by their text in an activity's window. */
final class Views {
    private Views() {}

    static List<TextView> texts(View root) {
        List<TextView> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<TextView> out) {
        // A view that isn't VISIBLE hides its whole subtree, so children of a gone or invisible
        // parent are skipped even when they are marked visible.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    static <T extends View> T find(View v, Class<T> cls) {
        // The root itself can match; otherwise children are searched in order, each subtree fully
        // before the next.
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    static EditText editText(View root) {
        return find(root, EditText.class);
    }

    static TextView withText(Activity a, String text) {
        return withText(a.getWindow().getDecorView(), text);
    }

    /** The first shown TextView (or Button) whose text starts with {@code text}. */
    static TextView withText(View root, String text) {
        for (TextView t : texts(root)) {
            // A prefix match, so the start of a long text such as a numbered help step is enough.
            if (t.getText().toString().startsWith(text)) return t;
        }
        throw new AssertionError("no view shows \"" + text + "\" in " + describe(root));
    }

    static String describe(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : texts(root)) sb.append('[').append(t.getText()).append(']');
        return sb.toString();
    }

    /** Clicks the first shown view showing exactly {@code text}, or its nearest clickable parent. */
    static void click(Activity a, String text) {
        click(a.getWindow().getDecorView(), text);
    }

    static void click(View root, String text) {
        for (TextView t : texts(root)) {
            // Unlike withText, click wants the exact text.
            if (!t.getText().toString().equals(text)) continue;
            View v = t;
            while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            // When performClick returns false, the search moves on to the next view showing the
            // same text.
            if (v != null && v.performClick()) return;
        }
        throw new AssertionError("no view shows \"" + text + "\" in " + describe(root));
    }
}
