/*
 * Receives a VIScrollView's new and previous scroll offsets on each scroll change.
 */
package com.ixvilin.webcams;

public interface ScrollListener {
    void onScrollChanged(VIScrollView scrollView, int x, int y, int oldX, int oldY);
}
