/*
 * Holds a named product format: trim width and height, bleed, a back-side flag and a crop-mark
 * flag, read from and written to the attributes of an XML element. The no-argument constructor,
 * which deserialization uses, makes a non-custom product. The size constructor leaves the custom
 * flag at its field default of true.
 */
package exiton;

import com.exiton.Utils.Strings;

import exiton.geom.Size;

import org.w3c.dom.Element;

public class Product
{

    public Product()
    {
        mIsCustom = false;
    }

    public Product(Size size, double bleed, boolean hasBackSide)
    {
        mWidth = size.getWidth();
        mHeight = size.getHeight();
        mBleed = bleed;
        mHasBackSide = hasBackSide;
    }

    /**
     * A custom product shows as "Custom" when unnamed and as its name prefixed with "* "
     * otherwise; a non-custom product returns its raw name, which may be null.
     */
    public String getUserFriendlyName()
    {
        if (mIsCustom)
        {
            return mName == null ? "Custom" : "* " + mName;
        } else
        {
            return mName;
        }
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String value)
    {
        mName = value;
    }

    /**
     * Empty only when both dimensions are exactly zero; zero width with a nonzero height is not
     * empty.
     */
    public boolean isEmpty()
    {
        return mWidth == 0.0 && mHeight == 0.0;
    }

    /**
     * Bleed is added on every side: a 100 by 200 product with bleed 3 gives 106 by 206 with bleed,
     * or 100 by 200 without.
     */
    public Size getSize(boolean withBleed)
    {
        return withBleed ? new Size(mWidth + 2 * mBleed, mHeight + 2 * mBleed) : new Size(mWidth, mHeight);
    }

    public double getWidth()
    {
        return mWidth;
    }

    /**
     * Negative values are ignored and the previous width is kept; the height and bleed setters
     * follow the same rule.
     */
    public void setWidth(double width)
    {
        if (width >= 0.0)
        {
            mWidth = width;
        }
    }

    public double getHeight()
    {
        return mHeight;
    }

    public void setHeight(double height)
    {
        if (height >= 0.0)
        {
            mHeight = height;
        }
    }

    public double getBleed()
    {
        return mBleed;
    }

    public void setBleed(double bleed)
    {
        if (bleed >= 0.0)
        {
            mBleed = bleed;
        }
    }

    public boolean hasBackSide()
    {
        return mHasBackSide;
    }

    public boolean isCustom()
    {
        return mIsCustom;
    }

    void setCustom(boolean value)
    {
        mIsCustom = value;
    }

    public boolean getPrintCropMarks()
    {
        return mPrintCropMarks;
    }

    public void setPrintCropMarks(boolean value)
    {
        mPrintCropMarks = value;
    }

    /**
     * Width and height are always written. The name is written only when non-empty, and the
     * back-side, bleed and crop-mark attributes only when set, so their absence reads back as the
     * defaults. The custom flag is not written.
     */
    void serialize(Element elem)
    {
        if (!Strings.isNullOrEmpty(mName))
        {
            elem.setAttribute("name", mName);
        }
        elem.setAttribute("xsize", String.valueOf(mWidth));
        elem.setAttribute("ysize", String.valueOf(mHeight));
        if (mHasBackSide)
        {
            elem.setAttribute("has-backside", String.valueOf(mHasBackSide));
        }
        if (mBleed > 0.0)
        {
            elem.setAttribute("bleed", String.valueOf(mBleed));
        }
        if (mPrintCropMarks)
        {
            elem.setAttribute("print-crop-marks", String.valueOf(mPrintCropMarks));
        }
    }

    /**
     * Absent attributes leave the current field values; unparsable numbers become 0 and negatives
     * are clamped to 0.
     */
    void deserialize(Element elem)
    {
        try
        {
            if (elem.hasAttribute("name"))
            {
                mName = elem.getAttribute("name");
            }
            if (elem.hasAttribute("xsize"))
            {
                try
                {
                    mWidth = Math.max(0.0, Double.parseDouble(elem.getAttribute("xsize")));
                } catch (Exception ex)
                {
                    mWidth = 0.0;
                }
            }
            if (elem.hasAttribute("ysize"))
            {
                try
                {
                    mHeight = Math.max(0.0, Double.parseDouble(elem.getAttribute("ysize")));
                } catch (Exception ex)
                {
                    mHeight = 0.0;
                }
            }
            // Boolean.parseBoolean does not throw: any text other than "true", in any letter case,
            // reads as false.
            if (elem.hasAttribute("has-backside"))
            {
                try
                {
                    mHasBackSide = Boolean.parseBoolean(elem.getAttribute("has-backside"));
                } catch (Exception ex)
                {
                    mHasBackSide = false;
                }
            }
            if (elem.hasAttribute("bleed"))
            {
                try
                {
                    mBleed = Math.max(0.0, Double.parseDouble(elem.getAttribute("bleed")));
                } catch (Exception ex)
                {
                    mBleed = 0.0;
                }
            }
            if (elem.hasAttribute("print-crop-marks"))
            {
                try
                {
                    mPrintCropMarks = Boolean.parseBoolean(elem.getAttribute("print-crop-marks"));
                } catch (Exception ex)
                {
                    mPrintCropMarks = false;
                }
            }
        } catch (Exception ex)
        {
            throw ex;
        }
    }

    private String mName = null;
    private double mWidth = 0.0;
    private double mHeight = 0.0;
    private double mBleed = 0.0;
    private boolean mHasBackSide = false;
    /**
     * True by default; only the no-argument constructor and setCustom change it.
     */
    private boolean mIsCustom = true;
    private boolean mPrintCropMarks = false;
}
