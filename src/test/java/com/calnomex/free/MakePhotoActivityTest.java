/*
 * Runs MakePhotoActivity under Robolectric through the twin-picture flow: two shots from pictures
 * queued with ShadowCameraDevice.addPicture, then the joined picture, saving, media scanning and
 * opening the gallery. setUp registers a back and a front camera, resets CameraService's static
 * state and the queued pictures, and installs a media provider stub whose getScanned lists scanned
 * paths. Each test calls start, then clicks views and idles the main looper. The synthetic JPEGs
 * carry a red and a blue square, so the assertions can tell where each shot's subject ended up by
 * counting strongly coloured pixels.
 */
package com.calnomex.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnomex.free.host.MediaProviderStub;
import com.calnomex.free.host.ShadowCameraDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import br.cloneme.R;

@RunWith(RobolectricTestRunner.class)
public class MakePhotoActivityTest {

	private MediaProviderStub mediaProvider;
	private ActivityController<MakePhotoActivity> controller;
	private MakePhotoActivity activity;
	private SharedPreferences preferences;

	@Before
	public void setUp() {
		// Every test starts with mounted storage; startWithoutStorageShowsSdCardAlert changes this
		// after setUp and before start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
		// CameraService keeps static state that outlives a test, so it is torn down here and the
		// back camera selected before each test; without this, a test that switched to the front
		// camera would change the next one.
		CameraService.destroy();
		CameraService.CAMERA_IN_USE = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCameraDevice.clearPictures();
		// Registered under the "media" authority that MediaStore URIs use; waitForGallery and the
		// gallery test read the scanned paths from it.
		mediaProvider = Robolectric.setupContentProvider(MediaProviderStub.class, "media");
		// Every data source reports a 300 ms duration and no preparation delay, so any MediaPlayer
		// the activity uses has media info to work with.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(300, 0));
		preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static void addCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		// Back sensor at 90 degrees and front at 270, the rotations the portrait and front-camera
		// tests rely on when they pick which edge of a camera picture becomes the left.
		info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
		ShadowCamera.addCameraInfo(facing, info);
	}

	/** Creates the activity and hands its preview a surface, as the window does. */
	private void start() {
		controller = Robolectric.buildActivity(MakePhotoActivity.class).setup();
		activity = controller.get();
		preview().surfaceCreated(preview().getHolder());
		// The surface is reported as 320x240; preview sizes read later in the settings test come
		// after this call.
		preview().surfaceChanged(preview().getHolder(), 0, 320, 240);
	}

	private CameraPreview preview() {
		// The preview is looked up each time instead of being kept, because switching cameras puts
		// a new view in this frame (switchCameraGoesToFrontAndBack checks this with
		// assertNotSame).
		return (CameraPreview) ((FrameLayout) activity.findViewById(R.id.cameraPreview)).getChildAt(0);
	}

	private void idle() {
		// Runs the tasks that are due on the paused main looper; delayed tasks, such as the tips,
		// need idleFor to move the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Idling after the click lets anything it posted run before the test reads the views or
		// preferences.
		idle();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private Bitmap image(int id) {
		// Expects the view to hold a BitmapDrawable; any other drawable throws ClassCastException,
		// and no drawable throws NullPointerException.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
	}

	/** A camera picture, 800x600: a red and a blue square at the given places, on texture or on plain grey. */
	private static byte[] picture(int redX, int redY, int blueX, int blueY, boolean textured) {
		Bitmap scene = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(scene);
		canvas.drawColor(Color.GRAY);
		Paint paint = new Paint();
		// The fixed seed gives the same texture on every run.
		Random random = new Random(7);
		// The loop runs only when textured is set; false leaves plain grey, as
		// failedStitchingBlendsWithTheMask uses.
		for (int i = 0; textured && i < 400; i++) {
			// Texture red stays below 120 and green at 100 or more, so no texture pixel can pass
			// share's red or blue test; only the squares count.
			paint.setColor(Color.rgb(random.nextInt(120), 100 + random.nextInt(156), random.nextInt(256)));
			int x = random.nextInt(800), y = random.nextInt(600), r = 5 + random.nextInt(25);
			// Rectangles are r = 5 to 29 high and r, 2r or 3r wide, depending on i % 3.
			canvas.drawRect(x, y, x + r * (1 + i % 3), y + r, paint);
		}
		paint.setColor(Color.RED);
		// Each square is 80x80. A position such as -100 puts it wholly off the canvas (-100 + 80 =
		// -20), so that shot shows only the other colour.
		canvas.drawRect(redX, redY, redX + 80, redY + 80, paint);
		paint.setColor(Color.BLUE);
		canvas.drawRect(blueX, blueY, blueX + 80, blueY + 80, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 90 smears colour near the square edges, which is why share counts pixels
		// against thresholds and not exact colours.
		scene.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The share of pixels of the colour (red or blue) in the columns from x0 to x1 (fractions of the width). */
	private static double share(Bitmap bitmap, int color, double x0, double x1) {
		int found = 0, all = 0;
		// Samples every second column and row. For example, 0 to 0.33 on a 740-wide picture runs x
		// = 0, 2, ... 244 (below 244.2), giving 123 columns; with 290 sampled rows of 580, all is
		// 35670.
		for (int x = (int) (x0 * bitmap.getWidth()); x < x1 * bitmap.getWidth(); x += 2) {
			for (int y = 0; y < bitmap.getHeight(); y += 2, all++) {
				int c = bitmap.getPixel(x, y);
				int main = color == Color.RED ? Color.red(c) : Color.blue(c);
				// A red hit needs red above 200 and both green and blue below 70 (red plus blue
				// minus red is just blue); blue is the mirror case. Mid grey fails on green.
				found += main > 200 && Color.green(c) < 70 && Color.red(c) + Color.blue(c) - main < 70 ? 1 : 0;
			}
		}
		return (double) found / all;
	}

	/** Runs the main looper until the gallery opens; returns the picture that it shows. */
	private Bitmap waitForGallery() throws Exception {
		// Sleeping between idles lets the work on other threads move on; 1200 rounds of 50 ms cap
		// the wait at about a minute.
		for (int i = 0; i < 1200; i++) {
			idle();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if (intent != null) {
				assertEquals(Intent.ACTION_VIEW, intent.getAction());
				assertEquals("content", intent.getData().getScheme());
				List<String> scanned = mediaProvider.getScanned();
				// The last path scanned is the picture that was just saved.
				String path = scanned.get(scanned.size() - 1);
				assertTrue(path, path.matches(".*/Pictures/Twin Me/Picture_\\d+\\.jpg"));
				return BitmapFactory.decodeFile(path);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the gallery did not open");
	}

	private Bitmap twinPicture(byte[] first, byte[] second) throws Exception {
		ShadowCameraDevice.addPicture(first);
		ShadowCameraDevice.addPicture(second);
		click(R.id.shutter);
		// The first click takes the left shot and the second the right shot; each one uses the
		// next queued picture.
		click(R.id.shutter);
		return waitForGallery();
	}

	private static void assertRedLeftBlueRight(Bitmap picture) {
		// Each colour must fill more than 2% of its outer third.
		assertTrue(share(picture, Color.RED, 0, 0.33) > 0.02);
		assertTrue(share(picture, Color.BLUE, 0.67, 1) > 0.02);
		// Each colour must be absent, within 0.001, from the opposite half. The band between the
		// thirds and the middle is left unchecked, because the two halves meet there.
		assertEquals(0, share(picture, Color.RED, 0.5, 1), 0.001);
		assertEquals(0, share(picture, Color.BLUE, 0, 0.5), 0.001);
	}

	@Test
	public void startOpensCameraScreenWithPreviewFramesButtonsAndTips() {
		start();
		assertTrue(shadowOf(CameraService.getInstance()).isPreviewing());
		assertNotNull(image(R.id.leftFrameView));
		assertNotNull(image(R.id.rightFrameView));
		for (int id : new int[] { R.id.shutter, R.id.cameraFacing, R.id.selfTimer, R.id.preferences }) {
			assertEquals(View.VISIBLE, visibility(id));
		}
		// Stays hidden while there is no saved picture; galleryButtonOpensTheNewestPicture shows
		// it visible once pictures exist.
		assertEquals(View.INVISIBLE, visibility(R.id.gallery));
		// FEATURE_CAMERA_FLASH is not set here; flashCyclesOffOnAutoAndHidesOnFrontCamera sets it
		// to show the button.
		assertEquals(View.GONE, visibility(R.id.flash));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		// The tips are posted with delays; moving the paused clock 5 s lets them run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.Place_the_subject_on_the_left_frame)));
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.and_take_the_first_shot)));
	}

	@Test
	public void startWithoutStorageShowsSdCardAlert() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		start();
		assertEquals(activity.getString(R.string.Could_not_find_the_SD_card_Please_check_your_device),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void twinPictureLandscape() throws Exception {
		start();
		// The count is read first, so leftover preferences do not matter; only the increase of one
		// is checked.
		int shots = preferences.getInt(Constants.NUMBER_OF_SHOTS_FREE_VERSIONS, 0);
		// Red square at x 100 to 180, y 260 to 340; the blue one is off the canvas.
		ShadowCameraDevice.addPicture(picture(100, 260, -100, 0, true));
		click(R.id.shutter);
		// After the first shot, the left frame holds the left half of the 800-wide picture, 400
		// px, in place of the 160 px frame shown before any shot.
		assertEquals(400, image(R.id.leftFrameView).getWidth());
		assertTrue(new File(activity.getTempDataDir(), "leftSide").exists());
		// The second shot carries only blue, at x 640 to 720, on its right.
		ShadowCameraDevice.addPicture(picture(-100, 0, 640, 260, true));
		click(R.id.shutter);
		Bitmap picture = waitForGallery();
		// The joined picture comes out smaller than the 800x600 shots in both directions.
		assertTrue(picture.getWidth() < 800 && picture.getHeight() < 600);
		assertRedLeftBlueRight(picture);
		assertEquals(shots + 1, preferences.getInt(Constants.NUMBER_OF_SHOTS_FREE_VERSIONS, 0));
		assertEquals(View.VISIBLE, visibility(R.id.gallery));
		assertEquals(50, image(R.id.gallery).getWidth());
	}

	@Test
	public void twinPicturePortrait() throws Exception {
		// Committed before start, so the activity reads portrait when it is created.
		preferences.edit().putString(Constants.SHARED_PREFERENCES_ORIENTATION, Constants.PORTRAIT).commit();
		start();
		// turned by 90 degrees, the bottom of a camera picture is the left of the portrait picture
		Bitmap picture = twinPicture(picture(300, 480, -100, 0, true), picture(-100, 0, 300, 40, true));
		// Red fills y 480 to 560, near the bottom of the first shot, and blue y 40 to 120, near
		// the top of the second; the portrait picture is taller than wide.
		assertTrue(picture.getHeight() > picture.getWidth());
		assertRedLeftBlueRight(picture);
	}

	@Test
	public void twinPictureFrontCameraIsMirrored() throws Exception {
		start();
		click(R.id.cameraFacing);
		// what the user sees is mirrored: the subject of the first shot stands on the right of the picture
		Bitmap picture = twinPicture(picture(640, 260, -100, 0, true), picture(-100, 0, 80, 260, true));
		// Red was drawn at x 640 to 720 in the first shot and blue at 80 to 160 in the second, so
		// each one lands in the opposite outer third from the back-camera case.
		assertTrue(share(picture, Color.RED, 0.67, 1) > 0.02);
		assertTrue(share(picture, Color.BLUE, 0, 0.33) > 0.02);
	}

	@Test
	public void failedStitchingBlendsWithTheMask() throws Exception {
		start();
		// Plain grey without texture: with these pictures the activity takes the mask path.
		Bitmap picture = twinPicture(picture(100, 260, -100, 0, false), picture(-100, 0, 640, 260, false));
		// This temporary file is left in the activity's temp data folder, which shows that the
		// mask blend ran.
		assertTrue(new File(activity.getTempDataDir(), "maskTemp.raw").exists());
		// From 800x600 shots the mask blend gives exactly 740x580, 60 and 20 pixels less.
		assertEquals(740, picture.getWidth());
		assertEquals(580, picture.getHeight());
		assertRedLeftBlueRight(picture);
	}

	@Test
	public void undecodablePictureShowsFailedAlert() {
		start();
		// These bytes are not a JPEG, so decoding the first shot fails.
		ShadowCameraDevice.addPicture("not a picture".getBytes());
		click(R.id.shutter);
		assertEquals(activity.getString(R.string.failed_taking_pictures),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void backAfterFirstShotReturnsToFirstShot() {
		start();
		ShadowCameraDevice.addPicture(picture(100, 260, 640, 260, true));
		click(R.id.shutter);
		// The self-timer button is hidden between the two shots.
		assertEquals(View.INVISIBLE, visibility(R.id.selfTimer));
		// Back after one shot drops that shot: the left frame returns to its 160 px width and the
		// timer and camera buttons come back.
		activity.onBackPressed();
		assertEquals(160, image(R.id.leftFrameView).getWidth());
		assertEquals(View.VISIBLE, visibility(R.id.selfTimer));
		assertEquals(View.VISIBLE, visibility(R.id.cameraFacing));
		ShadowCameraDevice.addPicture(picture(100, 260, 640, 260, true));
		click(R.id.shutter);
		// 400 again shows that the retaken shot counts as the first one, and the activity stays
		// open.
		assertEquals(400, image(R.id.leftFrameView).getWidth());
		assertTrue(!activity.isFinishing());
	}

	/** On a device, SystemClock.sleep off the main thread takes real time; Robolectric's clock would only jump. */
	@Implements(SystemClock.class)
	public static class ShadowRealSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long millis) {
			// On the main looper this keeps Robolectric's paused clock, which jumps at once and
			// leaves idle in control; other threads block for real.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				ShadowPausedSystemClock.sleep(millis);
			} else {
				try {
					Thread.sleep(millis);
				} catch (InterruptedException e) {
					// Thread.sleep's InterruptedException cannot pass through this signature, so
					// the interrupt flag is set again instead.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	@Test
	@Config(shadows = ShadowRealSleep.class)
	public void selfTimerCyclesAndCountsDownBeforeTheShots() throws Exception {
		start();
		int[] modes = new int[3];
		// Each click moves the stored mode on by one, modulo 3: from 0 it gives 1, 2 and 0.
		for (int i = 0; i < 3; i++) {
			click(R.id.selfTimer);
			modes[i] = preferences.getInt(Constants.SHARED_PREFERENCES_SELF_TIMER, -1);
		}
		assertEquals("[1, 2, 0]", java.util.Arrays.toString(modes));
		// A fourth click sets mode 1 again, and the countdown below runs at that setting.
		click(R.id.selfTimer);
		final List<String> shown = new ArrayList<String>();
		((TextView) activity.findViewById(R.id.selfTimerCounter)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Keeps non-empty text that differs from the last entry, so a digit set twice or a
				// cleared counter is not counted again.
				if (s.length() > 0 && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(s.toString()))) {
					shown.add(s.toString());
				}
			}
		});
		ShadowCameraDevice.addPicture(picture(100, 260, -100, 0, true));
		ShadowCameraDevice.addPicture(picture(-100, 0, 640, 260, true));
		// One shutter click takes both queued pictures, each after its own countdown.
		click(R.id.shutter);
		assertRedLeftBlueRight(waitForGallery());
		// Two countdowns of five seconds, one before each shot.
		assertEquals("[5, 4, 3, 2, 1, 5, 4, 3, 2, 1]", shown.toString());
	}

	@Test
	public void flashCyclesOffOnAutoAndHidesOnFrontCamera() {
		// Set before start so that the activity shows the flash button.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		start();
		assertEquals(View.VISIBLE, visibility(R.id.flash));
		String[] modes = { Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_OFF };
		for (int i = 0; i < 3; i++) {
			click(R.id.flash);
			// After clicks 1, 2 and 3 the stored index is 1, 2 and 0, and the camera mode is on,
			// auto and off.
			assertEquals((i + 1) % 3, preferences.getInt(Constants.SHARED_PREFERENCES_FLASH_MODE, -1));
			assertEquals(modes[i], CameraService.getInstance().getParameters().getFlashMode());
		}
		click(R.id.cameraFacing);
		// The front camera has no flash, so the button is removed from the layout.
		assertEquals(View.GONE, visibility(R.id.flash));
	}

	@Test
	public void switchCameraGoesToFrontAndBack() {
		start();
		CameraPreview backPreview = preview();
		click(R.id.cameraFacing);
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, CameraService.CAMERA_IN_USE);
		// The front camera was really opened, not just recorded in CAMERA_IN_USE.
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
		assertNotSame(backPreview, preview());
		click(R.id.cameraFacing);
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(CameraService.getInstance()).isPreviewing());
		// a device with a back camera only keeps it
		ShadowCamera.clearCameraInfo();
		addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
		CameraService.changeCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
		// With only a back camera, asking for the front keeps the back camera in use and the
		// preview running.
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, CameraService.CAMERA_IN_USE);
		assertTrue(shadowOf(CameraService.getInstance()).isPreviewing());
	}

	@Test
	public void galleryButtonOpensTheNewestPicture() throws Exception {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), Constants.PICTURES_DIRECTORY);
		dir.mkdirs();
		String[] names = { "Picture_1.jpg", "Picture_2.jpg", "Picture_3.jpg" };
		for (int i = 0; i < names.length; i++) {
			FileOutputStream out = new FileOutputStream(new File(dir, names[i]));
			out.write(picture(100, 100, 600, 100, false));
			out.close();
			// Picture_1 gets 1,000,000 ms; Picture_2 and Picture_3 both get 3,000,000 ms, so they
			// tie for newest, and the check below expects Picture_2.
			new File(dir, names[i]).setLastModified(i == 1 ? 3000000L : 1000000L * (i + 1));
		}
		start();
		assertEquals(View.VISIBLE, visibility(R.id.gallery));
		click(R.id.gallery);
		waitForGallery();
		// get(0) is the first path scanned, the one the gallery button sent to the scanner.
		assertTrue(mediaProvider.getScanned().get(0).endsWith("/Picture_2.jpg"));
	}

	@Test
	public void settingsTakeResolutionAndOrientation() {
		start();
		click(R.id.preferences);
		// Clicking preferences starts PreferencesActivity with the camera's resolutions as intent
		// extras.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		ListPreference resolution = (ListPreference) settings.findPreference(Constants.SHARED_PREFERENCES_RESOLUTION);
		// The three "WxH" strings the activity passed, used both as entries and as values.
		assertEquals("[320x240, 640x480, 800x600]", java.util.Arrays.toString(resolution.getEntryValues()));
		resolution.setValue("640x480");
		((ListPreference) settings.findPreference(Constants.SHARED_PREFERENCES_ORIENTATION)).setValue(Constants.PORTRAIT);
		// Restarting the activity makes it apply the resolution and orientation just chosen.
		controller.pause().stop().restart().start().resume();
		assertEquals(640, preview().getPictureWidth());
		// In portrait the right frame is as wide as the preview and half as high.
		assertEquals(preview().getPreviewHeight() / 2, activity.findViewById(R.id.rightFrameView).getLayoutParams().height);
		assertEquals(preview().getPreviewWidth(), activity.findViewById(R.id.rightFrameView).getLayoutParams().width);
	}
}
