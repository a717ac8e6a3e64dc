/*
 * Stores an axis-aligned rectangle as a corner (x, y) plus width and height, with y growing
 * upward, so bottom is y and top is y + height. Instances can be changed through load, move and
 * rmove, while getOrigin and getSize hand out new Point and Size objects. serialize and load use
 * the same four keys, so a rectangle can round-trip through the map form that JsonUtils reads and
 * writes.
 */
package exiton.geom;

import java.util.HashMap;
import java.util.Map;

public class Rectangle {

    /**
     * Builds the smallest rectangle that covers both inputs from their outermost edges. For
     * example, (0,0,2,2) and (1,1,3,1) give left 0, right 4, bottom 0 and top 2, which makes
     * (0,0,4,2).
     */
    public static Rectangle union(Rectangle r1, Rectangle r2) {
        double left = Math.min(r1.getLeft(), r2.getLeft());
        double right = Math.max(r1.getRight(), r2.getRight());
        double top = Math.max(r1.getTop(), r2.getTop());
        double bottom = Math.min(r1.getBottom(), r2.getBottom());
        return new Rectangle(left, bottom, right - left, top - bottom);
    }

    public Rectangle() {}

    public Rectangle(Size size) {
        mWidth = size.getWidth();
        mHeight = size.getHeight();
    }

    public Rectangle(double width, double height) {
        mWidth = width;
        mHeight = height;
    }

    public Rectangle(double x, double y, double width, double height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    public Rectangle(Point origin, Size size) {
        mX = origin.getX();
        mY = origin.getY();
        mWidth = size.getWidth();
        mHeight = size.getHeight();
    }

    /**
     * Each key is optional, and an absent key leaves its field unchanged. A value whose text fails
     * to parse, or a null value (its toString throws), sets that field to 0. Parsing the text lets
     * numbers arrive as strings, which is how JsonUtils.readDataFrom returns them.
     */
    public void load(Map<String, Object> data) {
        if (data.containsKey("x")) {
            try {
                mX = Double.parseDouble(data.get("x").toString());
            }
            catch(Exception ex) {
                mX = 0;
            }
        }
        if (data.containsKey("y")) {
            try {
                mY = Double.parseDouble(data.get("y").toString());
            }
            catch(Exception ex) {
                mY = 0;
            }
        }
        if (data.containsKey("width")) {
            try {
                mWidth = Double.parseDouble(data.get("width").toString());
            }
            catch(Exception ex) {
                mWidth = 0;
            }
        }
        if (data.containsKey("height")) {
            try {
                mHeight = Double.parseDouble(data.get("height").toString());
            }
            catch(Exception ex) {
                mHeight = 0;
            }
        }
    }

    /**
     * The values are boxed Doubles, stored under the same keys that load reads.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("x", mX);
        data.put("y", mY);
        data.put("width", mWidth);
        data.put("height", mHeight);
        return data;
    }

    public Point getOrigin() {
        return new Point(mX, mY);
    }

    public Size getSize() {
        return new Size(mWidth, mHeight);
    }

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }

    public double getWidth() {
        return mWidth;
    }

    public double getHeight() {
        return mHeight;
    }

    public double getLeft() {
        return mX;
    }

    public double getRight() {
        return mX + mWidth;
    }

    public double getBottom() {
        return mY;
    }

    public double getTop() {
        return mY + mHeight;
    }

    /**
     * Compares all four fields with exact double equality, without the tolerance that Size allows.
     */
    public boolean equals(Rectangle rect) {
        return this.mX == rect.getX() && this.mY == rect.getY()
                && this.mWidth == rect.getWidth()
                && this.mHeight == rect.getHeight();
    }

    /**
     * Shifts the corner by an offset, whereas move sets it outright; width and height are
     * unchanged.
     */
    public void rmove(double rx, double ry) {
        mX += rx;
        mY += ry;
    }

    public void rmove(Point rpt) {
        mX += rpt.getX();
        mY += rpt.getY();
    }

    public void move(double x, double y) {
        mX = x;
        mY = y;
    }

    public void move(Point pt) {
        mX = pt.getX();
        mY = pt.getY();
    }

    public String toString() {
        return String.format("[%.2f, %.2f, %.2f, %.2f]", mX, mY, mWidth, mHeight);
    }

    private double mX = 0;
    private double mY = 0;
    private double mWidth = 0;
    private double mHeight = 0;
}
