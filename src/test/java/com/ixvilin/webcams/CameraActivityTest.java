/*
 * Robolectric tests of the camera screen against a local API server. They cover info loading,
 * MJPEG frames and MPEG video, pausing and resuming the stream, likes, snapshots, touch gestures,
 * the fit and clamp arithmetic of the image and the status text. Several tests start a one-off
 * HttpServer through TestSupport.answering to control the camera.php answer, and stop it in
 * finally. Background work is awaited with TestSupport.waitUntil. Tests that check the image
 * matrix call onPause first, so incoming frames do not refit it.
 */
package com.ixvilin.webcams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import cameraapi.CameraApiServer;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    private CameraApiServer api;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test gives each one its own request log.
        api = TestSupport.startApi();
    }

    /** Opens a camera as a tap on its row in the list does. */
    private ActivityController<CameraActivity> open(int cameraId) {
        MainActivity main = TestSupport.launch().get();
        Intent intent = new Intent(main, CameraActivity.class).putExtra("camera_id", cameraId);
        // setup drives the activity through create, start and resume, so loading has begun when
        // this returns.
        return Robolectric.buildActivity(CameraActivity.class, intent).setup();
    }

    private static String status(CameraActivity camera) {
        return ((TextView) camera.findViewById(R.id.statusText)).getText().toString();
    }

    private static void waitForFrames(CameraActivity camera) {
        // Frames count as arrived once loading is false and the progress bar is gone.
        TestSupport.waitUntil(() -> !camera.loading && camera.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    @Test
    public void mjpegCameraShowsItsInfoSnapshotAndFrames() {
        CameraActivity camera = open(1).get();
        TestSupport.waitUntil(() -> camera.infoLoaded);
        // Camera 1's answer sets the title, a location of country then city, and the like count as
        // grouped text.
        assertEquals("Oslo Nature 1", camera.getTitle().toString());
        assertEquals("Norway, Oslo", TestSupport.text(camera.getWindow().getDecorView(), R.id.locationText));
        assertEquals("7 919", ((Button) camera.findViewById(R.id.likeButton)).getText().toString());
        // An MJPEG camera uses the ImageView and hides the VideoView.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.videoView).getVisibility());

        waitForFrames(camera);
        // The snapshot image is fetched as well as the MJPEG stream.
        assertTrue(api.requests.contains("/images/snapshot/1.jpg"));
        assertTrue(api.requests.contains("/stream/1.mjpg"));
        ImageView image = camera.findViewById(R.id.imageView);
        // A decoded frame 320 pixels wide is now the one shown.
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The status settles either on Playing or on a percentage, depending on the timing that
        // progressStatusText checks.
        TestSupport.waitUntil(() -> status(camera).equals("Playing") || status(camera).endsWith("%"));
        assertTrue(camera.snapshotButton.isEnabled());
    }

    @Test
    public void pauseStopsTheStreamAndResumeRestartsIt() throws Exception {
        ActivityController<CameraActivity> controller = open(3);
        CameraActivity camera = controller.get();
        waitForFrames(camera);

        controller.pause();
        // Pausing stops the loader synchronously.
        assertFalse(camera.loader.running);
        // The sleep lets the stopped stream's thread post whatever it still would, and the status
        // must not then read as a failure.
        Thread.sleep(300);
        TestSupport.waitUntil(() -> true);
        assertFalse(status(camera).equals("The stream could not be played")); // a stop is no failure
        controller.resume();
        // Resuming restarts the loader and sets loading again before any frame arrives.
        assertTrue(camera.loader.running);
        assertTrue(camera.loading);
        waitForFrames(camera);
    }

    @Test
    public void mpegCameraPlaysInTheVideoViewAndItsEndShowsTheFailure() {
        CameraActivity camera = open(2).get();
        TestSupport.waitUntil(() -> camera.infoLoaded);
        VideoView video = camera.findViewById(R.id.videoView);
        assertEquals(View.VISIBLE, video.getVisibility());
        // An MPEG camera plays its mp4 URL in the VideoView, and the status reads Loading… until
        // the video is prepared.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/video/2.mp4"));
        assertEquals("Loading…", status(camera));

        // The shadow VideoView plays nothing, so its listeners are invoked by hand.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals("Playing", status(camera));
        assertEquals(View.GONE, camera.findViewById(R.id.imageView).getVisibility());

        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // The end of playback is treated as a failure and shows the message in dark red.
        assertEquals("The stream could not be played", status(camera));
        assertEquals(Color.parseColor("#ffaa0000"), ((TextView) camera.findViewById(R.id.statusText)).getCurrentTextColor());

        // Returning true marks the error as handled.
        assertTrue(shadowOf(video).getOnErrorListener().onError(null, 1, 0));
    }

    @Test
    public void aFailedStreamShowsTheFailureText() throws Exception {
        // The one-off answer gives an MJPEG URL on port 1, so the stream connection fails.
        HttpServer fake = TestSupport.answering("{\"name\":\"Broken\",\"url_jpeg\":null,\"url_mjpeg\":\"http://localhost:1/x.mjpg\","
                + "\"url_mpeg\":null,\"url_rtsp\":null}");
        try {
            CameraActivity camera = open(5).get();
            TestSupport.waitUntil(() -> status(camera).equals("The stream could not be played"));
            // On failure the progress bar is hidden as well.
            assertEquals(View.GONE, camera.findViewById(R.id.progressBar).getVisibility());
        } finally {
            fake.stop(0);
        }
    }

    @Test
    public void likeIsSentWithTheDeviceIdThenCountColourAndIconUpdate() {
        // Fixes the Android id, which DeviceIdProvider falls back to, so the like request is
        // expected to carry device_uid=android-3.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "android-3");
        CameraActivity camera = open(3).get();
        TestSupport.waitUntil(() -> camera.infoLoaded);
        Button like = camera.findViewById(R.id.likeButton);
        assertEquals("111", like.getText().toString());
        assertEquals(Color.WHITE, like.getCurrentTextColor());

        like.performClick();
        // The button stays disabled while the like request runs and is enabled again when it ends.
        assertFalse(like.isEnabled());
        TestSupport.waitUntil(like::isEnabled);

        // The request names the camera, the like flag and the device id, followed by the app
        // parameters.
        assertNotNull(TestSupport.lastRequest("/cameras/camera.php?id=3&like&device_uid=android-3&"));
        // After a successful like, the count rises by one and the text colour and top drawable
        // change to the liked state.
        assertEquals("112", like.getText().toString());
        assertEquals(-16724355, like.getCurrentTextColor());
        assertEquals(R.drawable.ic_like_on, shadowOf(like.getCompoundDrawables()[1]).getCreatedFromResId());

        // Pointing the API property at port 1 makes the next like fail, and the button must still
        // be enabled again.
        System.setProperty("webcams.api", "http://localhost:1"); // a like that fails
        like.performClick();
        TestSupport.waitUntil(like::isEnabled);
    }

    @Test
    public void aCameraLeftWhileItsInfoLoadsLeavesTheNextOneAloneAndACityAloneIsItsLocation() throws Exception {
        CountDownLatch nextShown = new CountDownLatch(1);
        // The answer for camera 7 is held until camera 8 has shown its info, so the left screen's
        // answer arrives last. The name uses the fourth character of the query: for "id=7&…" that
        // is '7', giving Camera 7.
        HttpServer fake = TestSupport.answering(query -> {
            try {
                if (query.startsWith("id=7&"))
                    nextShown.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return "{\"name\":\"Camera " + query.charAt(3) + "\",\"city\":\"Oslo\",\"url_jpeg\":null,\"url_mjpeg\":null,\"url_mpeg\":null,\"url_rtsp\":null}";
        });
        try {
            // Camera 7 is opened and fully destroyed while its request is still held.
            open(7).pause().stop().destroy();
            CameraActivity camera = open(8).get();
            TestSupport.waitUntil(() -> camera.infoLoaded);
            // With only a city in the answer, the location text is just the city.
            assertEquals("Oslo", TestSupport.text(camera.getWindow().getDecorView(), R.id.locationText));
            // Releases the held answer for camera 7.
            nextShown.countDown();
            Thread.sleep(300); // the left camera's answer
            TestSupport.waitUntil(() -> true);
            // The late answer must change neither the static cameraData nor the open screen's
            // title.
            assertEquals("Camera 8", CameraActivity.cameraData.name);
            assertEquals("Camera 8", camera.getTitle().toString());
        } finally {
            fake.stop(0);
        }
    }

    @Test
    public void snapshotSavesTheNextFrameAsPngUnderDcim() {
        CameraActivity camera = open(1).get();
        waitForFrames(camera);

        camera.findViewById(R.id.snapshotButton).performClick();
        // The button is disabled until the next frame has been saved.
        assertFalse(camera.snapshotButton.isEnabled());
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Snapshot saved to the gallery", ShadowToast.getTextOfLatestToast());
        ShadowContentResolver resolver = shadowOf(camera.getContentResolver());
        // The first insert into the content resolver describes the saved image.
        ContentValues saved = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        assertEquals("image/png", saved.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("DCIM", saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(camera.snapshotButton.isEnabled());
    }

    private static void touch(View view, int action, float... points) {
        // points holds x,y pairs, so four floats give two pointers with ids 0 and 1.
        int count = points.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[2 * i];
            coords[i].y = points[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Builds one event with every pointer at the current time. The x and y precision are 1 and
        // the remaining fields are zero.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static float[] matrix(ImageView image) {
        // Indices 0 and 4 are the x and y scales, and indices 2 and 5 the x and y translations.
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void dragPinchAndTapMoveScaleAndToggleTheControls() {
        CameraActivity camera = open(1).get();
        waitForFrames(camera);
        camera.onPause(); // frames would refit the image
        ImageView image = camera.findViewById(R.id.imageView);
        float[] fitted = matrix(image);

        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        // A drag of 30 by 20 moves the translation by the same amounts while the finger is down.
        touch(image, MotionEvent.ACTION_MOVE, 130, 120);
        assertEquals(fitted[2] + 30, matrix(image)[2], 0.01);
        assertEquals(fitted[5] + 20, matrix(image)[5], 0.01);
        // The drag left the image outside its allowed x range, so the release moves it back.
        touch(image, MotionEvent.ACTION_UP, 130, 120);
        assertEquals(fitted[2], matrix(image)[2], 0.01); // snapped back inside

        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        // The second finger goes down at index 1, encoded in the action's pointer-index bits.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        // The fingers' distance grows from 100 to 200, so the scale doubles.
        touch(image, MotionEvent.ACTION_MOVE, 50, 100, 250, 100);
        assertEquals(fitted[0] * 2, matrix(image)[0], 0.01);
        touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 100, 250, 100);
        // Lifting one finger keeps the zoom.
        assertEquals(fitted[0] * 2, matrix(image)[0], 0.01);

        View controls = camera.findViewById(R.id.controlsLayout);
        // A tap without movement hides the controls and the action bar, and a second tap brings
        // the controls back.
        touch(image, MotionEvent.ACTION_DOWN, 60, 60);
        touch(image, MotionEvent.ACTION_UP, 60, 60);
        assertEquals(View.GONE, controls.getVisibility());
        assertFalse(camera.getActionBar().isShowing());
        touch(image, MotionEvent.ACTION_DOWN, 60, 60);
        touch(image, MotionEvent.ACTION_UP, 60, 60);
        assertEquals(View.VISIBLE, controls.getVisibility());

        camera.findViewById(R.id.hideControlsButton).performClick();
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.showControlsButton).getVisibility());
        camera.findViewById(R.id.showControlsButton).performClick();
        assertEquals(View.VISIBLE, controls.getVisibility());
        // The action bar comes back asynchronously, hence the wait.
        TestSupport.waitUntil(() -> camera.getActionBar().isShowing());
    }

    @Test
    public void fitImageAndClampImagePositionOnAKnownContainer() {
        CameraActivity camera = open(1).get();
        TestSupport.waitUntil(() -> camera.infoLoaded);
        camera.onPause();
        ImageView image = camera.findViewById(R.id.imageView);
        // A 640x480 bitmap in a 1080x1920 container fits by width. The scale is 1080/640 = 1.6875,
        // which makes the image 810 high, centred at (1920-810)/2 = 555 from the top.
        image.setImageBitmap(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        camera.container.layout(0, 0, 1080, 1920);

        camera.fitImage();
        float[] values = matrix(image);
        assertEquals(1.6875f, values[0], 0.0001);
        assertEquals(0f, values[2], 0.0001);
        assertEquals(555f, values[5], 0.0001);

        // zoomed in twice and dragged right and down: the left edge is pulled back, and the
        // image, still shorter than the container, is centred vertically
        camera.imageMatrix.setScale(3.375f, 3.375f);
        camera.imageMatrix.postTranslate(100, 900);
        // At scale 3.375 the image is 2160 by 1620. An x of 100 would leave a gap on the left, so
        // x becomes 0. The height is below 1920, so y becomes (1920-1620)/2 = 150.
        camera.clampImagePosition();
        values = matrix(image);
        assertEquals(0f, values[2], 0.0001);
        assertEquals(150f, values[5], 0.0001);

        // zoomed out below the container: back to the fit
        camera.imageMatrix.setScale(0.5f, 0.5f);
        // Scale 0.5 is below the fit scale, so clamping restores the fit: a scale of 1.6875 and a
        // y of 555.
        camera.clampImagePosition();
        assertEquals(1.6875f, matrix(image)[0], 0.0001);
        assertEquals(555f, matrix(image)[5], 0.0001);
    }

    @Test
    public void progressStatusText() {
        CameraActivity camera = open(3).get();
        waitForFrames(camera);
        camera.onPause();
        TestSupport.waitUntil(() -> true); // what the stream posted before it stopped
        TextView statusText = camera.findViewById(R.id.statusText);

        camera.loading = true;
        // While loading, any progress value shows Loading….
        camera.onProgress(0);
        TestSupport.waitUntil(() -> true);
        assertEquals("Loading…", statusText.getText().toString());

        camera.loading = false;
        camera.onProgress(0);
        camera.onProgress(40); // under two seconds since the reset
        TestSupport.waitUntil(() -> true);
        assertEquals("Playing", statusText.getText().toString());

        // Backdating lastUpdateTime by 2.5 s puts the next call past the two-second mark, so 50
        // appears as 50%.
        camera.lastUpdateTime = System.currentTimeMillis() - 2500;
        camera.onProgress(50);
        TestSupport.waitUntil(() -> true);
        assertEquals("50%", statusText.getText().toString());

        // At 100 the status returns to Playing whatever the time.
        camera.onProgress(100);
        TestSupport.waitUntil(() -> true);
        assertEquals("Playing", statusText.getText().toString());
    }
}
