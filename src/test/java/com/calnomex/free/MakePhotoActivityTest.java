package com.calnomex.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calnomex.free.host.MediaProviderStub;
import com.calnomex.free.host.ShadowCameraDevice;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import br.cloneme.R;

@RunWith(RobolectricTestRunner.class)
public class MakePhotoActivityTest {

	private MediaProviderStub mediaProvider;
	private ActivityController<MakePhotoActivity> controller;
	private MakePhotoActivity activity;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
		CameraService.destroy();
		CameraService.CAMERA_IN_USE = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCameraDevice.clearPictures();
		mediaProvider = Robolectric.setupContentProvider(MediaProviderStub.class, "media");
	}

	private static void addCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
		ShadowCamera.addCameraInfo(facing, info);
	}

	private MakePhotoActivity start() {
		controller = Robolectric.buildActivity(MakePhotoActivity.class).setup();
		activity = controller.get();
		CameraPreview preview = preview();
		preview.surfaceCreated(preview.getHolder());
		preview.surfaceChanged(preview.getHolder(), 0, 320, 240);
		return activity;
	}

	private CameraPreview preview() {
		return (CameraPreview) ((FrameLayout) activity.findViewById(R.id.cameraPreview)).getChildAt(0);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startOpensCameraScreenWithPreviewFramesButtonsAndTips() {
		start();
		assertTrue(shadowOf(CameraService.getInstance()).isPreviewing());
		assertNotNull(((ImageView) activity.findViewById(R.id.leftFrameView)).getDrawable());
		assertNotNull(((ImageView) activity.findViewById(R.id.rightFrameView)).getDrawable());
		for (int id : new int[] { R.id.shutter, R.id.cameraFacing, R.id.selfTimer, R.id.preferences }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.gallery).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.Place_the_subject_on_the_left_frame)));
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.and_take_the_first_shot)));
	}
}
