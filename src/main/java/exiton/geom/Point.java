/*
 * Holds a mutable pair of double coordinates; the no-argument constructor leaves both at zero, and
 * the setters change them in place.
 */
package exiton.geom;

public class Point {

    public Point() {}

    public Point(double x, double y) {
        mX = x;
        mY = y;
    }

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }

    public void setX(double x) {
        mX = x;
    }

    public void setY(double y) {
        mY = y;
    }

    private double mX = 0;
    private double mY = 0;
}
