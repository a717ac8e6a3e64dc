/*
 * Describes a named color by CMYK fractions clamped to the range 0 to 1, plus an optional RGB hex
 * string. A color without a hex string counts as a process color. Values come from the setters,
 * the copy constructor or a key-value map, and updateRgb derives the hex string from CMYK.
 */
package exiton;

import java.util.Map;

public class SpotColorInfo {
    
    public SpotColorInfo() {    
    }
    
    public SpotColorInfo(SpotColorInfo info) {
        mName = info.getName();
        mC = info.getC();
        mM = info.getM();
        mY = info.getY();
        mK = info.getK();
        mRgbHex = info.getRgbHex();
    }
    
    /**
     * Names match ignoring case and each CMYK component must agree within 0.0001; the hex string
     * is not compared. The receiver's name must be non-null.
     */
    public boolean equals(SpotColorInfo info) {
        if (!mName.equalsIgnoreCase(info.getName())) {
            return false;
        }
        return Math.abs(mC - info.getC()) <= 0.0001 
                   && Math.abs(mM - info.getM()) <= 0.0001
                   && Math.abs(mY - info.getY()) <= 0.0001
                   && Math.abs(mK - info.getK()) <= 0.0001;
    }    
    
    /**
     * After updateRgb, or setRgbHex with a non-null value, this returns false.
     */
    public boolean isProcessColor() {
        return mRgbHex == null;
    }
    
    public String getName() {
        return mName;
    }
    
    public void setName(String value) {
        mName = value;
    }
    
    public String getRgbHex() {
        return mRgbHex;
    }
    
    public void setRgbHex(String value) {
        mRgbHex = value;
    }
    
    public double getC() {
        return mC;
    }
    
    public void setC(double value) {
        mC = rangeValue(value);
    }
    
    public double getM() {
        return mM;
    }
    
    public void setM(double value) {
        mM = rangeValue(value);
    }
    
    public double getY() {
        return mY;
    }
    
    public void setY(double value) {
        mY = rangeValue(value);
    }
    
    public double getK() {
        return mK;
    }
    
    public void setK(double value) {
        mK = rangeValue(value);
    }
    
    public void updateRgb() {
        // simple CMYK to RGB approximation
        int c = Math.min(255, (int)((mC + mK) * 255));
        int m = Math.min(255, (int)((mM + mK) * 255));
        int y = Math.min(255, (int)((mY + mK) * 255));
        
        // Example: C 0.2, M 0, Y 0, K 0.1 truncate to 76, 25 and 25, giving RGB 179, 230, 230 and
        // hex "b3e6e6". A sum above 1 is capped at 255, which makes that channel 0.
        int r = 255 - c;
        int g = 255 - m;
        int b = 255 - y;
        
        mRgbHex = String.format("%02x%02x%02x", r, g, b);
    }
    
    /**
     * Absent keys leave their fields unchanged. Numbers may be stored as numbers or as strings,
     * since they are parsed from toString, and they are clamped like the setters.
     */
    void load(Map<String, Object> data) {
        if (data.containsKey("name")) {
            mName = (String)data.get("name");
        }
        if (data.containsKey("rgbhex")) {
            mRgbHex = (String)data.get("rgbhex");
        }
        if (data.containsKey("c")) {
            mC = rangeValue(Double.parseDouble(data.get("c").toString()));
        }
        if (data.containsKey("m")) {
            mM = rangeValue(Double.parseDouble(data.get("m").toString()));
        }
        if (data.containsKey("y")) {
            mY = rangeValue(Double.parseDouble(data.get("y").toString()));
        }
        if (data.containsKey("k")) {
            mK = rangeValue(Double.parseDouble(data.get("k").toString()));
        }
    }
    
    /**
     * Clamps to the range 0 to 1; NaN fails both tests and is returned unchanged.
     */
    private double rangeValue(double value) {
        if (value < 0.0) {
            value = 0.0;
        }
        else if (value > 1.0) {
            value = 1.0;
        }
        return value;
    }
    
    private String mName = null;
    private String mRgbHex = null;
    private double mC = 0.0;
    private double mM = 0.0;
    private double mY = 0.0;
    private double mK = 0.0;
}
