/*
 * A LinearLayout that keeps every touch gesture for itself. Intercepting returns true, so child
 * views never get the events. onTouchEvent also returns true, so the rest of each gesture keeps
 * arriving here and is not passed on to parents as unhandled.
 */
package com.maven.mavenflip.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class ConsumeTouchLinearLayout extends LinearLayout {

    public ConsumeTouchLinearLayout(Context context) {
        super(context);
    }

    public ConsumeTouchLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConsumeTouchLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The three cases only print a trace. Any other action, such as a cancel, skips the switch
        // and is still consumed by the true below.
        switch (event.getAction()) {

            case MotionEvent.ACTION_UP:
                System.out.println("LL DOWN ACTION_UP ");

                break;

            case MotionEvent.ACTION_DOWN:
                System.out.println("LL DOWN ACTION_DOWN ");

                break;

            case MotionEvent.ACTION_MOVE:
                System.out.println("LL DOWN ACTION_MOVE ");

                break;
        }
        return true;
    }
}
