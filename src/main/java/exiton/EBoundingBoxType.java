/*
 * Maps numeric bounding box type ids to enum constants with display names, and fromId is the
 * reverse lookup of getId.
 */
package exiton;

public enum EBoundingBoxType {
    
    Unknown(-1, "Unknown"),
    Rectangle(0, "Rectangle"),
    ClippedBox(1, "Clipped Box"),
    CroppedBox(2, "Cropped Box");
    
    public static EBoundingBoxType fromId(int id)
    {
        // Only ids 0, 1 and 2 resolve to a real type; any other id, including Unknown's own -1,
        // falls to the default and returns Unknown.
        switch(id)
        {
            case 0: return EBoundingBoxType.Rectangle;
            case 1: return EBoundingBoxType.ClippedBox;
            case 2: return EBoundingBoxType.CroppedBox;
            default: return EBoundingBoxType.Unknown;
        }
    }
    
    private  EBoundingBoxType(int id, String name)
    {
        mId = id;
        mName = name;
    }
    
    public int getId()
    {
        return mId;
    }
    
    public String getName()
    {
        return mName;
    }
    
    private int mId = 0;
    private String mName = null;
}
