/*
 * Holds one process-wide Camera, opened lazily for the facing in CAMERA_IN_USE, so every caller
 * works on the same instance through static methods. Freeing stops the preview, drops the preview
 * callback, releases the camera and clears the field, so the next getInstance call opens a new
 * one.
 */
package com.calnomex.free;

import android.hardware.Camera;

public class CameraService {

	/**
	 * Changed only by changeCameraFacing, and only when the device has that facing.
	 */
	public static int CAMERA_IN_USE = Camera.CameraInfo.CAMERA_FACING_BACK;
	private static Camera mCamera;

	public static Camera getInstance() {
		if (mCamera == null) {
			try {
				mCamera = Camera.open(CAMERA_IN_USE);
			} catch (Exception e) {
				// Opening is tried a second time, and a second failure reaches the caller.
				stopPreviewAndFreeCamera();
				mCamera = Camera.open(CAMERA_IN_USE);
			}
		}
		return mCamera;
	}

	public static void destroy() {
		stopPreviewAndFreeCamera();
	}

	public Camera getCamera() {
		return mCamera;
	}

	private static void stopPreviewAndFreeCamera() {

		if (mCamera != null) {
			// Call stopPreview() to stop updating the preview surface.
			mCamera.stopPreview();

			// Release the camera for use by other applications.
			mCamera.setPreviewCallback(null);
			mCamera.release();

			mCamera = null;
		}
	}

	public static void changeCameraFacing(int newCameraToUse) {
		if (mCamera != null) {
			stopPreviewAndFreeCamera();
		}

		// A facing that the device lacks keeps the camera in use, opened again.
		if (hasCamera(newCameraToUse)) {
			CAMERA_IN_USE = newCameraToUse;
		}
		mCamera = getInstance();
		
		mCamera.startPreview();
	}

	/**
	 * Returns true as soon as any camera reports the given facing.
	 */
	public static boolean hasCamera(int cameraDirection) {
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == cameraDirection) {
				return true;
			}
		}
		return false;
	}

	public static void startPreview() {
		try {
			if (mCamera != null) {
				mCamera.startPreview();
			}
		} catch (Exception e) {
			// On failure the camera is released and a fresh one opened and started; an exception
			// there reaches the caller.
			stopPreviewAndFreeCamera();
			
			getInstance().startPreview();
		}
	}
}
