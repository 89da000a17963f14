// The native part of PhotoHandlerFullStitchJavaCV: stitching and blending of the two shots with
// OpenCV. Each function reads JPEG files and writes its result as JPEG; on failure it writes
// nothing, and the Java side tries the next way.
#include <jni.h>

#include <string>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/stitching.hpp>
#include <opencv2/stitching/detail/blenders.hpp>

static std::string toString(JNIEnv *env, jstring value) {
	const char *chars = env->GetStringUTFChars(value, NULL);
	std::string result(chars);
	env->ReleaseStringUTFChars(value, chars);
	return result;
}

// The camera is held still between the shots, so the two halves differ by a shift: the
// stitcher's scans mode (affine model) fits that.
extern "C" JNIEXPORT void JNICALL Java_br_cloneme_PhotoHandlerFullStitchJavaCV_StitchImages(
		JNIEnv *env, jobject, jstring leftSideFileName, jstring rightSideFileName, jstring filename) {
	std::vector<cv::Mat> images;
	images.push_back(cv::imread(toString(env, leftSideFileName)));
	images.push_back(cv::imread(toString(env, rightSideFileName)));
	if (images[0].empty() || images[1].empty()) {
		return;
	}
	try {
		cv::Mat result;
		cv::Ptr<cv::Stitcher> stitcher = cv::Stitcher::create(cv::Stitcher::SCANS);
		if (stitcher->stitch(images, result) == cv::Stitcher::OK) {
			cv::imwrite(toString(env, filename), result);
		}
	} catch (const cv::Exception &) {
	}
}

// Laplacian (multi-band) pyramid blend of the two whole pictures: the first where the mask is
// white, the second where it is black.
extern "C" JNIEXPORT void JNICALL Java_br_cloneme_PhotoHandlerFullStitchJavaCV_BlendImagesLaplacian(
		JNIEnv *env, jobject, jstring leftSideFileName, jstring rightSideFileName, jstring filename,
		jstring maskFileName) {
	cv::Mat left = cv::imread(toString(env, leftSideFileName));
	cv::Mat right = cv::imread(toString(env, rightSideFileName));
	cv::Mat mask = cv::imread(toString(env, maskFileName), cv::IMREAD_GRAYSCALE);
	if (left.empty() || right.empty() || mask.empty() || left.size() != right.size()) {
		return;
	}
	try {
		cv::resize(mask, mask, left.size(), 0, 0, cv::INTER_NEAREST);
		cv::threshold(mask, mask, 127, 255, cv::THRESH_BINARY);
		cv::Mat inverse = 255 - mask;

		cv::detail::MultiBandBlender blender(false, 5);
		blender.prepare(cv::Rect(0, 0, left.cols, left.rows));
		cv::Mat part;
		left.convertTo(part, CV_16SC3);
		blender.feed(part, mask, cv::Point(0, 0));
		right.convertTo(part, CV_16SC3);
		blender.feed(part, inverse, cv::Point(0, 0));

		cv::Mat result, resultMask;
		blender.blend(result, resultMask);
		result.convertTo(result, CV_8UC3);
		cv::imwrite(toString(env, filename), result);
	} catch (const cv::Exception &) {
	}
}
