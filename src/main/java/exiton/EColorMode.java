/*
 * Lists color modes with numeric ids and display names, and groups them so callers can test
 * whether a mode is process-based.
 */
package exiton;

public enum EColorMode {
    Unknown(0, "Unknown"),
    ProcessColor(1, "Process Color"),
    Grey(2, "Process Grey"),
    SolidBlack(3, "Solid Process Black"),
    SpotGray(4, "Spot Colors"),
    SpotSolid(5, "Solid Spot Colors");
    
    public static EColorMode fromId(int id)
    {
        // Id 0 and any id outside 1 to 5 return Unknown through the default branch.
        switch(id)
        {
            case 1: return ProcessColor;
            case 2: return Grey;
            case 3: return SolidBlack;
            case 4: return SpotGray;
            case 5: return SpotSolid;
            default: return Unknown;
        }
    }
        
    private  EColorMode(int id, String name)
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
    
    /**
     * Grey and SolidBlack are the process grey modes; isProcess adds ProcessColor to that set, so
     * every process grey mode is also a process mode.
     */
    public boolean isProcessGrey()
    {
        return this == SolidBlack || this == Grey;
    }
    
    public boolean isProcess()
    {
        return this == SolidBlack || this == Grey || this == ProcessColor;
    }
    
    private String mName = null;
    private int mId = 0;
}
