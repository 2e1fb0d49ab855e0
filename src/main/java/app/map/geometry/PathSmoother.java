package app.map.geometry;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import app.track.TrackConfig;

/**
 * Keeps a list of points in integer micro-units, optionally smooths each one through a Kalman
 * filter, and thins the line by recursive farthest-point splitting; keepFlags runs in parallel
 * with points, and -1 marks a dropped point.
 */
public class PathSmoother {

    /**
     * Single-variance Kalman filter: the same variance is used for X and Y, so the gain K is
     * shared by both axes.
     */
    public class SmoothingFilter {
        // variance is of x/y estimate. -1 is reserved for 'unset'
        private float variance = -1;
        private double estimateX, estimateY;

        /**
         * Reset the kalman filter to the state of a certain location.
         */
        public void reset(double posx, double posy, long nowMs, float accuracy) {
            // nowMs is accepted but not stored; the prediction step uses a configured fixed
            // interval instead of the elapsed time between fixes.
            this.estimateX = posx;
            this.estimateY = posy;
            this.variance = accuracy * accuracy;
        }

        /**
         * Process a new fix. It updates the filter state, but does
         * not generate output.
         *
         * @param speed    the observed speed
         * @param posx     the observed position X
         * @param posy     the observed position Y
         * @param nowMs    the time of the fix
         * @param accuracy the accuracy of the observation
         */
        public void process(double speed, double posx, double posy, long nowMs, float accuracy) {
            update(speed, posx, posy, nowMs, accuracy);
        }

        /**
         * Update the kalman filter state
         */
        public void update(double speed, double posx, double posy, long nowMs, float accuracy) {
            // Clamping accuracy and speed to configured floors keeps the denominator variance +
            // accuracy² positive, so K stays below 1 even when the caller passes 0.
            if (accuracy < TrackConfig.getAccuracyThreshold()) accuracy = TrackConfig.getAccuracyThreshold();
            if (speed < TrackConfig.getSpeedThreshold()) speed = TrackConfig.getSpeedThreshold();

            // A negative variance means no fix has been seen yet, so the first fix seeds the
            // estimate directly instead of being blended.
            if (variance < 0) {
                // Reset.
                this.reset(posx, posy, nowMs, accuracy);
            } else {
                // Prediction.
                long timeIncMillis = TrackConfig.getLongIntervalMillis();
                if (timeIncMillis > 0) {
                    // Variance grows by interval * speed² / 1000 per step; for example, 1000 ms at
                    // speed 2 adds 4.
                    variance = (float) (variance + timeIncMillis * speed * speed / 1000.0);
                }

                // Correction
                // Kalman gain matrix K = Covarariance * Inverse(Covariance + MeasurementVariance)
                // K = variance / (variance + accuracy*accuracy)
                float K = variance / (variance + accuracy * accuracy);

                // new state = state + K * (measurement - state)
                double state = estimateX;
                // K near 1 follows the measurement and K near 0 keeps the old estimate; for
                // example, variance 4 and accuracy 2 give K = 0.5, so the estimate moves halfway
                // toward the fix.
                double newState = state + K * (posx - state);
                estimateX = newState;

                state = estimateY;
                newState = state + K * (posy - state);
                estimateY = newState;

                // New Covarariance  = (I-K) * Covariance
                variance = (1 - K) * variance;
            }
        }
    }

    public List<Point> points;
    public List<Integer> keepFlags;

    private Point projectPoint(Point point) {
        if (TrackConfig.isRecordingEnabled() == false) return point;

        // The coordinates go in swapped (y as the first position, x as the second) and are scaled
        // from micro-units to units; the return line swaps them back, so each axis keeps its
        // meaning.
        filter.process(0, point.y / 1e6, point.x / 1e6, 0, 0.0f);
        // The casts truncate toward zero, so a round trip can move a coordinate by up to one
        // micro-unit.
        return new Point((int) (filter.estimateY * 1e6), (int) (filter.estimateX * 1e6));
    }

    private SmoothingFilter filter = new SmoothingFilter();

    public PathSmoother() {
        points = new ArrayList<Point>();
        keepFlags = new ArrayList<Integer>();
    }

    // Points are packed as (x, y) pairs, so count of points is half of length of xy
    public void loadPoints(List<Integer> xy) {
        // keepFlags is cleared with points, so the two lists stay in step, and the filter starts
        // unset for each load.
        points.clear();
        keepFlags.clear();
        filter.variance = -1;
        // Integer division drops a trailing unpaired value in an odd-length list.
        for (int i = 0, count = xy.size() / 2; i < count; ++i) {
            Point point = projectPoint(new Point(xy.get(i * 2), xy.get(i * 2 + 1)));
            points.add(point);
            keepFlags.add(0);
        }
    }

    public static double distance(Point a, Point b) {
        return Math.sqrt((double) (a.x - b.x) * (a.x - b.x) + (double) (a.y - b.y) * (a.y - b.y));
    }

    /**
     * Returns the distance from p3 to the segment p1–p2: the perpendicular height when the foot of
     * the perpendicular falls inside the segment, otherwise the distance to the nearer endpoint (b
     * or a).
     */
    double triangleHeight(Point p1, Point p2, Point p3) {
        double a = distance(p2, p3);
        if (a <= 0.00001) return 0;
        double b = distance(p1, p3);
        if (b <= 0.00001) return 0;
        double c = distance(p1, p2);
        // With p1 and p2 coinciding there is no base line, so the distance from p3 to p2 is used
        // instead.
        if (c <= 0.00001) return a;
        // An obtuse angle at p1 puts the perpendicular foot outside the segment, so the distance
        // to p1 is returned.
        if (a * a >= b * b + c * c) return b;
        if (b * b >= a * a + c * c) return a;
        double p = (a + b + c) / 2.0;
        // Heron's formula gives the area s, and the height over base c is 2s/c; for example, a
        // 3-4-5 triangle gives s = 6 and a height of 2.4 on the side of length 5.
        double s = Math.sqrt(p * (p - a) * (p - b) * (p - c));
        return 2 * s / c;
    }

    /**
     * Both endpoints are kept, and interior points are cleared or split recursively. The caller
     * must pass oriStart < oriEnd; adjacent indices only return early when oriEnd == oriStart + 1.
     */
    public void simplifyRange(int oriStart, int oriEnd) {
        if (TrackConfig.isSmoothingEnabled() == false) return;

        Point p1 = points.get(oriStart);
        Point p2 = points.get(oriEnd);

        int start = oriStart + 1;
        int end = oriEnd;
        if (end == start) return;

        List<Double> distance = new ArrayList<Double>();
        for (int i = start; i < end; ++i) {
            Point p = points.get(i);
            double d = triangleHeight(p1, p2, p);
            distance.add(d);
        }
        double maxVal = distance.get(0);
        for (int i = 1; i < distance.size(); ++i) {
            if (distance.get(i) > maxVal) maxVal = distance.get(i);
        }
        int selectedIndex = -1, index = 0;
        // The threshold is compared with distances measured in the stored micro-unit coordinates.
        boolean isLongEnough = maxVal > TrackConfig.getScaleFactor();

        if (!isLongEnough) {
            //Remove points between oriStart and oriEnd
            index = start;
            while (index < end) {
                keepFlags.set(index, -1);
                ++index;
            }
        } else {
            index = start;
            while (index < end) {
                // The heights are recomputed and compared with == against the cached maximum;
                // because the computation is deterministic the values match exactly, and the last
                // index with the maximum wins.
                if (triangleHeight(p1, p2, points.get(index)) == maxVal) {
                    selectedIndex = index;
                }
                ++index;
            }
            simplifyRange(oriStart, selectedIndex);
            simplifyRange(selectedIndex, oriEnd);
        }
    }

    public void exportKeptPoints(List<Integer> xy) {
        xy.clear();
        for (int i = 0, count = points.size(); i < count; ++i) {
            // Only points flagged -1 by simplifyRange are dropped from the output.
            if (keepFlags.get(i) > -1) {
                xy.add(points.get(i).x);
                xy.add(points.get(i).y);
            }
        }
    }
}
