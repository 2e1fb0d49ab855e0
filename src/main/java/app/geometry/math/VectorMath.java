package app.geometry.math;

/**
 * Static float-array helpers for vector length, unit-step moves, angles, scaling and matrix-vector
 * products.
 */
public class VectorMath {

    /**
     * Euclidean length over every element, so it works for any dimension; an empty array gives 0.
     */
    public static float length(float[] vector) {
        float sumOfSquares = 0.0f;
        for (int i = 0; i < vector.length; i++) {
            sumOfSquares += (float) Math.pow(vector[i], 2.0d);
        }
        return (float) Math.sqrt(sumOfSquares);
    }

    /**
     * Undoes translate: steps one unit back along the heading in radians, with sin applied to x
     * and cos to y.
     */
    public static void translateBack(float heading, float[] point) {
        double x = point[0];
        Double.isNaN(x);
        point[0] = (float) (x - Math.sin(heading));
        double y = point[1];
        Double.isNaN(y);
        point[1] = (float) (y - Math.cos(heading));
    }

    /**
     * Steps one unit along heading in radians in place; heading 0 moves (0,0) to (0,1), so 0 points
     * along +y.
     */
    public static void translate(float heading, float[] point) {
        double x = point[0];
        Double.isNaN(x);
        point[0] = (float) (x + Math.sin(heading));
        double y = point[1];
        Double.isNaN(y);
        point[1] = (float) (y + Math.cos(heading));
    }

    /**
     * Both components are divided by the same divisor, so the atan2 result matches that of the raw
     * vector for a positive divisor.
     */
    public static float angle(float[] vector, int divisor) {
        float floatDivisor = divisor;
        return (float) Math.atan2(vector[0] / floatDivisor, vector[1] / floatDivisor);
    }

    public static float[] scale(float[] vector, float factor) {
        float[] result = new float[vector.length];
        for (int i = 0; i < vector.length; i++) {
            result[i] = vector[i] * factor;
        }
        return result;
    }

    /**
     * Treats matrix as a row-major n*n matrix and vector as an n-vector; returns null unless
     * matrix.length equals n squared.
     */
    public static float[] multiply(float[] matrix, float[] vector) {
        if (matrix == null || vector == null || matrix.length != Math.pow(vector.length, 2.0d)) {
            return null;
        }
        int n = vector.length;
        float[] result = new float[n];
        // Runs straight through the matrix in row order; for n = 2, row 1 reads matrix[2] and
        // matrix[3].
        int cell = 0;
        for (int row = 0; row < n; row++) {
            result[row] = 0.0f;
            for (int col = 0; col < n; col++) {
                result[row] = result[row] + (matrix[cell] * vector[col]);
                cell++;
            }
        }
        return result;
    }
}
