/*
 * Callbacks for reporting a frame's download progress, a failure, and each decoded image.
 */
package com.ixvilin.webcams;

import android.graphics.Bitmap;

public interface FrameListener {
    void onProgress(int progress);
    void onError();
    void onFrame(Bitmap image);
}
