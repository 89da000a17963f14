package com.calnomex.free.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the camera device under Robolectric (registered in robolectric.properties). Like a
 * camera it answers autoFocus and takePicture later on the main thread: focus always succeeds and
 * the JPEG callback gets the next picture handed in with addPicture. When the device is told it
 * has a flash (FEATURE_CAMERA_FLASH), its parameters offer the flash modes off, on and auto.
 */
@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {

	private static final LinkedList<byte[]> pictures = new LinkedList<byte[]>();

	@RealObject
	private Camera realCamera;

	public static void addPicture(byte[] jpeg) {
		pictures.add(jpeg);
	}

	public static void clearPictures() {
		pictures.clear();
	}

	@Implementation
	protected void autoFocus(final Camera.AutoFocusCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onAutoFocus(true, realCamera);
			}
		});
	}

	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		// With no picture added, the JPEG callback gets null here, while a real camera hands it
		// image data.
		final byte[] picture = pictures.poll();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (shutter != null) {
					shutter.onShutter();
				}
				if (jpeg != null) {
					jpeg.onPictureTaken(picture, realCamera);
				}
			}
		});
	}

	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (RuntimeEnvironment.getApplication().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
					Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO);
		}
		return parameters;
	}
}
