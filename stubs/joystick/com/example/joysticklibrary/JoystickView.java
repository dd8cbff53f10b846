/*
 * Each move clamps the finger's offset from the centre to the circle and stores it scaled, in
 * volatile fields so other threads can poll it; lifting or cancelling recentres it, and onDraw
 * places the knob from the stored values.
 */
package com.example.joysticklibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the joystick library's JoystickView, which no registry serves: a plain base and
 * knob moved by touch. getNormalizedX and getNormalizedY run from 0 to 100, 50 at rest, with 0 at
 * the left and the top. setButtonDirection: positive moves up and down only, negative sideways
 * only, 0 both.
 */
public class JoystickView extends View {
    private final Paint basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int direction = 0;
    private volatile int normalizedX = 50;
    private volatile int normalizedY = 50;

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint.setColor(0xFF9E9E9E);
        knobPaint.setColor(0xFF1565C0);
    }

    public void setButtonDirection(int direction) {
        this.direction = direction;
    }

    public int getNormalizedX() {
        return normalizedX;
    }

    public int getNormalizedY() {
        return normalizedY;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            normalizedX = 50;
            normalizedY = 50;
        } else {
            float r = Math.max(radius(), 1f);
            float dx = direction > 0 ? 0 : event.getX() - getWidth() / 2f;
            float dy = direction < 0 ? 0 : event.getY() - getHeight() / 2f;
            float distance = (float) Math.hypot(dx, dy);
            if (distance > r) {
                dx = dx * r / distance;
                dy = dy * r / distance;
            }
            normalizedX = Math.round(50 + 50 * dx / r);
            normalizedY = Math.round(50 + 50 * dy / r);
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, r, basePaint);
        canvas.drawCircle(cx + (normalizedX - 50) / 50f * r, cy + (normalizedY - 50) / 50f * r,
                r / 3, knobPaint);
    }
}
