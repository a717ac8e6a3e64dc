/*
 * Renders numbers, dimensions, points, sizes and rectangles as short text. It converts values
 * between EMeasureUnit units and uses the output unit's precision and short name. Every formatter
 * builds on formatNumber, which trims trailing zeros by finding the locale's decimal separator.
 */
package exiton.utils;

import exiton.EMeasureUnit;
import exiton.geom.Point;
import exiton.geom.Rectangle;
import exiton.geom.Size;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class StringUtils {

    /**
     * The width of 3 in the format pads short results with leading spaces, and trimming keeps
     * them. formatNumber(5, 0) gives "  5", formatNumber(4, 2) formats "4.00" and trims it to "4",
     * and formatNumber(2.5, 3) gives "2.5". A negative prec produces an invalid format string.
     */
    public static String formatNumber(double value, int prec) {
        String format = "%3." + prec + "f";
        String res = String.format(format, value);
        // String.format and DecimalFormat both use the default locale, so the separator searched
        // for is the one the text contains. With prec 0 there is no separator, and the text is
        // returned as it is.
        int pointIndex = res.indexOf(getDecimalPointChar());
        if (pointIndex == -1) return res;
        // drop trailing zeros, and the decimal point if nothing follows it
        int lastIndex = res.length() - 1;
        while (res.charAt(lastIndex) == '0') -- lastIndex;
        // The zero-stripping loop cannot pass the separator because the separator is not '0'.
        // Stopping on it means every decimal digit was zero.
        if (lastIndex == pointIndex) {
            -- lastIndex;
        }
        return res.substring(0, lastIndex + 1);
    }

    public static String formatDim(double value, EMeasureUnit in, EMeasureUnit out) {
        return formatNumber(EMeasureUnit.convert(value, in, out),
                out.getPrecision()) + " " + out.getShortName();
    }

    public static String formatDim(double value, EMeasureUnit unit) {
        return formatNumber(value, unit.getPrecision()) + " " + unit.getShortName();
    }

    public static String formatSize(double width, double height,
                                    EMeasureUnit in, EMeasureUnit out) {
        return formatNumber(EMeasureUnit.convert(width, in, out),
                out.getPrecision()) + " x " +
                formatNumber(EMeasureUnit.convert(height, in, out),
                        out.getPrecision()) + " " + out.getShortName();
    }

    public static String formatSize(Size sz, EMeasureUnit in, EMeasureUnit out) {
        return formatNumber(EMeasureUnit.convert(sz.getWidth(), in, out),
                out.getPrecision()) + " x " +
                formatNumber(EMeasureUnit.convert(sz.getHeight(), in, out),
                        out.getPrecision()) + " " + out.getShortName();
    }

    public static String formatSize(double width, double height, EMeasureUnit unit) {
        return formatNumber(width, unit.getPrecision()) + " x " +
                formatNumber(height, unit.getPrecision()) + " " + unit.getShortName();
    }

    public static String formatPoint(Point pt, EMeasureUnit in, EMeasureUnit out) {
        return formatPoint(pt.getX(), pt.getY(), in, out);
    }

    /**
     * Produces "(x ,y)", with both coordinates converted from in to out.
     */
    public static String formatPoint(double x, double y, EMeasureUnit in, EMeasureUnit out) {
        return "(" +
                formatNumber(EMeasureUnit.convert(x, in, out), out.getPrecision())
                + " ," +
                formatNumber(EMeasureUnit.convert(y, in, out), out.getPrecision())
                + ")";
    }

    public static String formatRectangle(Rectangle rect, EMeasureUnit in, EMeasureUnit out) {
        return formatSize(rect.getSize(), in, out)
                + " at " +
                formatPoint(rect.getOrigin(), in, out);
    }

    /**
     * Looks the separator up once and caches it, with 0 meaning not yet looked up, so a later
     * change of the default locale is not seen.
     */
    private static char getDecimalPointChar() {
        if (_decimalPointCh == 0) {
            DecimalFormat f = new DecimalFormat();
            DecimalFormatSymbols s = f.getDecimalFormatSymbols();
            _decimalPointCh  = s.getDecimalSeparator();
        }
        return _decimalPointCh;
    }

    private static char _decimalPointCh = 0;
}
