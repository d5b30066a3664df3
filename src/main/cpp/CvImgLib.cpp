// CvImgLib: the app's native image library (JNI, OpenCV core and imgproc).
// Finds a board in a picture, straightens it, and enhances the straightened image.
// Bitmaps cross JNI through their Java methods getWidth, getHeight, getPixels and setPixels (ARGB).
// The params array comes as CvImgLib.toArray gives it: mode, focalLength, angle, below, id, flip.
#include <jni.h>

#include <opencv2/core.hpp>
#include <opencv2/core/version.hpp>
#include <opencv2/imgproc.hpp>

#include <algorithm>
#include <cmath>
#include <vector>

namespace {

enum Param { MODE, FOCAL_LENGTH, ANGLE, BELOW, ID, FLIP, PARAM_COUNT };

// The straightened board kept by adjustDitectedPoints for getAdjustedImage, with its params.
cv::Mat keptImage;
int keptParams[PARAM_COUNT] = {0, 29, 0, 0, 3, 0};

bool bitmapSize(JNIEnv *env, jobject bitmap, int &width, int &height) {
    jclass cls = env->GetObjectClass(bitmap);
    width = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getWidth", "()I"));
    height = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getHeight", "()I"));
    return !env->ExceptionCheck() && width > 0 && height > 0;
}

// The bitmap's pixels as an 8-bit BGR image; empty when they cannot be read.
cv::Mat readBitmap(JNIEnv *env, jobject bitmap) {
    int width, height;
    if (bitmap == nullptr || !bitmapSize(env, bitmap, width, height)) {
        return cv::Mat();
    }
    jintArray pixels = env->NewIntArray(width * height);
    if (pixels == nullptr) {
        return cv::Mat();
    }
    jmethodID getPixels = env->GetMethodID(env->GetObjectClass(bitmap), "getPixels", "([IIIIIII)V");
    env->CallVoidMethod(bitmap, getPixels, pixels, 0, width, 0, 0, width, height);
    cv::Mat image;
    if (!env->ExceptionCheck()) {
        image.create(height, width, CV_8UC3);
        jint *argb = env->GetIntArrayElements(pixels, nullptr);
        for (int y = 0; y < height; y++) {
            cv::Vec3b *row = image.ptr<cv::Vec3b>(y);
            for (int x = 0; x < width; x++) {
                jint p = argb[y * width + x];
                row[x] = cv::Vec3b(p & 0xFF, (p >> 8) & 0xFF, (p >> 16) & 0xFF);
            }
        }
        env->ReleaseIntArrayElements(pixels, argb, JNI_ABORT);
    }
    env->DeleteLocalRef(pixels);
    return image;
}

bool writeBitmap(JNIEnv *env, jobject bitmap, const cv::Mat &image) {
    int width = image.cols, height = image.rows;
    jintArray pixels = env->NewIntArray(width * height);
    if (pixels == nullptr) {
        return false;
    }
    jint *argb = env->GetIntArrayElements(pixels, nullptr);
    for (int y = 0; y < height; y++) {
        const cv::Vec3b *row = image.ptr<cv::Vec3b>(y);
        for (int x = 0; x < width; x++) {
            argb[y * width + x] = (jint) (0xFF000000u | (row[x][2] << 16) | (row[x][1] << 8) | row[x][0]);
        }
    }
    env->ReleaseIntArrayElements(pixels, argb, 0);
    jmethodID setPixels = env->GetMethodID(env->GetObjectClass(bitmap), "setPixels", "([IIIIIII)V");
    env->CallVoidMethod(bitmap, setPixels, pixels, 0, width, 0, 0, width, height);
    env->DeleteLocalRef(pixels);
    return !env->ExceptionCheck();
}

void readParams(JNIEnv *env, jintArray params, int out[PARAM_COUNT]) {
    int length = params == nullptr ? 0 : std::min<int>(env->GetArrayLength(params), PARAM_COUNT);
    if (length > 0) {
        env->GetIntArrayRegion(params, 0, length, out);
    }
}

// The four corners ordered clockwise (y grows downwards) from the one nearest the top-left.
std::vector<cv::Point2f> orderCorners(const std::vector<cv::Point2f> &corners) {
    cv::Point2f centre(0, 0);
    for (const cv::Point2f &p : corners) {
        centre += p * 0.25f;
    }
    std::vector<cv::Point2f> ordered(corners);
    std::sort(ordered.begin(), ordered.end(), [&](const cv::Point2f &a, const cv::Point2f &b) {
        return std::atan2(a.y - centre.y, a.x - centre.x) < std::atan2(b.y - centre.y, b.x - centre.x);
    });
    size_t first = 0;
    for (size_t i = 1; i < ordered.size(); i++) {
        if (ordered[i].x + ordered[i].y < ordered[first].x + ordered[first].y) {
            first = i;
        }
    }
    std::rotate(ordered.begin(), ordered.begin() + first, ordered.end());
    return ordered;
}

// The largest convex quadrilateral among the outlines of a binary image, between minArea and
// maxArea and clear of the picture's edges (a board cut off by the frame is not whole); its area,
// or 0 when there is none.
double largestQuad(const cv::Mat &binary, double minArea, double maxArea, std::vector<cv::Point> &best) {
    cv::Rect inner(2, 2, binary.cols - 4, binary.rows - 4);
    std::vector<std::vector<cv::Point>> contours;
    cv::findContours(binary, contours, cv::RETR_LIST, cv::CHAIN_APPROX_SIMPLE);
    double bestArea = 0;
    for (const std::vector<cv::Point> &contour : contours) {
        std::vector<cv::Point> hull, quad;
        cv::convexHull(contour, hull);
        cv::approxPolyDP(hull, quad, 0.02 * cv::arcLength(hull, true), true);
        double area = std::fabs(cv::contourArea(quad));
        bool clear = std::all_of(quad.begin(), quad.end(), [&](const cv::Point &p) { return inner.contains(p); });
        if (quad.size() == 4 && clear && cv::isContourConvex(quad) && area >= minArea && area <= maxArea && area > bestArea) {
            bestArea = area;
            best = quad;
        }
    }
    return bestArea;
}

// Finds the board on a copy brought down to at most 640 pixels a side: outlines from a global
// (Otsu) threshold of either polarity and from edges. A board must cover 5% to 95% of the picture.
bool findBoard(const cv::Mat &image, std::vector<cv::Point2f> &corners) {
    double scale = std::min(1.0, 640.0 / std::max(image.cols, image.rows));
    cv::Mat small, gray;
    cv::resize(image, small, cv::Size(), scale, scale, cv::INTER_AREA);
    cv::cvtColor(small, gray, cv::COLOR_BGR2GRAY);
    cv::GaussianBlur(gray, gray, cv::Size(5, 5), 0);
    double imageArea = (double) gray.cols * gray.rows;
    double minArea = imageArea * 0.05, maxArea = imageArea * 0.95;

    std::vector<cv::Mat> candidates(3);
    cv::threshold(gray, candidates[0], 0, 255, cv::THRESH_BINARY | cv::THRESH_OTSU);
    cv::threshold(gray, candidates[1], 0, 255, cv::THRESH_BINARY_INV | cv::THRESH_OTSU);
    cv::Canny(gray, candidates[2], 30, 90);
    cv::dilate(candidates[2], candidates[2], cv::Mat());

    std::vector<cv::Point> best;
    double bestArea = 0;
    for (const cv::Mat &binary : candidates) {
        std::vector<cv::Point> quad;
        double area = largestQuad(binary, minArea, maxArea, quad);
        if (area > bestArea) {
            bestArea = area;
            best = quad;
        }
    }
    if (bestArea <= 0) {
        return false;
    }
    std::vector<cv::Point2f> found;
    for (const cv::Point &p : best) {
        found.emplace_back((float) (p.x / scale), (float) (p.y / scale));
    }
    corners = orderCorners(found);
    return true;
}

cv::Vec3d cross(const cv::Vec3d &a, const cv::Vec3d &b) {
    return a.cross(b);
}

// The board's width / height. With a known focal length (35 mm equivalent, in mm) the true ratio
// of the rectangle behind the perspective is worked out from the four corners (Zhang and He,
// "Whiteboard scanning and image enhancement"), the principal point taken at the picture's centre.
// Without a focal length, or when the result is not usable, it is the ratio of the mean side
// lengths.
double aspectRatio(const std::vector<cv::Point2f> &c, cv::Size imageSize, int focalLength) {
    double top = cv::norm(c[1] - c[0]), bottom = cv::norm(c[2] - c[3]);
    double left = cv::norm(c[3] - c[0]), right = cv::norm(c[2] - c[1]);
    double seen = (top + bottom) / (left + right);
    cv::Vec3d m1(c[0].x, c[0].y, 1), m2(c[1].x, c[1].y, 1), m3(c[3].x, c[3].y, 1), m4(c[2].x, c[2].y, 1);
    double k2 = cross(m1, m4).dot(m3) / cross(m2, m4).dot(m3);
    double k3 = cross(m1, m4).dot(m2) / cross(m3, m4).dot(m2);
    cv::Vec3d n2 = k2 * m2 - m1, n3 = k3 * m3 - m1;
    if (focalLength <= 0) {
        return seen;
    }
    double diagonal = std::hypot((double) imageSize.width, (double) imageSize.height);
    double f = focalLength * diagonal / 43.27;   // 43.27 mm: the diagonal of a 35 mm frame
    double u0 = imageSize.width / 2.0, v0 = imageSize.height / 2.0;
    auto length2 = [&](const cv::Vec3d &n) {
        double x = (n[0] - u0 * n[2]) / f, y = (n[1] - v0 * n[2]) / f;
        return x * x + y * y + n[2] * n[2];
    };
    double ratio = std::sqrt(length2(n2) / length2(n3));
    if (!std::isfinite(ratio) || ratio < seen / 4 || ratio > seen * 4) {
        return seen;
    }
    return ratio;
}

// Brightness of the paper or board under each pixel: the image's local maximum (ink is darker
// than the board), smoothed, found on a small copy and brought back to full size.
cv::Mat background(const cv::Mat &image) {
    double scale = std::min(1.0, 256.0 / std::max(image.cols, image.rows));
    cv::Mat small, bg;
    cv::resize(image, small, cv::Size(), scale, scale, cv::INTER_AREA);
    int k = std::max(3, std::min(small.cols, small.rows) / 16) | 1;
    cv::dilate(small, bg, cv::getStructuringElement(cv::MORPH_RECT, cv::Size(k, k)));
    cv::blur(bg, bg, cv::Size(k, k));
    cv::resize(bg, bg, image.size(), 0, 0, cv::INTER_LINEAR);
    return bg;
}

// The enhancement getAdjustedImage applies, by the kept params:
// - document (the default): the board's uneven lighting is evened out to white (each pixel divided
//   by the background brightness), then ink is darkened by the contrast level: a pixel's distance
//   from white is multiplied by 0.75 + 0.25 * level, so level 0 is the softest (0.75), 3 the default
//   (1.5) and 6 the strongest (2.25);
// - photo mode (below == 2): the picture keeps its colours and light; only its contrast around the
//   mean brightness is raised by the level, by 0.85 + 0.1 * level (level 3: 1.15);
// - underline (flip == 1, not in photo mode): the document enhancement, then strokes are drawn
//   bolder (a minimum filter about 1/400 of the short side wide), so that writing and underlines
//   stand out.
cv::Mat enhance(const cv::Mat &image, const int params[PARAM_COUNT]) {
    int level = std::max(0, std::min(6, params[ID]));
    cv::Mat source, result;
    image.convertTo(source, CV_32FC3);
    if (params[BELOW] == 2) {
        cv::Mat mean(source.size(), source.type(), cv::mean(source));
        double gain = 0.85 + 0.1 * level;
        result = (source - mean) * gain + mean;
        result.convertTo(result, CV_8UC3);
        return result;
    }
    cv::Mat bg, flat;
    background(image).convertTo(bg, CV_32FC3);
    cv::max(bg, cv::Scalar::all(1.0), bg);
    cv::divide(source, bg, flat, 255.0);
    cv::min(flat, cv::Scalar::all(255.0), flat);
    cv::Mat white(flat.size(), flat.type(), cv::Scalar::all(255.0));
    double gain = 0.75 + 0.25 * level;
    result = white - (white - flat) * gain;
    result.convertTo(result, CV_8UC3);
    if (params[FLIP] == 1) {
        int k = std::max(3, std::min(result.cols, result.rows) / 400) | 1;
        cv::erode(result, result, cv::getStructuringElement(cv::MORPH_RECT, cv::Size(k, k)));
    }
    return result;
}

}  // namespace

extern "C" {

JNIEXPORT jstring JNICALL Java_jp_co_belbefen_mx_103_CvImgLib_CvImgLib_openCVVersionString(JNIEnv *env, jclass) {
    return env->NewStringUTF(CV_VERSION);
}

// corners[0..7]: the board's corners as x,y pairs clockwise from the top-left; corners[8]: the
// board's tilt in the picture, the angle of its top side in whole degrees (clockwise positive).
JNIEXPORT jboolean JNICALL Java_jp_co_belbefen_mx_103_CvImgLib_CvImgLib_ditectCornerPoint(
        JNIEnv *env, jclass, jobject bitmap, jintArray params, jintArray corners) {
    cv::Mat image = readBitmap(env, bitmap);
    std::vector<cv::Point2f> found;
    if (image.empty() || corners == nullptr || env->GetArrayLength(corners) < 9 || !findBoard(image, found)) {
        return JNI_FALSE;
    }
    jint out[9];
    for (int i = 0; i < 4; i++) {
        out[2 * i] = (jint) std::lround(found[i].x);
        out[2 * i + 1] = (jint) std::lround(found[i].y);
    }
    out[8] = (jint) std::lround(std::atan2(found[1].y - found[0].y, found[1].x - found[0].x) * 180.0 / CV_PI);
    env->SetIntArrayRegion(corners, 0, 9, out);
    return JNI_TRUE;
}

// points: the corners as ditectCornerPoint gives them. sizeInfo gets the straightened board's
// width and height; the board is warped out of the bitmap and kept, with the params, for
// getAdjustedImage. False when the points do not make a convex quadrilateral of some size.
JNIEXPORT jboolean JNICALL Java_jp_co_belbefen_mx_103_CvImgLib_CvImgLib_adjustDitectedPoints(
        JNIEnv *env, jclass, jobject bitmap, jintArray params, jintArray points, jintArray sizeInfo) {
    cv::Mat image = readBitmap(env, bitmap);
    if (image.empty() || points == nullptr || sizeInfo == nullptr || env->GetArrayLength(points) < 8
            || env->GetArrayLength(sizeInfo) < 2) {
        return JNI_FALSE;
    }
    int p[PARAM_COUNT] = {0, 29, 0, 0, 3, 0};
    readParams(env, params, p);
    jint xy[8];
    env->GetIntArrayRegion(points, 0, 8, xy);
    std::vector<cv::Point2f> corners;
    std::vector<cv::Point> polygon;
    for (int i = 0; i < 4; i++) {
        corners.emplace_back((float) xy[2 * i], (float) xy[2 * i + 1]);
        polygon.emplace_back(xy[2 * i], xy[2 * i + 1]);
    }
    if (!cv::isContourConvex(polygon) || std::fabs(cv::contourArea(polygon)) < 100.0) {
        return JNI_FALSE;
    }
    double ratio = aspectRatio(corners, image.size(), p[FOCAL_LENGTH]);
    double width = std::max(cv::norm(corners[1] - corners[0]), cv::norm(corners[2] - corners[3]));
    int w = std::max(1, (int) std::lround(width));
    int h = std::max(1, (int) std::lround(width / ratio));
    std::vector<cv::Point2f> target = {cv::Point2f(0, 0), cv::Point2f((float) w, 0),
                                       cv::Point2f((float) w, (float) h), cv::Point2f(0, (float) h)};
    cv::warpPerspective(image, keptImage, cv::getPerspectiveTransform(corners, target), cv::Size(w, h),
                        cv::INTER_LINEAR, cv::BORDER_REPLICATE);
    std::copy(p, p + PARAM_COUNT, keptParams);
    jint size[2] = {w, h};
    env->SetIntArrayRegion(sizeInfo, 0, 2, size);
    return JNI_TRUE;
}

// Writes the kept board, enhanced by its params, into a bitmap of the size adjustDitectedPoints
// gave. False when there is none or the sizes differ.
JNIEXPORT jboolean JNICALL Java_jp_co_belbefen_mx_103_CvImgLib_CvImgLib_getAdjustedImage(
        JNIEnv *env, jclass, jobject bitmap) {
    int width, height;
    if (keptImage.empty() || bitmap == nullptr || !bitmapSize(env, bitmap, width, height)
            || width != keptImage.cols || height != keptImage.rows) {
        return JNI_FALSE;
    }
    return writeBitmap(env, bitmap, enhance(keptImage, keptParams)) ? JNI_TRUE : JNI_FALSE;
}

}  // extern "C"
