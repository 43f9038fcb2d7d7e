/*
 * Image button that stays unpressed while its parent view is pressed, so pressing a list row does
 * not also highlight the button inside it.
 */
package com.calberia.extracking.mybids.current;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.View;

public class DontPressWithParentButton extends AppCompatImageButton{
    public DontPressWithParentButton(Context context) {
        super(context);
    }

    public DontPressWithParentButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DontPressWithParentButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Keeps the ImageButton from becoming pressed whenever the parent of the button is pressed.
     */
    @Override
    public void setPressed(boolean pressed) {
        // Only a press is blocked, and only while the parent is pressed; a release always passes
        // through, so the button can always clear its pressed state.
        if (pressed && getParent() instanceof View && ((View) getParent()).isPressed()) {
            return;
        }
        super.setPressed(pressed);
    }
}
