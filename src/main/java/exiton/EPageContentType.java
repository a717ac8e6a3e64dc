/*
 * Classifies a page's content as a single raster image, vector graphics only, or a mix of both,
 * each with a numeric id and display name; fromId looks a constant up by id.
 */
package exiton;

public enum EPageContentType {
    Unknown(0, "Unknown"),
    SingleRasterContent(1, "Single raster image"),
    PureVectorContent(2, "Vector graphics only"),
    CombinedContent(3, "Mixed raster & vector graphics");
    
    public static EPageContentType fromId(int id)
    {
        // Ids other than 1, 2 and 3 yield Unknown.
        switch(id)
        {
            case 1: return EPageContentType.SingleRasterContent;
            case 2: return EPageContentType.PureVectorContent;
            case 3: return EPageContentType.CombinedContent;
            default: return EPageContentType.Unknown;
        }
    }
    
    private  EPageContentType(int id, String name)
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
