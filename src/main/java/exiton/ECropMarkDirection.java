/*
 * Maps crop mark direction ids to enum constants with display names.
 */
package exiton;

public enum ECropMarkDirection {
    
    Empty(0, "Empty"),
    Horizontal(1, "Horizontal"),
    Vertical(2, "Vertical");
    
    public static ECropMarkDirection fromId(int id)
    {
        // Id 0 and any unrecognised id resolve to Empty rather than failing, so callers always get
        // a non-null direction.
        switch(id)
        {
            case 1: return ECropMarkDirection.Horizontal;
            case 2: return ECropMarkDirection.Vertical;
            default: return ECropMarkDirection.Empty;
        }
    }
    
    private  ECropMarkDirection(int id, String name)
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
