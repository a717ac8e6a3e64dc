/*
 * Holds a width and height pair that has no setters, with an equality test that allows a small
 * tolerance.
 */
package exiton.geom;

public class Size {

    public Size() {}

    public Size(double width, double height) {
        mWidth = width;
        mHeight = height;
    }

    public double getWidth() {
        return mWidth;
    }

    public double getHeight() {
        return mHeight;
    }

    public String toString() {
        return String.format("%.2f x %.2f", mWidth, mHeight);
    }

    public boolean equals(Size sz) {
        return equals(sz.getWidth(), sz.getHeight());
    }

    /**
     * Each dimension may differ by at most 0.01, inclusive: 10.0 matches 10.009 but not 10.02.
     */
    public boolean equals(double width, double height) {
        return Math.abs(mWidth - width) <= cTolerance
                && Math.abs(mHeight - height) <= cTolerance;
    }


    private final double cTolerance = 0.01;

    private double mWidth = 0;
    private double mHeight = 0;
}
