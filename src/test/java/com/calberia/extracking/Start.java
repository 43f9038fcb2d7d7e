package com.calberia.extracking;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: with the stand-in server up, opens the launcher screen, login,
 * under Robolectric and prints what it shows.
 */
public class Start extends Harness {

    @Test
    public void login() {
        print(Robolectric.buildActivity(login.class).setup().get().getWindow().getDecorView(), "");
    }

    static void print(View view, String indent) {
        // Hidden and gone views are skipped along with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + textView.getText() + "\""
                    + (textView.getHint() != null ? " (" + textView.getHint() + ")" : ""));
        }
        if (view instanceof ViewGroup) {
            // Each level of nesting adds two spaces.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
