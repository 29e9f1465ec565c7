/*
 * Turns touches on a RecyclerView into item click and long-click callbacks carrying the touched
 * child's adapter position. A GestureDetector built in the constructor classifies the events: a
 * confirmed single tap triggers the click inside onInterceptTouchEvent, while a long press is
 * reported from the detector's own callback. The listener intercepts only on a confirmed tap, so
 * other gestures still reach the list and its children.
 */
package com.beldario.appid1900.touch;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private OnItemClickListener listener;

    GestureDetector gestureDetector;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true marks the up event of a single tap, which onInterceptTouchEvent
                // uses as its click signal.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A press over empty space, or with no listener set, is ignored.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && listener != null) {
                    listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // Because of the short-circuit, the detector sees only those events that land on a child
        // while a listener is set.
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, rv.getChildAdapterPosition(child));
            // Returning true claims the gesture, so the RecyclerView stops handling it once the
            // click is reported.
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * The position comes from getChildAdapterPosition and can be RecyclerView.NO_POSITION while an
     * item is being removed.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

}
