/*
 * Lists the measurement units offered for display, each with a long name, a short label and a
 * precision, and converts values between points and inches at 72 points per inch.
 */
package exiton;

public enum EMeasureUnit
{

    Unknown(0, null, null, 0),
    Pt(1, "Points", "pt", 2),
    In(1, "Inches", "in", 3);

    private EMeasureUnit(int id, String name, String shortName, int prec)
    {
        mId = id;
        mName = name;
        mShortName = shortName;
        mPrec = prec;
    }

    public int getId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }

    public String getShortName()
    {
        return mShortName;
    }

    public int getPrecision()
    {
        return mPrec;
    }

    /**
     * For Unknown this returns null, since its name is null.
     */
    @Override
    public String toString()
    {
        return getName();
    }

    private int mId = 0;
    private String mName = null;
    private String mShortName = null;
    private int mPrec = 0;

    /**
     * Only the Pt and In pair is converted: 144 pt to In gives 2.0, and 2 in to Pt gives 144.0; a
     * same-unit pair, or any pair involving Unknown, returns the value untouched.
     */
    public static double convert(double value, EMeasureUnit from, EMeasureUnit to)
    {
        switch (from)
        {
            case Pt:
                switch (to)
                {
                    case In:
                        return value / 72.0;
                }
                return value;
            case In:
                switch (to)
                {
                    case Pt:
                        return value * 72.0;
                }
                return value;
        }
        return value;
    }
}
