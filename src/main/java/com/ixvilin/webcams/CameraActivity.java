/*
 * Shows one webcam. It reads a camera id from the launching intent and fetches the camera's
 * details on a background CameraInfoLoader thread, then applies them on the UI thread, which picks
 * the ImageView for MJPEG or the VideoView for MPEG and starts playback. MJPEG frames come from
 * MjpegStreamParser through the FrameListener callbacks and are posted to the UI thread, where the
 * user can pan and pinch-zoom them through a shared image matrix that fitImage and
 * clampImagePosition keep filled and centered. The static cameraData is shared with the loader
 * threads, and each loader applies its reply only while the instance it captured is still current.
 * A snapshot is a flag that the next frame consumes to save a PNG, and a like reuses the info
 * request so its reply refreshes the like button.
 */
package com.ixvilin.webcams;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;

import app.util.AdStatsTracker;
import app.util.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives onProgress, onFrame and onError from the stream parser's thread, and each one posts its
 * work to the UI thread. It is also the click listener for the snapshot, like, hide-controls and
 * show-controls buttons.
 */
public class CameraActivity extends AppCompatActivity implements FrameListener, View.OnClickListener {

	/**
	 * Created in the constructor so that onPause and onResume can always reach it. playStream
	 * starts it, stopStreams stops it, and onResume restarts it only when its running flag is
	 * false and info has loaded.
	 */
	MjpegStreamParser loader;
	/**
	 * True until the first MJPEG frame arrives in showFrame or the video is prepared.
	 * SnapshotLoader shows its still image only while this holds, so a late snapshot never covers
	 * a live frame. onProgress uses it to choose between the loading text and the playing text.
	 */
	boolean loading = true;
	/**
	 * Set by a snapshot click or a granted permission. The next showFrame clears it and saves that
	 * frame, so exactly one frame is saved for each request.
	 */
	boolean snapshotRequested = false;
	/**
	 * Becomes true in the first applyCameraInfo and is never reset. It gates the one-time view
	 * setup and the playback restart in onResume. It also decides whether a failed request gives
	 * the like button back.
	 */
	boolean infoLoaded = false;

	/**
	 * Container size at the last fit. fitImageIfResized compares the current size against these to
	 * decide whether to refit.
	 */
	int lastWidth = 0;
	int lastHeight = 0;

	/**
	 * Requested with code 17 before Android Q when the write permission is missing.
	 * onRequestPermissionsResult matches that code.
	 */
	String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/**
	 * Replaced by a fresh Camera in every onCreate. Loader threads read and write the instance
	 * they captured, and applyCameraInfo compares that instance with this field.
	 */
	public static Camera cameraData;

	/**
	 * imageMatrix is the transform shown on the ImageView. savedMatrix holds the transform at the
	 * start of a gesture, and each move rebuilds from it. touchMode is 0 when idle, 1 while
	 * dragging and 2 while pinching. startDistance is the finger spacing when the pinch began.
	 */
	Matrix imageMatrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	PointF touchStart = new PointF();
	PointF midPoint = new PointF();
	float startDistance = 1f;
	int touchMode = 0;

	/**
	 * Used only by onProgress. lastUpdateTime marks when progress last restarted at 0 or went
	 * backwards, and lastProgress holds the previous value for comparison.
	 */
	long lastUpdateTime = 0;
	int lastProgress = 0;

	/**
	 * Assigned in onCreate. It is added to the ImageView's tree observer in onResume and removed
	 * in onPause, so layout passes refit the image only while the screen is in the foreground.
	 */
	ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

	FrameLayout container;
	LinearLayout controlsLayout;
	LinearLayout adContainer;
	private ImageView imageView;
	private VideoView videoView;
	/**
	 * AdMob unit id used when building the banner in updateAdVisibility. It is also reported with
	 * each banner click.
	 */
	private final String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	/**
	 * Unity banner callbacks, built in the constructor. Only a click does anything: it is reported
	 * to AdStatsTracker with the banner's placement id.
	 */
	private final BannerView.IListener bannerListener;
	ProgressBar progressBar;
	Button snapshotButton;
	Button hideControlsButton;
	ImageButton showControlsButton;
	Button likeButton;
	TextView locationText;
	TextView statusText;
	AdView adView;

	/**
	 * Builds the parser and the banner listener before onCreate, so both fields are final-like and
	 * never null during the lifecycle.
	 */
	public CameraActivity() {
		loader = new MjpegStreamParser();
		bannerListener = new BannerView.IListener() {
			@Override
			public void onBannerClick(BannerView bannerView) {
				AdStatsTracker.sendStats(getApplicationContext(), "click", AdStatsTracker.AdNetwork.UNITY, bannerView.getPlacementId());
			}

			@Override
			public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo errorInfo) {
			}

			@Override
			public void onBannerLeftApplication(BannerView bannerView) {
			}

			@Override
			public void onBannerLoaded(BannerView bannerView) {
			}

			@Override
			public void onBannerShown(BannerView bannerView) {
			}
		};
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Fullscreen hides the status bar, and keep-screen-on stops the display from sleeping
		// while the stream plays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Back simply finishes the activity, and the up button in onOptionsItemSelected is routed
		// through the same dispatcher.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				finish();
			}
		});

		// Each creation gets its own Camera. A CameraInfoLoader started by an earlier instance
		// still holds the old object, so its reply is parsed into that object and then ignored by
		// applyCameraInfo.
		cameraData = new Camera();

		// The title stays empty until applyCameraInfo sets the camera name.
		setTitle("");

		adContainer = findViewById(R.id.ad_container);
		container = findViewById(R.id.container);
		controlsLayout = findViewById(R.id.controlsLayout);
		videoView = findViewById(R.id.videoView);
		progressBar = findViewById(R.id.progressBar);
		snapshotButton = findViewById(R.id.snapshotButton);
		snapshotButton.setOnClickListener(this);
		// Snapshot, hide-controls, show-controls and like stay disabled until applyCameraInfo or
		// onVideoPrepared enables them.
		snapshotButton.setEnabled(false);
		snapshotButton.setVisibility(View.GONE);
		hideControlsButton = findViewById(R.id.hideControlsButton);
		hideControlsButton.setOnClickListener(this);
		hideControlsButton.setEnabled(false);
		showControlsButton = findViewById(R.id.showControlsButton);
		showControlsButton.setOnClickListener(this);
		showControlsButton.setEnabled(false);
		showControlsButton.setVisibility(View.GONE);
		likeButton = findViewById(R.id.likeButton);
		likeButton.setOnClickListener(this);
		likeButton.setEnabled(false);
		locationText = findViewById(R.id.locationText);
		locationText.setText("");
		statusText = findViewById(R.id.statusText);
		statusText.setText("");

		videoView.setVisibility(View.GONE);
		// Prepared, completion and error drive the status text and progress bar for the MPEG path.
		// A touch toggles the controls.
		videoView.setOnPreparedListener(this::onVideoPrepared);
		videoView.setOnCompletionListener(this::onVideoCompletion);
		videoView.setOnErrorListener(this::onVideoError);
		videoView.setOnTouchListener(this::onVideoTouch);

		imageView = findViewById(R.id.imageView);
		imageView.setVisibility(View.GONE);
		// Drag and pinch-zoom for the MJPEG image. It works on the activity's shared matrices, so
		// fitImage and clampImagePosition see the same transform.
		imageView.setOnTouchListener(new View.OnTouchListener() {
			boolean moved = false;

			// Distance from a stored point to the first pointer. On release it separates a tap
			// from a drag.
			private float distanceTo(PointF point, MotionEvent event) {
				float distanceX = point.x - event.getX(0);
				float distanceY = point.y - event.getY(0);
				return (float) Math.sqrt(distanceX * distanceX + distanceY * distanceY);
			}

			// Pivot for pinch scaling is the average of the first two pointers. For example,
			// fingers at (100, 200) and (300, 400) give (200, 300).
			private void setMidpoint(PointF point, MotionEvent event) {
				float x = event.getX(0) + event.getX(1);
				float y = event.getY(0) + event.getY(1);
				point.set(x / 2, y / 2);
			}

			// Euclidean distance between the first two pointers. For example, fingers at (0, 0)
			// and (30, 40) are 50 px apart.
			private float pinchDistance(MotionEvent event) {
				float distanceX = event.getX(0) - event.getX(1);
				float distanceY = event.getY(0) - event.getY(1);
				return (float) Math.sqrt(distanceX * distanceX + distanceY * distanceY);
			}

			public boolean onTouch(View view, MotionEvent event) {
				ImageView imageView = (ImageView) view;

				// Masking strips the pointer index bits, so ACTION_POINTER_DOWN and
				// ACTION_POINTER_UP match for whichever finger caused them.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					// Start of a drag: the current transform and touch point become the base that
					// every move is measured from.
					case MotionEvent.ACTION_DOWN:
						moved = false;
						savedMatrix.set(imageMatrix);
						touchStart.set(event.getX(), event.getY());
						touchMode = 1;
						break;

					case MotionEvent.ACTION_POINTER_DOWN:
						moved = false;
						startDistance = pinchDistance(event);
						// A pinch starts only when the fingers are more than 10 px apart. Closer
						// fingers leave the mode unchanged, which keeps the later division by
						// startDistance away from tiny values.
						if (startDistance > 10f) {
							savedMatrix.set(imageMatrix);
							setMidpoint(midPoint, event);
							touchMode = 2;
						}
						break;

					case MotionEvent.ACTION_MOVE:
						moved = true;
						if (touchMode == 1) // DRAG
						{
							// Each move resets to savedMatrix and applies the whole offset since
							// touch-down. Offsets therefore do not pile up across events.
							imageMatrix.set(savedMatrix);
							imageMatrix.postTranslate(event.getX() - touchStart.x, event.getY() - touchStart.y);
						} else if (touchMode == 2) // PINCH
						{
							float distance = pinchDistance(event);
							if (distance > 10f) {
								imageMatrix.set(savedMatrix);
								// The ratio of the current spacing to the starting spacing is the
								// total zoom. For example, a start of 100 px and a current 150 px
								// gives 1.5× about the midpoint. Spacings of 10 px or less skip
								// the update.
								float scale = distance / startDistance;
								imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
							}
						}
						break;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_POINTER_UP:
						// Any finger lifting ends the gesture. After a pointer-up in a pinch, the
						// remaining finger does nothing until a new touch-down. The image is then
						// clamped so no gaps remain at the edges.
						touchMode = 0;
						clampImagePosition();
						// A release whose first pointer is exactly at the touch-down point counts
						// as a tap and toggles the controls. Even a one-pixel drift counts as a
						// drag.
						if (distanceTo(touchStart, event) == 0.0) {
							if (controlsLayout.getVisibility() == LinearLayout.VISIBLE) {
								hideControls();
							} else {
								showControls();
							}
						}
						break;
				}

				// The matrix is applied after every event. Returning true consumes the event, so
				// the rest of the gesture keeps arriving here.
				imageView.setImageMatrix(imageMatrix);
				return true;
			}
		});

		layoutListener = this::fitOnLayout;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getInt returns 0 when the key is absent, so a missing camera_id requests id
			// 0.
			cameraData.id = extras.getInt("camera_id");

			String request = "https://api.camera-service.example/cameras/camera.php?id=" + cameraData.id;
			// The app parameters are always appended. device_uid is added, URL-encoded, only when
			// a device id is known.
			request += "&" + NetworkUtils.buildAppParams(this);
			if (AppConfig.deviceId != null) {
				request += "&device_uid=" + NetworkUtils.urlEncode(AppConfig.deviceId);
			}
			loadCameraInfo(request);
		}

		if (!AppConfig.adsEnabled) {
			Boolean mobileAdsReady = AppConfig.mobileAdsReady;
			if (mobileAdsReady != null) {
				mobileAdsReady.booleanValue();
			}
		}
	}

	/**
	 * Toggles the controls on any touch event, not only on taps. Returning false leaves the event
	 * unconsumed, so the VideoView still handles it.
	 */
	private boolean onVideoTouch(View _view, MotionEvent _event) {
		if (controlsLayout.getVisibility() == LinearLayout.VISIBLE) {
			hideControls();
		} else {
			showControls();
		}

		return false;
	}

	/**
	 * Returning true marks the error as handled, which keeps MediaPlayer from also calling the
	 * completion listener.
	 */
	private boolean onVideoError(MediaPlayer _mediaPlayer, int _what, int _extra) {
		progressBar.setVisibility(View.GONE);
		statusText.setTextColor(Color.parseColor("#ffaa0000"));
		statusText.setText(getResources().getString(R.string.media_player_failed));

		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Checks the orientation of the screen
		ActionBar actionBar = getSupportActionBar();
		updateAdVisibility(actionBar != null && !actionBar.isShowing());
	}

	/**
	 * When AppConfig.adsEnabled is true, the container is hidden and no banner is built. Otherwise
	 * the AdView is created once, only when AppConfig.mobileAdsReady is true, and then reused. Passing
	 * true hides the container. Passing false shows it only in portrait.
	 */
	private void updateAdVisibility(boolean controlsHidden) {
		if (AppConfig.adsEnabled) {
			adContainer.setVisibility(View.GONE);
			return;
		}

		// The container is shown here before deciding, then hidden again below for hidden controls
		// or landscape.
		adContainer.setVisibility(View.VISIBLE);

		if (AppConfig.mobileAdsReady != null && AppConfig.mobileAdsReady && adView == null) {
			adView = new AdView(this);
			adView.setAdUnitId(adUnitId);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(LoadAdError adError) {
				}

				@Override
				public void onAdClosed() {
				}

				@Override
				public void onAdLoaded() {
				}

				@Override
				public void onAdOpened() {
				}

				@Override
				public void onAdClicked() {
					AdStatsTracker.sendStats(getApplicationContext(), "click", AdStatsTracker.AdNetwork.ADMOB, adUnitId);
				}
			});

			adContainer.addView(adView);

			AdRequest adRequest = new AdRequest.Builder().build();

			// Adaptive banner sized for the current screen width. Its height is in dp and is
			// converted to pixels below. For example, 50 dp at density 2.75 is 137.5, which rounds
			// up to 138 px for the container.
			AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, AdStatsTracker.getScreenWidth(this));
			adView.setAdSize(adSize);

			adView.loadAd(adRequest);
			float density = getResources().getDisplayMetrics().density;
			int height = (int) Math.ceil(adSize.getHeight() * density);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
			adContainer.setLayoutParams(params);
		}

		int orientation = getResources().getConfiguration().orientation;

		// Checks for screen orientation
		if (controlsHidden) {
			if (adView != null) {
				adView.pause();
			}
			adContainer.setVisibility(View.GONE);
		} else {
			// With the controls visible, the banner plays only in portrait. In landscape the
			// container is hidden and the ad is paused.
			adContainer.setVisibility(View.VISIBLE);
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Show the AdView
				adContainer.setVisibility(View.VISIBLE);
				if (adView != null) {
					adView.resume();
				}
			} else {
				// Hide the AdView
				adContainer.setVisibility(View.GONE);
				if (adView != null) {
					adView.pause();
				}
			}
		}
	}

	/**
	 * The VideoView path: ends loading, hides any snapshot still and enables the control toggles.
	 * The snapshot button is not enabled here, since snapshots come only from MJPEG frames.
	 */
	private void onVideoPrepared(MediaPlayer mediaPlayer) {
		loading = false;
		imageView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		hideControlsButton.setEnabled(true);
		showControlsButton.setEnabled(true);
		statusText.setTextColor(Color.parseColor("#ff00aa00"));
		statusText.setText(getResources().getString(R.string.playing));
	}

	/**
	 * The end of a live video is treated like a failure and shows the same message as
	 * onVideoError.
	 */
	private void onVideoCompletion(MediaPlayer mediaPlayer) {
		progressBar.setVisibility(View.GONE);
		statusText.setTextColor(Color.parseColor("#ffaa0000"));
		statusText.setText(getResources().getString(R.string.media_player_failed));
	}

	/**
	 * Skipped during a gesture so a layout pass cannot reset the zoom mid-drag. Otherwise it
	 * refits only on a size change, then clamps.
	 */
	private void fitOnLayout() {
		if (touchMode != 0) {
			return;
		}

		fitImageIfResized(false);
		clampImagePosition();
	}

	/**
	 * Adds no items. Returning true still lets the options menu be displayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == android.R.id.home) {
			// The up button goes through the back dispatcher, whose callback from onCreate calls
			// finish.
			getOnBackPressedDispatcher().onBackPressed();
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// The stream and video are stopped and the layout listener is removed before the
		// superclass call. onResume restores both.
		stopStreams();
		imageView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// If request is cancelled, the result arrays are empty.
		if (requestCode == 17 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (cameraData.mjpegUrl != null && cameraData.mjpegUrl.length() > 0) {
				snapshotButton.setEnabled(false);
				snapshotRequested = true;
				return;
			}
		}
		snapshotButton.setEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Controls are shown again on every resume, which also updates the ad.
		showControls();
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		// On the first resume the info has not loaded yet, so playback starts from applyCameraInfo
		// instead. Later resumes restart the stream that onPause stopped.
		if (!loader.running && infoLoaded) {
			playStream();
		}

		ActionBar actionBar = getSupportActionBar();
		updateAdVisibility(actionBar != null && !actionBar.isShowing());
	}

	@Override
	public void onDestroy() {
		// The AdView is detached and destroyed, and the field is cleared so later ad calls skip
		// it.
		if (adView != null) {
			adContainer.removeView(adView);
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.snapshotButton) {
			// Before Android Q, saving to DCIM needs the write permission, and the grant is
			// handled in onRequestPermissionsResult. From Q on, saveSnapshotToMediaStore needs no
			// permission. In both cases the flag is only raised for an MJPEG camera, and showFrame
			// consumes it on the next frame.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, permissions, 17);
			} else {
				if (cameraData.mjpegUrl != null && cameraData.mjpegUrl.length() > 0) {
					snapshotButton.setEnabled(false);
					snapshotRequested = true;
				}
			}
		} else if (v.getId() == R.id.likeButton) {
			// Likes are sent only when AppConfig.deviceId is set, since it supplies device_uid.
			// The button stays disabled until the reply is applied or the request fails.
			if (AppConfig.deviceId != null) {
				likeButton.setEnabled(false);
				// Same endpoint as the info request, with a like flag. The reply is parsed and
				// applied like any info reply, which updates the count and the icon.
				String request = "https://api.camera-service.example/cameras/camera.php?id=";
				request += cameraData.id;
				request += "&like";
				request += "&device_uid=" + NetworkUtils.urlEncode(AppConfig.deviceId);
				request += "&" + NetworkUtils.buildAppParams(this);
				loadCameraInfo(request);
			}
		} else if (v.getId() == R.id.hideControlsButton) {
			hideControls();
		} else if (v.getId() == R.id.showControlsButton) {
			showControls();
		}
	}

	/**
	 * Hides the action bar, texts and control bar, and shows the floating button that brings them
	 * back. Ads are hidden as well.
	 */
	void hideControls() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		locationText.setVisibility(View.GONE);
		statusText.setVisibility(View.GONE);
		controlsLayout.setVisibility(View.GONE);
		showControlsButton.setVisibility(View.VISIBLE);
		updateAdVisibility(true);
	}

	/**
	 * Reverses hideControls. Through updateAdVisibility(false), the banner returns only in
	 * portrait.
	 */
	void showControls() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
		}
		locationText.setVisibility(View.VISIBLE);
		statusText.setVisibility(View.VISIBLE);
		controlsLayout.setVisibility(View.VISIBLE);
		showControlsButton.setVisibility(View.GONE);
		updateAdVisibility(false);
	}

	/**
	 * Each call starts its own thread, and concurrent requests are not coordinated. Every
	 * successful reply is posted to the UI thread when its thread finishes.
	 */
	void loadCameraInfo(String url) {
		new CameraInfoLoader(this, url).start();
	}

	/**
	 * Fetches the camera's last snapshot off the UI thread, so there is a still image to show
	 * while the live stream connects.
	 */
	class SnapshotLoader extends Thread {
		final CameraInfoLoader infoLoader;

		SnapshotLoader(CameraInfoLoader infoLoader) {
			this.infoLoader = infoLoader;
		}

		public void run() {
			Bitmap cachedImage = null;
			// A failed fetch is only logged. The null bitmap is still posted, and showImage then
			// gives the view null.
			try {
				cachedImage = NetworkUtils.fetchBitmap(cameraData.snapshotUrl);
			} catch (Exception e) {
				Log.e("___CameraActivity", "LoadImageFromWebOperations", e);
			}

			final Bitmap finalCachedImage = cachedImage;
			infoLoader.cameraActivity.runOnUiThread(() -> {
				// Render the loaded image on the UI thread
				showImage(finalCachedImage);
			});
		}

		/**
		 * Acts only while loading, so a live frame that already arrived wins. The forced fit takes
		 * effect only for MJPEG cameras.
		 */
		private void showImage(Bitmap snapshot) {
			if (infoLoader.cameraActivity.loading) {
				infoLoader.cameraActivity.imageView.setImageBitmap(snapshot);
				infoLoader.cameraActivity.imageView.setVisibility(View.VISIBLE);
				infoLoader.cameraActivity.fitImageIfResized(true);
			}
		}
	}

	/**
	 * One thread per request. It parses the JSON reply into its captured Camera and posts
	 * applyCameraInfo to the UI thread.
	 */
	class CameraInfoLoader extends Thread {
		final CameraActivity cameraActivity;
		final String url;
		// The camera of the screen that asked: once another screen has replaced the static one,
		// this loader's answer changes neither that camera nor the views.
		final Camera cameraData = CameraActivity.cameraData;

		CameraInfoLoader(CameraActivity cameraActivity, String url) {
			this.cameraActivity = cameraActivity;
			this.url = url;
		}

		public void run() {
			// Fetches using the AES response format. A null result means the request or decoding
			// failed.
			String response = NetworkUtils.fetchContent(cameraActivity, url, NetworkUtils.ResponseFormat.AES);
			// A failed like gives the button back; before the first info it stays disabled.
			if (response == null) {
				cameraActivity.runOnUiThread(() -> cameraActivity.likeButton.setEnabled(cameraActivity.infoLoaded));
				return;
			}
			try {
				JSONObject json = new JSONObject(response);

				// name and the four url_* keys are required: getString throws when any is absent,
				// and the catch logs it and only gives the like button back. Fields parsed before
				// the throw stay in cameraData. The other keys are optional and fall back to defaults.
				cameraData.name = json.getString("name");

				cameraData.jpegUrl = json.getString("url_jpeg");
				// A JSON null reaches getString as the text "null", so it is mapped to a Java null
				// here and in the other three URL fields.
				if (cameraData.jpegUrl.equals("null")) {
					cameraData.jpegUrl = null;
				}

				cameraData.mjpegUrl = json.getString("url_mjpeg");
				if (cameraData.mjpegUrl.equals("null")) {
					cameraData.mjpegUrl = null;
				}

				cameraData.mpegUrl = json.getString("url_mpeg");
				if (cameraData.mpegUrl.equals("null")) {
					cameraData.mpegUrl = null;
				}

				cameraData.rtspUrl = json.getString("url_rtsp");
				if (cameraData.rtspUrl.equals("null")) {
					cameraData.rtspUrl = null;
				}

				// Optional scalars are reset before reading, so a reply that omits them clears
				// stale values. likes and liked fall to 0 and false, and the location strings fall
				// to empty.
				cameraData.likes = 0;
				if (json.has("likes")) {
					cameraData.likes = json.getInt("likes");
				}

				// Liked only when is_like is exactly 1. Any other number, or no key, means not
				// liked.
				cameraData.liked = json.has("is_like") && json.getInt("is_like") == 1;

				cameraData.country = "";
				if (json.has("country")) {
					cameraData.country = json.getString("country");
				}

				cameraData.city = "";
				if (json.has("city")) {
					cameraData.city = json.getString("city");
				}

				cameraData.category = "";
				if (json.has("category")) {
					cameraData.category = json.getString("category");
				}

				// Reset to null, so the snapshot loader starts only when this reply names a
				// snapshot.
				cameraData.snapshotUrl = null;
				if (json.has("last_snapshot")) {
					cameraData.snapshotUrl = json.getString("last_snapshot");
				}

				cameraData.latitude = 0;
				if (json.has("latitude")) {
					cameraData.latitude = json.getDouble("latitude");
				}

				cameraData.longitude = 0;
				if (json.has("longitude")) {
					cameraData.longitude = json.getDouble("longitude");
				}

				// Same rule as is_like: only the value 1 marks the camera as PTZ.
				cameraData.ptz = json.has("is_ptz") && json.getInt("is_ptz") == 1;

				// Unlike the fields above, the move, zoom and history strings are written only
				// when present. Keys missing from a later reply, such as a like reply, keep their
				// earlier values on the same Camera.
				if (json.has("move_home")) cameraData.moveHome = json.getString("move_home");
				if (json.has("move_stop")) cameraData.moveStop = json.getString("move_stop");

				if (json.has("move_left")) cameraData.moveLeft = json.getString("move_left");
				if (json.has("move_right")) cameraData.moveRight = json.getString("move_right");

				if (json.has("move_up")) cameraData.moveUp = json.getString("move_up");
				if (json.has("move_down")) cameraData.moveDown = json.getString("move_down");

				if (json.has("move_up_left")) cameraData.moveUpLeft = json.getString("move_up_left");
				if (json.has("move_up_right")) cameraData.moveUpRight = json.getString("move_up_right");

				if (json.has("move_down_left")) cameraData.moveDownLeft = json.getString("move_down_left");
				if (json.has("move_down_right")) cameraData.moveDownRight = json.getString("move_down_right");

				if (json.has("zoom_in")) cameraData.zoomIn = json.getString("zoom_in");
				if (json.has("zoom_out")) cameraData.zoomOut = json.getString("zoom_out");

				if (json.has("history_utc_0")) cameraData.historyUtc0 = json.getString("history_utc_0");
				if (json.has("history_utc_1")) cameraData.historyUtc1 = json.getString("history_utc_1");
				if (json.has("history_utc_2")) cameraData.historyUtc2 = json.getString("history_utc_2");
				if (json.has("history_utc_3")) cameraData.historyUtc3 = json.getString("history_utc_3");
				if (json.has("history_utc_4")) cameraData.historyUtc4 = json.getString("history_utc_4");
				if (json.has("history_utc_5")) cameraData.historyUtc5 = json.getString("history_utc_5");
				if (json.has("history_utc_6")) cameraData.historyUtc6 = json.getString("history_utc_6");
				if (json.has("history_utc_7")) cameraData.historyUtc7 = json.getString("history_utc_7");
				if (json.has("history_utc_8")) cameraData.historyUtc8 = json.getString("history_utc_8");
				if (json.has("history_utc_9")) cameraData.historyUtc9 = json.getString("history_utc_9");
				if (json.has("history_utc_10")) cameraData.historyUtc10 = json.getString("history_utc_10");
				if (json.has("history_utc_11")) cameraData.historyUtc11 = json.getString("history_utc_11");
				if (json.has("history_utc_12")) cameraData.historyUtc12 = json.getString("history_utc_12");
				if (json.has("history_utc_13")) cameraData.historyUtc13 = json.getString("history_utc_13");
				if (json.has("history_utc_14")) cameraData.historyUtc14 = json.getString("history_utc_14");
				if (json.has("history_utc_15")) cameraData.historyUtc15 = json.getString("history_utc_15");
				if (json.has("history_utc_16")) cameraData.historyUtc16 = json.getString("history_utc_16");
				if (json.has("history_utc_17")) cameraData.historyUtc17 = json.getString("history_utc_17");
				if (json.has("history_utc_18")) cameraData.historyUtc18 = json.getString("history_utc_18");
				if (json.has("history_utc_19")) cameraData.historyUtc19 = json.getString("history_utc_19");
				if (json.has("history_utc_20")) cameraData.historyUtc20 = json.getString("history_utc_20");
				if (json.has("history_utc_21")) cameraData.historyUtc21 = json.getString("history_utc_21");
				if (json.has("history_utc_22")) cameraData.historyUtc22 = json.getString("history_utc_22");
				if (json.has("history_utc_23")) cameraData.historyUtc23 = json.getString("history_utc_23");

				// The place and forecast that WeatherActivity shows. A like reply comes through
				// here too, so the days go into a new list that replaces the old one.
				if (json.has("place_name")) cameraData.placeName = json.getString("place_name");
				if (json.has("region_name")) cameraData.regionName = json.getString("region_name");

				// Each day requires date, min_temp, max_temp, wind_speed and wind_direction. A
				// missing one throws and aborts the whole parse into the catch. When weather is
				// absent, the previous list is kept.
				if (json.has("weather")) {
					JSONArray weather = json.getJSONArray("weather");
					List<DayForecast> forecastDays = new ArrayList<>();
					for (int i = 0; i < weather.length(); i++) {
						JSONObject day = weather.getJSONObject(i);
						DayForecast df = new DayForecast();
						df.date = day.getString("date");
						df.minTemp = day.getInt("min_temp");
						df.maxTemp = day.getInt("max_temp");
						df.windSpeed = day.getInt("wind_speed");
						df.windDirection = day.getInt("wind_direction");
						if (day.has("icon")) df.iconUrl = day.getString("icon");
						forecastDays.add(df);
					}
					cameraData.forecastDays = forecastDays;
				}

				// Views can be touched only on the UI thread, so the parsed data is applied there.
				cameraActivity.runOnUiThread(this::applyCameraInfo);
			} catch (Exception e) {
				Log.e("___CameraActivity", "Exception", e);
				cameraActivity.runOnUiThread(() -> cameraActivity.likeButton.setEnabled(cameraActivity.infoLoaded));
			}
		}

		private void applyCameraInfo() {
			if (cameraData != CameraActivity.cameraData) return;
			cameraActivity.setTitle(cameraData.name);

			// The snapshot button and control toggles are enabled here only for a non-empty MJPEG
			// URL. The MPEG path enables the toggles in onVideoPrepared instead.
			if (cameraData.mjpegUrl != null && cameraData.mjpegUrl.length() > 0) {
				cameraActivity.snapshotButton.setEnabled(true);
				cameraActivity.snapshotButton.setVisibility(View.VISIBLE);
				cameraActivity.hideControlsButton.setEnabled(true);
				cameraActivity.showControlsButton.setEnabled(true);
			}

			if (cameraData.liked) {
				cameraActivity.likeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_like_on, 0, 0);
				cameraActivity.likeButton.setTextColor(-16724355);
			} else {
				cameraActivity.likeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_like_off, 0, 0);
				cameraActivity.likeButton.setTextColor(Color.WHITE);
			}
			if (cameraData.likes > 0) {
				// Counts use the locale's grouping separator, with commas swapped for spaces. In
				// an English locale, 1234567 becomes "1,234,567" and then "1 234 567". A count of
				// 0 shows the like label instead.
				cameraActivity.likeButton.setText(String.format(Locale.getDefault(), "%,d", cameraData.likes).replace(',', ' '));
			} else {
				cameraActivity.likeButton.setText(cameraActivity.getResources().getString(R.string.like));
			}
			// Any applied reply gives the like button back, including the reply to a like.
			cameraActivity.likeButton.setEnabled(true);

			// Runs once per activity. Later replies, such as likes, refresh only the title, the
			// snapshot button and the like button.
			if (!cameraActivity.infoLoaded) {
				cameraActivity.infoLoaded = true;
				// View choice: a non-null MJPEG URL, even an empty one, picks the image view.
				// Otherwise an MPEG URL picks the video view, and an RTSP-only camera hides both.
				// A camera with no stream URL keeps the image view, which may show only the
				// snapshot.
				if (cameraData.mjpegUrl != null) {
					cameraActivity.imageView.setVisibility(View.VISIBLE);
					cameraActivity.videoView.setVisibility(View.GONE);
				} else if (cameraData.mpegUrl != null || cameraData.rtspUrl != null) {
					if (cameraData.mpegUrl != null) {
						cameraActivity.imageView.setVisibility(View.GONE);
						cameraActivity.videoView.setVisibility(View.VISIBLE);
					} else {
						cameraActivity.imageView.setVisibility(View.GONE);
						cameraActivity.videoView.setVisibility(View.GONE);
					}
				} else {
					cameraActivity.imageView.setVisibility(View.VISIBLE);
					cameraActivity.videoView.setVisibility(View.GONE);
				}

				// The snapshot fetch starts before playback, so the still can cover the wait for
				// the first frame.
				if (cameraData.snapshotUrl != null && cameraData.snapshotUrl.length() > 0) {
					SnapshotLoader snapshotLoader = new SnapshotLoader(this);
					snapshotLoader.start();
				}

				cameraActivity.playStream();

				// Builds "country, city" from whichever parts are non-empty. For example, "France"
				// and "Paris" give "France, Paris", and a city alone gives "Paris". With neither,
				// the location text is hidden.
				String description = "";
				if (cameraData.country != null && cameraData.country.length() > 0)
					description = cameraData.country;
				if (cameraData.city != null && cameraData.city.length() > 0)
					description += (description.length() > 0 ? ", " : "") + cameraData.city;

				if (description.length() > 0) {
					cameraActivity.locationText.setText(description);
				} else {
					cameraActivity.locationText.setText("");
					cameraActivity.locationText.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * MJPEG takes priority over MPEG. An RTSP URL is never played here, and with no usable URL
	 * nothing starts. The listener is set on every start, so restarts from onResume report back to
	 * this activity.
	 */
	void playStream() {
		if (cameraData.mjpegUrl != null && cameraData.mjpegUrl.length() > 0) {
			progressBar.setVisibility(View.VISIBLE);
			loading = true;
			loader.setUrl(cameraData.mjpegUrl);
			loader.setListener(this);
			loader.start();
		} else if (cameraData.mpegUrl != null && cameraData.mpegUrl.length() > 0) {
			progressBar.setVisibility(View.VISIBLE);
			statusText.setTextColor(Color.parseColor("#ffff8300"));
			statusText.setText(getResources().getString(R.string.loading));
			videoView.setVideoURI(Uri.parse(cameraData.mpegUrl));
			videoView.requestFocus();
			videoView.start();
		}
	}

	@Override
	public void onProgress(final int progress) {
		runOnUiThread(() -> {
			// Progress 0 restarts the timer. It shows the loading text until the first frame, then
			// the playing text.
			if (progress == 0) {

				lastUpdateTime = System.currentTimeMillis();
				if (loading)
					statusText.setText(getResources().getString(R.string.loading));
				else {
					statusText.setTextColor(Color.parseColor("#ff00aa00"));
					statusText.setText(getResources().getString(R.string.playing));
				}
			} else if (lastProgress <= progress) {
				// The elapsed milliseconds are divided as whole numbers. For example, 2500 ms
				// gives 2, so a rising value under 100 is shown as a percentage such as "40%". At
				// 1999 ms the result is 1, so the text stays on the playing label.
				if ((long) Math.ceil(System.currentTimeMillis() - lastUpdateTime) / 1000 >= 2 && progress < 100) {
					statusText.setTextColor(Color.parseColor("#ff00aa00"));
					statusText.setText(progress + "%");
				} else {
					statusText.setTextColor(Color.parseColor("#ff00aa00"));
					statusText.setText(getResources().getString(R.string.playing));
				}
			} else {
				// Progress going backwards starts a new cycle, so the timer is restarted.
				lastUpdateTime = System.currentTimeMillis();
			}
			lastProgress = progress;
		});
	}

	@Override
	public void onFrame(final Bitmap bmp) {
		// Frames are posted in arrival order and drawn on the UI thread.
		runOnUiThread(() -> showFrame(bmp));
	}

	@Override
	public void onError() {
		runOnUiThread(this::showLoadError);
	}

	/**
	 * A requested snapshot is saved from the frame just displayed. The first frame ends loading
	 * with a forced fit, hides the progress bar and enables snapshots. Later frames refit only
	 * when the container size changed.
	 */
	private void showFrame(Bitmap bmp) {
		imageView.setImageBitmap(bmp);
		if (snapshotRequested) {
			snapshotRequested = false;
			saveSnapshot(bmp);
		}
		if (loading) {
			loading = false;
			fitImageIfResized(true);
			progressBar.setVisibility(View.GONE);
			snapshotButton.setEnabled(true);
		} else {
			fitImageIfResized(false);
		}
	}

	private void showLoadError() {
		progressBar.setVisibility(View.GONE);
		statusText.setTextColor(Color.parseColor("#ffaa0000"));
		statusText.setText(getResources().getString(R.string.media_player_failed));
	}

	/**
	 * Resets to identity, scales by the smaller of the two container-to-image ratios so the whole
	 * image fits, then centers it. For a 1080×1920 container and a 640×480 image, the ratios are
	 * 1.6875 and 4.0, so the scale is 1.6875. The image becomes 1080×810 and is shifted by (0,
	 * 555).
	 */
	void fitImage() {
		if (imageView.getDrawable() == null)
			return;

		// Clearing savedMatrix too means the next gesture or clamp starts from the fitted
		// transform.
		savedMatrix.reset();
		imageMatrix.set(savedMatrix);
		float[] values = new float[9];
		imageMatrix.getValues(values);

		float scale;
		float scaleX = (float) container.getWidth() / imageView.getDrawable().getIntrinsicWidth();
		float scaleY = (float) container.getHeight() / imageView.getDrawable().getIntrinsicHeight();
		if (scaleX < scaleY)
			scale = scaleX;
		else
			scale = scaleY;

		imageMatrix.postScale(scale, scale, 0, 0);
		imageView.setImageMatrix(imageMatrix);

		imageMatrix.getValues(values);

		float widthRatio = values[0] * imageView.getDrawable().getIntrinsicWidth();
		float heightRatio = values[4] * imageView.getDrawable().getIntrinsicHeight();

		float centerX = (float) Math.floor((container.getWidth() - widthRatio) / 2);

		float centerY = (float) Math.floor((container.getHeight() - heightRatio) / 2);

		imageMatrix.postTranslate(centerX, centerY);

		imageView.setImageMatrix(imageMatrix);
	}

	void fitImageIfResized(boolean forced) {
		if (cameraData.mjpegUrl != null && cameraData.mjpegUrl.length() > 0) {
			// The && binds before ||, so an unforced refit needs both the width and the height to
			// change. A change from 1080×1920 to 1000×1920 alone does not refit. Only MJPEG
			// cameras are ever fitted here.
			if (lastWidth != container.getWidth() && lastHeight != container.getHeight() || forced) {
				lastWidth = container.getWidth();
				lastHeight = container.getHeight();
				fitImage();
			}
		}
	}

	/**
	 * Keeps the zoomed image from leaving gaps. An image smaller than the container on both axes
	 * is refitted. Otherwise, on each axis it either centers an image shorter than the container
	 * or pulls the edge that has a gap back to the container edge.
	 */
	void clampImagePosition() {
		if (imageView.getDrawable() == null)
			return;

		// savedMatrix takes the current transform. Translation is read from values 2 and 5, and
		// scale from values 0 and 4, since no rotation or skew is ever applied.
		savedMatrix.set(imageMatrix);
		imageMatrix.set(savedMatrix);

		float[] values = new float[9];
		imageMatrix.getValues(values);

		float ratioCentX = values[2];
		float ratioCentY = values[5];
		float ratioSclX = values[0];
		float ratioSclY = values[4];

		float scaledWidth = ratioSclX * imageView.getDrawable().getIntrinsicWidth();
		float scaledHeight = ratioSclY * imageView.getDrawable().getIntrinsicHeight();

		// Both scaled sides must be smaller than the container for a refit. An image too narrow
		// but tall enough is only centered horizontally by the branches below.
		if (scaledWidth < container.getWidth() && scaledHeight < container.getHeight()) {
			// scale image;
			fitImage();
		} else {
			// Comparing the fit ratios tells which axis limits the fitted size. The checks start
			// on the other axis, the one with the most room to pan.
			float scaleX = (float) container.getWidth() / imageView.getDrawable().getIntrinsicWidth();
			float scaleY = (float) container.getHeight() / imageView.getDrawable().getIntrinsicHeight();
			// check if more room to expand horizontally
			if (scaleX < scaleY) {
				// horizontal room is the most, check left edge
				if (ratioCentX > 0) {
					// gap at the left edge, move image left
					float reposCentX = -1 * ratioCentX;
					// but check top and bottom too
					// calculate top edge
					float centerY = (float) Math.floor((container.getHeight() - scaledHeight) / 2);
					float reposCentY = 0;
					// For example, with a container height of 1920 and a scaled height of 810,
					// centerY is 555. An image whose top is at 300 then moves by 255, so its top
					// lands at 555.
					if (centerY > 0) {
						// image shorter than container, center vertically
						reposCentY = -1 * (ratioCentY - centerY);
					} else if (centerY < 0 && ratioCentY > 0) {
						// image at upper area, reposition top edge
						reposCentY = -1 * ratioCentY;
					} else if (centerY < 0 && (ratioCentY + scaledHeight) < container.getHeight()) {
						// image at lower area, reposition bottom edge
						reposCentY = container.getHeight() - (ratioCentY + scaledHeight);
					}
					// both axes are updated here
					imageMatrix.postTranslate(reposCentX, reposCentY);
					imageView.setImageMatrix(imageMatrix);
				} else {
					// check for a gap at the right edge
					if ((ratioCentX + scaledWidth) < container.getWidth()) {
						// image at right area, reposition right edge
						float reposCentX = container.getWidth() - (ratioCentX + scaledWidth);
						// we also need to update top or bottom edge
						// calculate top edge
						float centerY = (float) Math.floor((container.getHeight() - scaledHeight) / 2);
						float reposCentY = 0;
						if (centerY > 0) {
							// image shorter than container, center vertically
							reposCentY = -1 * (ratioCentY - centerY);
						} else if (centerY < 0 && ratioCentY > 0) {
							// image at upper area, reposition top edge
							reposCentY = -1 * ratioCentY;
						} else if (centerY < 0 && (ratioCentY + scaledHeight) < container.getHeight()) {
							// image at lower area, reposition bottom edge
							reposCentY = container.getHeight() - (ratioCentY + scaledHeight);
						}
						// both axes are updated here
						imageMatrix.postTranslate(reposCentX, reposCentY);
						imageView.setImageMatrix(imageMatrix);
					} else {
						// no need to move horizontal edge
						if (ratioCentY > 0) {
							// gap at the top edge
							float centerY = (float) Math.floor((container.getHeight() - scaledHeight) / 2);
							float reposCentY = 0;
							if (centerY > 0) {
								reposCentY = -1 * (ratioCentY - centerY);
							} else {
								reposCentY = -1 * ratioCentY;
							}
							imageMatrix.postTranslate(0, reposCentY);
							imageView.setImageMatrix(imageMatrix);
						} else {
							// check for a gap at the bottom edge
							if ((ratioCentY + scaledHeight) < container.getHeight()) {
								// move the bottom edge down to the container's bottom
								float reposCentY = container.getHeight() - (ratioCentY + scaledHeight);
								// Pulls the bottom edge down to close the gap, unless the image is
								// shorter than the container. In that case it is centered, as in
								// the top-gap case.
								float centerY = (float) Math.floor((container.getHeight() - scaledHeight) / 2);
								if (centerY > 0) {
									reposCentY = -1 * (ratioCentY - centerY);
								}
								imageMatrix.postTranslate(0, reposCentY);
								imageView.setImageMatrix(imageMatrix);
							}
						}
					}
				}
			} else {
				// vertical room is the most, check top edge
				if (ratioCentY > 0) {
					// gap at the top edge, move image up
					float reposCentY = -1 * ratioCentY;
					// but check left and right too
					// calculate left edge
					float centerX = (float) Math.floor((container.getWidth() - scaledWidth) / 2);
					float reposCentX = 0;
					if (centerX > 0) {
						// image narrower than container, center horizontally
						reposCentX = -1 * (ratioCentX - centerX);
					} else if (centerX < 0 && ratioCentX > 0) {
						// image at left area, reposition left edge
						reposCentX = -1 * ratioCentX;
					} else if (centerX < 0 && (ratioCentX + scaledWidth) < container.getWidth()) {
						// image at right area, reposition right edge
						reposCentX = container.getWidth() - (ratioCentX + scaledWidth);
					}
					// both axes are updated here
					imageMatrix.postTranslate(reposCentX, reposCentY);
					imageView.setImageMatrix(imageMatrix);
				} else {
					// check for a gap at the bottom edge
					if ((ratioCentY + scaledHeight) < container.getHeight()) {
						// move the bottom edge down to the container's bottom
						float reposCentY = container.getHeight() - (ratioCentY + scaledHeight);
						// left and right needs to be checked too
						// calculate left edge
						float centerX = (float) Math.floor((container.getWidth() - scaledWidth) / 2);
						float reposCentX = 0;
						if (centerX > 0) {
							// image narrower than container, center horizontally
							reposCentX = -1 * (ratioCentX - centerX);
						} else if (centerX < 0 && ratioCentX > 0) {
							// image at left area, reposition left edge
							reposCentX = -1 * ratioCentX;
						} else if (centerX < 0 && (ratioCentX + scaledWidth) < container.getWidth()) {
							// image at right area, reposition right edge
							reposCentX = container.getWidth() - (ratioCentX + scaledWidth);
						}
						// both axes are updated here
						imageMatrix.postTranslate(reposCentX, reposCentY);
						imageView.setImageMatrix(imageMatrix);
					} else {
						// need to check horizontal edges, check left edge
						if (ratioCentX > 0) {
							// gap at the left edge
							float reposCentX = -1 * ratioCentX;
							// center if narrower than container
							float centerX = (float) Math.floor((container.getWidth() - scaledWidth) / 2);
							// Same as the vertical case: an image narrower than the container is
							// centered rather than pushed to the left edge.
							if (centerX > 0) {
								reposCentX = -1 * (ratioCentX - centerX);
							}
							imageMatrix.postTranslate(reposCentX, 0);
							imageView.setImageMatrix(imageMatrix);
						} else {
							// check for a gap at the right edge
							if ((ratioCentX + scaledWidth) < container.getWidth()) {
								// gap at the right edge
								float reposCentX = container.getWidth() - (ratioCentX + scaledWidth);
								// center if narrower than container
								float centerX = (float) Math.floor((container.getWidth() - scaledWidth) / 2);
								if (centerX > 0) {
									reposCentX = -1 * (ratioCentX - centerX);
								}
								imageMatrix.postTranslate(reposCentX, 0);
								imageView.setImageMatrix(imageMatrix);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Used before Android Q. It writes a PNG named with the current milliseconds into the public
	 * DCIM folder. The quality argument has no effect for PNG, which is lossless. An IOException
	 * returns false, so no toast is shown.
	 */
	private boolean saveImageLegacy(Bitmap snapshot) {
		String storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
		File file = new File(storageDir, "IMG_" + System.currentTimeMillis() + ".png");
		try {
			OutputStream outputStream = new FileOutputStream(file);
			snapshot.compress(Bitmap.CompressFormat.PNG, 95, outputStream);
			outputStream.close();
			return true;
		} catch (IOException e) {
			Log.e("___CameraActivity", "saveImageInAndroidApi28AndBelow", e);
			return false;
		}
	}

	/**
	 * Used from Android Q on. It inserts a MediaStore row, with a relative DCIM path, then streams
	 * the PNG into it. Any IOException deletes the half-made row and is rethrown to the caller. On
	 * success it returns the new item's URI.
	 */
	public Uri saveSnapshotToMediaStore(Bitmap snapshot) throws IOException {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_" + System.currentTimeMillis());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
		}

		final ContentResolver resolver = getContentResolver();
		Uri uri = null;

		try {
			final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

			uri = resolver.insert(contentUri, values);

			if (uri == null) {
				throw new IOException("Failed to create new MediaStore record.");
			}

			try (final OutputStream stream = resolver.openOutputStream(uri)) {
				if (stream == null) {
					throw new IOException("Failed to open output stream.");
				}

				if (!snapshot.compress(Bitmap.CompressFormat.PNG, 95, stream)) {
					throw new IOException("Failed to save bitmap.");
				}
			}

			return uri;
		} catch (IOException e) {
			if (uri != null) {
				// Don't leave an orphan entry in the MediaStore
				resolver.delete(uri, null, null);
			}

			throw e;
		}
	}

	private void showSnapshotSaved() {
		Toast.makeText(this, getResources().getString(R.string.snapshot_saved), Toast.LENGTH_LONG).show();
	}

	private void enableSnapshotButton() {
		snapshotButton.setEnabled(true);
	}

	/**
	 * Runs on the UI thread, from showFrame. The finally block re-enables the snapshot button on
	 * every path. That includes the early returns after a failed save, which skip the toast.
	 */
	private void saveSnapshot(final Bitmap snapshot) {
		try {
			// On Q and later, a failed save is logged and returns before the toast. A failed
			// legacy save returns silently. In both cases the finally block still re-enables the
			// button.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				try {
					saveSnapshotToMediaStore(snapshot);
				} catch (Exception e) {
					Log.e("___CameraActivity", "saveSnapshot", e);
					return;
				}
			} else if (!saveImageLegacy(snapshot)) {
				return;
			}
			// Called on the UI thread, so runOnUiThread runs the toast at once.
			runOnUiThread(this::showSnapshotSaved);
		} catch (Exception e) {
			Log.e("___CameraActivity", "saveSnapshot", e);
		} finally {
			runOnUiThread(this::enableSnapshotButton);
		}
	}

	/**
	 * Stops the parser and the VideoView whichever one is active, so onPause needs no knowledge of
	 * the stream type.
	 */
	void stopStreams() {
		loader.stop();
		videoView.stopPlayback();
	}
}
