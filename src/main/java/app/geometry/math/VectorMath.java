package app.geometry.math;

/**
 * Static float-array helpers for vector length, unit-step moves, angles, scaling and matrix-vector
 * products.
 */
public class VectorMath {

    /**
     * Euclidean length over every element, so it works for any dimension; an empty array gives 0.
     */
    public static float length(float[] fArr) {
        float sqrt = 0.0f;
        for (int i = 0; i < fArr.length; i++) {
            sqrt += (float) Math.pow(fArr[i], 2.0d);
        }
        return (float) Math.sqrt(sqrt);
    }

    /**
     * Undoes translate: steps one unit back along the heading f in radians, with sin applied to x
     * and cos to y.
     */
    public static void translateBack(float f, float[] fArr) {
        double d = fArr[0];
        Double.isNaN(d);
        fArr[0] = (float) (d - Math.sin(f));
        double d2 = fArr[1];
        Double.isNaN(d2);
        fArr[1] = (float) (d2 - Math.cos(f));
    }

    /**
     * Steps one unit along heading f in radians in place; f = 0 moves (0,0) to (0,1), so 0 points
     * along +y.
     */
    public static void translate(float f, float[] fArr) {
        double d = fArr[0];
        Double.isNaN(d);
        fArr[0] = (float) (d + Math.sin(f));
        double d2 = fArr[1];
        Double.isNaN(d2);
        fArr[1] = (float) (d2 + Math.cos(f));
    }

    /**
     * Both components are divided by the same i, so the atan2 result matches that of the raw
     * vector for positive i.
     */
    public static float angle(float[] fArr, int i) {
        float f = i;
        return (float) Math.atan2(fArr[0] / f, fArr[1] / f);
    }

    public static float[] scale(float[] fArr, float f) {
        float[] fArr2 = new float[fArr.length];
        for (int i = 0; i < fArr.length; i++) {
            fArr2[i] = fArr[i] * f;
        }
        return fArr2;
    }

    /**
     * Treats fArr as a row-major n*n matrix and fArr2 as an n-vector; returns null unless
     * fArr.length equals n squared.
     */
    public static float[] multiply(float[] fArr, float[] fArr2) {
        if (fArr == null || fArr2 == null || fArr.length != Math.pow(fArr2.length, 2.0d)) {
            return null;
        }
        int length = fArr2.length;
        float[] fArr3 = new float[length];
        // Runs straight through the matrix in row order; for n = 2, row 1 reads fArr[2] and
        // fArr[3].
        int i = 0;
        for (int i2 = 0; i2 < length; i2++) {
            fArr3[i2] = 0.0f;
            for (int i3 = 0; i3 < length; i3++) {
                fArr3[i2] = fArr3[i2] + (fArr[i] * fArr2[i3]);
                i++;
            }
        }
        return fArr3;
    }
}
