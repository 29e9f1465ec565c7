/*
 * An ImageView that can draw a round background which changes while pressed. Each constructor
 * passes its arguments to ImageView and keeps the given Context in a field. No background is set
 * until a caller calls setPressedBackground.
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

public class SmallCircleView extends ImageView {
    /**
     * Set by every constructor through setContext.
     */
    Context context;
    final String TAG = "SmallCircleView";

    public SmallCircleView(Context context) {
        super(context);
        setContext(context);
    }

    public SmallCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }

    public SmallCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setContext(context);
    }

    public SmallCircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setContext(context);
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Pressed state shows circle_pressed; every other state shows the circle drawable filled with
     * color, which is a color value such as Color.WHITE.
     */
    public void setPressedBackground(int color) {
        // mutate() gives this view its own copy of the circle drawable, so tinting it does not
        // change other drawables loaded from the same resource.
        GradientDrawable backgroundCircle = (GradientDrawable) getResources().getDrawable(R.drawable.circle).mutate();
        if (backgroundCircle != null) {
            backgroundCircle.setColor(color);
            GradientDrawable curCircle = (GradientDrawable) getResources().getDrawable(R.drawable.circle_pressed);
            StateListDrawable circleImageStates = new StateListDrawable();
            // The first matching entry wins and WILD_CARD matches every state, so the pressed
            // entry has to be added before it.
            circleImageStates.addState(new int[]{android.R.attr.state_pressed}, curCircle);
            circleImageStates.addState(StateSet.WILD_CARD, backgroundCircle);

            // setBackground exists only from API 16 (Jelly Bean), so older devices fall back to
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(circleImageStates);
            } else {
                setBackgroundDrawable(circleImageStates);
            }
        }
    }
}
