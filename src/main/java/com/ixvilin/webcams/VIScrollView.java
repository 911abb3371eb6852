/*
 * ScrollView that gives up touch gestures while disabled and forwards each scroll change to at
 * most one ScrollListener.
 */
package com.ixvilin.webcams;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VIScrollView extends ScrollView {

    private ScrollListener listener = null;

    public VIScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Disabled: never intercept, so child views keep receiving the gesture.
        if (!isEnabled()) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (isEnabled()) {
                return super.onTouchEvent(ev);
            } else {
                // Returns false while disabled, so the view declines the gesture at its first
                // event.
                return isEnabled();
            }
        }
        return super.onTouchEvent(ev);
    }

    public void setScrollViewListener(ScrollListener l) {
        this.listener = l;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // A null listener, the default, means scroll changes are only handled by ScrollView.
        if (null != this.listener) {
            this.listener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
}
