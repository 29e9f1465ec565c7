/*
 * An ImageView that can draw a round background which changes while pressed. The four constructors
 * only pass their arguments to ImageView, so no background is set until a caller calls
 * setPressedBackground.
 */
package com.beldario.appid1900.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageView;

import com.beldario.appid1900.R;

public class BigCircleView extends ImageView {
    public BigCircleView(Context context) {
        super(context);
    }

    public BigCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BigCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BigCircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Builds a two-state background: the circle_pressed drawable while pressed, otherwise the
     * circle drawable filled with color. Callers pass a color value such as Color.WHITE, not a
     * resource id.
     */
    public void setPressedBackground(int color) {
        // mutate() gives this view its own copy of the circle drawable, so setColor tints only
        // this button and not other drawables loaded from the same resource.
        GradientDrawable backgroundCircle = (GradientDrawable) getResources().getDrawable(R.drawable.circle).mutate();
        if (backgroundCircle != null) {
            backgroundCircle.setColor(color);
            GradientDrawable curCircle = (GradientDrawable) getResources().getDrawable(R.drawable.circle_pressed);
            StateListDrawable circleImageStates = new StateListDrawable();
            // StateListDrawable uses the first entry that matches, and WILD_CARD matches every
            // state, so the pressed entry has to be added before it.
            circleImageStates.addState(new int[]{android.R.attr.state_pressed}, curCircle);
            circleImageStates.addState(StateSet.WILD_CARD, backgroundCircle);

            // setBackground exists only from API 16 (Jelly Bean), so older devices use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(circleImageStates);
            } else {
                setBackgroundDrawable(circleImageStates);
            }
        }
    }
}
