/*
 * Shows the live camera picture in a SurfaceView and picks the picture and preview sizes for the
 * shared camera that CameraService holds. The constructor and each surfaceChanged call run the
 * size selection, which rebuilds the list of offered resolutions, applies the size saved in the
 * activity's preferences when it is offered, and writes the chosen size back. surfaceChanged then
 * stops the preview, sets the sizes, view size and display rotation on the camera, and starts the
 * preview again. surfaceDestroyed releases the camera, and the activity is called back to lay out
 * its views and set up the flash.
 */
package com.calnomex.free;

import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraPreview extends SurfaceView implements
		SurfaceHolder.Callback {

	/**
	 * Picture widths from 700 to 800 form the first band and widths from 300 to 700 the second.
	 * Both bands go into the offered resolutions, and a width of exactly 700 is caught by the
	 * first test.
	 */
	private static final int OPTIMAL_WIDTH_LOWER = 700;
	private static final int OPTIMAL_WIDTH_HIGHER = 800;
	private static final int MEDIUM_WIDTH_HIGHER = 700;
	private static final int MEDIUM_WIDTH_LOWER = 300;
	private SurfaceHolder mHolder;
	private MakePhotoActivity makePhotoActivity;

	private Window window;

	private int previewWidth;
	private int previewHeight;
	private int pictureWidth;
	private int pictureHeight;

	/**
	 * Supported picture sizes with widths from 300 to 800. The list is rebuilt on each size
	 * selection and returned as is by getCameraResolutions.
	 */
	private List<Size> cameraResolutions;

	/**
	 * Size as "WIDTHxHEIGHT"; null, empty or "0" means none was chosen.
	 */
	private String selectedSize;
	/**
	 * Set after the first preview start, so that later surface changes release the camera before
	 * reconfiguring it.
	 */
	private boolean previewRunning;

	public CameraPreview(MakePhotoActivity makePhotoActivity, Window window) {
		super(makePhotoActivity);

		this.makePhotoActivity = makePhotoActivity;

		this.window = window;

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Sizes are settled before the activity lays out its views, so the activity can read them
		// through the getters.
		getOptmalPreviewSize(window);

		makePhotoActivity.setLayoutParameters();
	}

	/**
	 * Each supported picture size in the 300–800 width band is added to the list and overwrites
	 * the picture size, so the last one listed wins, and 320x240 stays if none fits. For example,
	 * the sizes 1024x768, 800x600 and 640x480 give the list 800x600 and 640x480 and the picture
	 * size 640x480. A saved "800x600" then selects 800x600.
	 */
	private void getOptmalPreviewSize(Window window) {

		Camera.Parameters parameters = CameraService.getInstance()
				.getParameters();
		List<Size> picturesSizes = parameters.getSupportedPictureSizes();

		cameraResolutions = new ArrayList<Size>();

		pictureWidth = 320;
		pictureHeight = 240;

		for (Size size : picturesSizes) {
			if (size.width >= OPTIMAL_WIDTH_LOWER
					&& size.width <= OPTIMAL_WIDTH_HIGHER) {
				pictureWidth = size.width;
				pictureHeight = size.height;
				cameraResolutions.add(size);
			} else if (size.width >= MEDIUM_WIDTH_LOWER
					&& size.width <= MEDIUM_WIDTH_HIGHER) {
				pictureWidth = size.width;
				pictureHeight = size.height;
				cameraResolutions.add(size);
			}
		}

		// selectedSize takes the stored resolution, or "0" when none is stored.
		if (!makePhotoActivity.getPreferences()
				.getString(Constants.SHARED_PREFERENCES_RESOLUTION, "0")
				.equals(0)) {
			selectedSize = makePhotoActivity.getPreferences().getString(
					Constants.SHARED_PREFERENCES_RESOLUTION, "0");
		}

		if (selectedSize == null || selectedSize.isEmpty()
				|| selectedSize.equals("0")) {
		} else {
			// A value without "x", or with parts that are not numbers, makes these lines throw.
			String sizes[] = selectedSize.split("x");
			int selectedWidth = Integer.valueOf(sizes[0]);
			int selectedHeight = Integer.valueOf(sizes[1]);

			// The saved size is used only if it is still in the offered list; otherwise the size
			// picked above stays.
			for (Size size : cameraResolutions) {
				if (size.width == selectedWidth
						&& size.height == selectedHeight) {
					pictureWidth = selectedWidth;
					pictureHeight = selectedHeight;
				}
			}

		}

		List<Size> previewSizes = parameters.getSupportedPreviewSizes();
		// The preview size is matched against the display height and the picture's aspect ratio,
		// so the picture size has to be settled first.
		Size previewSize = getOptimalPreviewSize(previewSizes, window
				.getWindowManager().getDefaultDisplay().getWidth(), window
				.getWindowManager().getDefaultDisplay().getHeight());

		previewWidth = previewSize.width;
		previewHeight = previewSize.height;

		// The final choice is stored back, so a saved size that is no longer offered gets
		// replaced.
		makePhotoActivity.setCameraResolutionPreference(pictureWidth + "x"
				+ pictureHeight);
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next CameraService.getInstance call opens the camera again.
		CameraService.destroy();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		// On a repeated change the camera is released first, so the parameters below come from a
		// newly opened camera.
		if (previewRunning) {
			CameraService.destroy();
		}

		getOptmalPreviewSize(window);

		Camera.Parameters parameters = CameraService.getInstance()
				.getParameters();

		parameters.setPreviewSize(previewWidth, previewHeight);
		parameters.setPictureSize(pictureWidth, pictureHeight);

		// The view takes the exact preview size in pixels.
		android.view.ViewGroup.LayoutParams previewlayoutParams = this
				.getLayoutParams();
		previewlayoutParams.width = previewWidth;
		previewlayoutParams.height = previewHeight;
		this.setLayoutParams(previewlayoutParams);

		makePhotoActivity.setLayoutParameters();

		// The preview is stopped before its parameters and orientation change.
		CameraService.getInstance().stopPreview();

		setCameraDisplayOrientation(window, CameraService.CAMERA_IN_USE, CameraService.getInstance());
		try {
			CameraService.getInstance().setParameters(parameters);
		} catch (Exception e) {
			// If the camera rejects the parameters, it takes 320x240 and the list of offered
			// resolutions is emptied.
			parameters = CameraService.getInstance().getParameters();
			parameters.setPreviewSize(320, 240);
			parameters.setPictureSize(320, 240);
			CameraService.getInstance().setParameters(parameters);
			previewWidth = pictureWidth = 320;
			previewHeight = pictureHeight = 240;
			cameraResolutions = new ArrayList<Camera.Size>();
		}

		makePhotoActivity.setupFlash();

		// Attach the preview surface and begin the preview.
		try {
			CameraService.getInstance().setPreviewDisplay(mHolder);
		} catch (IOException e) {
			Log.d("IOException", e.getMessage());
			makePhotoActivity
					.finishAppWithCriticalAlert(
							Constants.APP_NAME,
							"Could not setup the camera, please try to restart your device.");
		}

		// CameraService.startPreview releases and reopens the camera if starting fails.
		CameraService.startPreview();

		previewRunning = true;
	}

	/**
	 * Turns the preview to match the display rotation. For example, a back camera with sensor
	 * orientation 90 and the display at ROTATION_90 gives (90 - 90 + 360) % 360 = 0. A front
	 * camera with orientation 270 and ROTATION_0 gives 270, which mirrors to (360 - 270) % 360 =
	 * 90.
	 */
	public void setCameraDisplayOrientation(Window window, int cameraId,
			android.hardware.Camera camera) {
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, info);
		int rotation = window.getWindowManager().getDefaultDisplay()
				.getRotation();
		int degrees = 0;

		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			// Only the upright rotation fixes the surface to the display size; the other rotations
			// leave it unchanged.
			mHolder.setFixedSize(window.getWindowManager().getDefaultDisplay()
					.getWidth(), window.getWindowManager().getDefaultDisplay()
					.getHeight());
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}

	/**
	 * From the sizes no taller than h whose width/height ratio is within 0.05 of the picture's
	 * ratio, returns the one whose height is closest to h. If there is none, it returns the
	 * closest height among all sizes; null sizes give null. For example, with a 640x480 picture
	 * (ratio 1.333) and h = 720, the sizes 1280x720 (1.78), 960x720 and 640x480 give 960x720, with
	 * a difference of 0.
	 */
	private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
		final double ASPECT_TOLERANCE = 0.05;
		double targetRatio = (double) pictureWidth / pictureHeight;
		if (sizes == null)
			return null;

		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;

		// Try to find an size match aspect ratio and size
		for (Size size : sizes) {
			if (size.height <= h) {
				double ratio = (double) size.width / size.height;
				if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
					continue;
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	public int getPreviewWidth() {
		return previewWidth;
	}

	public int getPreviewHeight() {
		return previewHeight;
	}

	public int getPictureWidth() {
		return pictureWidth;
	}

	public int getPictureHeight() {
		return pictureHeight;
	}

	public List<Size> getCameraResolutions() {
		return cameraResolutions;
	}

	public String getSelectedSize() {
		return selectedSize;
	}

	public void setSelectedSize(String selectedSize) {
		this.selectedSize = selectedSize;
	}

}
