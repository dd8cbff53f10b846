/*
 * onTouchEvent drives a small state machine. A down records where the gesture began. A move that
 * travels sideways beyond the touch slop and beyond its vertical travel turns the touched row into
 * the container for a new delete button. While the button is shown, every event is swallowed, and
 * the next down removes the button without becoming a tap on a row.
 */
package com.google.blockly.android.webview.demo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.didijin.blockly.R;

/**
 * List of saved workspaces. A swipe across a row adds a delete button to that row; pressing it
 * hands the row's position to the RemoveCallback, and a press elsewhere in the list hides it.
 */
public class MyListView extends ListView {
    public interface RemoveCallback {
        void onItemRemove(int position);
    }

    /**
     * The row view that holds the delete button, set on a swipe; the row's root view must be a
     * ViewGroup for the cast.
     */
    ViewGroup container;
    View overlayView;
    boolean overlayShown = false;
    RemoveCallback removeCallback;
    /**
     * Adapter position of the swiped row, kept for when the button is pressed.
     */
    int removePosition;
    /**
     * Distance in pixels a finger may drift before the system counts the gesture as a move.
     */
    private final int touchSlop;
    private float downX;
    private float downY;

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnDeleteListener(RemoveCallback callback) {
        removeCallback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (overlayShown) {
                container.removeView(overlayView);
                overlayView = null;
                overlayShown = false;
                return true;
            }
            downX = ev.getX();
            downY = ev.getY();
        } else if (overlayShown) {
            return true;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Example: a down at x 20 and a move to x 150, 2 px lower, give dx 130 and dy 2, so
            // with a slop under 130 the row under the down point gets the button.
            float dx = Math.abs(ev.getX() - downX);
            // The position comes from the down point, not the current one, so the row the finger
            // started on is the one swiped.
            int position = pointToPosition((int) downX, (int) downY);
            if (position != INVALID_POSITION && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                // Child views exist only for visible rows, so the adapter position is made
                // relative to the first visible one.
                container = (ViewGroup) getChildAt(position - getFirstVisiblePosition());
                Button deleteButton = new Button(getContext());
                deleteButton.setText(R.string.delete);
                deleteButton.setOnClickListener(new RemoveViewListener(this));
                overlayView = deleteButton;
                container.addView(overlayView);
                overlayShown = true;
                removePosition = position;
                // The list stops treating this gesture as a tap or a scroll.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        }
        // Downs and moves that don't qualify reach ListView for normal scrolling and item clicks.
        return super.onTouchEvent(ev);
    }
}
