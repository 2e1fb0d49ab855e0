/*
 * Holds fixed track recording and smoothing parameters in static fields, exposed only through
 * static getters. Nothing here changes them, so each getter returns the value set here, and the
 * constructor holds no state.
 */
package app.track;

/**
 * 轨迹录制和平滑配置
 *
 * 自定义成员变量默认值，并提供get方法读取变量。
 */
public class TrackConfig {

	// 缩放系数
	private static double scaleFactor = 4f;

	// 精度阈值
	private static float accuracyThreshold = 15;

	// 速度阈值
	private static float speedThreshold = 10.3f;

	// 轨迹采点最短间隔
	private static long shortIntervalMillis = 300;

	// 轨迹采点最少点数
	private static long minPoints = 5;

	// 轨迹采点最多点数
	private static long maxPoints = 25;
	// 轨迹采点"长"间隔
	private static long longIntervalMillis = 3000;

	// 是否开始轨迹记录
	private static boolean recordingEnabled = true;
	// 是否开启轨迹平滑
	private static boolean smoothingEnabled = true;

	public TrackConfig() {

	}

	public static double getScaleFactor() {
		return scaleFactor;
	}

	public static float getAccuracyThreshold() {
		return accuracyThreshold;
	}

	public static float getSpeedThreshold() {
		return speedThreshold;
	}

	public static long getShortIntervalMillis() {

		return shortIntervalMillis;
	}

	public static long getMinPoints() {
		return minPoints;
	}

	public static long getMaxPoints() {
		return maxPoints;
	}

	public static long getLongIntervalMillis() {
		return longIntervalMillis;
	}

	public static boolean isSmoothingEnabled() {

		return smoothingEnabled;
	}

	public static boolean isRecordingEnabled() {
		return recordingEnabled;
	}
}
