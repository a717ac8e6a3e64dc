/*
 * Tracks a user-drawn crop rectangle on a page. update reads the current rectangle from the page
 * info and matches it to a stored product, and toUserFriendlyString labels the result. The
 * constructor only stores the page, so update must run before the box reflects it.
 */
package exiton;

import exiton.utils.StringUtils;

public class ManuallyCroppedBoundingBoxInfo extends BoundingBoxInfo
{

    public ManuallyCroppedBoundingBoxInfo(DesignPageInfo pageInfo)
    {
        mPageInfo = pageInfo;
    }

    public void update()
    {
        mRect = mPageInfo.getCroppedRectangle();
        if (mRect != null)
        {
            mType = EBoundingBoxType.CroppedBox;
            // Unlike the file box, the closest-bleed size match is kept even when its bleed
            // differs from the page's.
            setProduct(AppContext.getInstance().getProductManager().selectExactProductBySize(
                    mRect.getSize(), mPageInfo.getMinimalBleed()));
        } else
        {
            mType = EBoundingBoxType.Unknown;
            setProduct(null);
        }
    }

    @Override
    public String toUserFriendlyString(EMeasureUnit mu)
    {
        String text = null;
        // A missing rectangle gives a fixed label. With a product, only its name and origin are
        // shown; otherwise the whole rectangle is shown, converted from points.
        if (mRect == null)
        {
            text = "Manually Cropped Box (not selected)";
        } else
        {
            text = "Manually Cropped ";
            Product prod = getProduct();
            if (prod != null)
            {
                text += prod.getName() + " at " + StringUtils.formatPoint(mRect.getOrigin(),
                        EMeasureUnit.Pt, mu);
            } else
            {
                text += StringUtils.formatRectangle(mRect, 
                        EMeasureUnit.Pt, mu);
            }
        }
        return text;
    }

    private DesignPageInfo mPageInfo = null;
}
