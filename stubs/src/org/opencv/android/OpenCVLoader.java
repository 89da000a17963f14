package org.opencv.android;

/**
 * Stand-in for the OpenCV Android SDK's loader: the SDK's native libraries are built for Android,
 * so this loads the machine's own OpenCV core library instead and answers whether it loaded.
 */
public class OpenCVLoader {

	public static boolean initDebug() {
		try {
			System.loadLibrary("opencv_core");
			return true;
		} catch (UnsatisfiedLinkError e) {
			return false;
		}
	}
}
