/*
 * Takes a page's trim box as its bounding box, matches it to a stored product, and renders it as a
 * label in the user's unit.
 */
package exiton;

import exiton.utils.StringUtils;

public class FileBoundingBoxInfo extends BoundingBoxInfo
{

    public FileBoundingBoxInfo(DesignPageInfo pageInfo)
    {
        mRect = pageInfo.getTrimBox();
        mBleed = pageInfo.getMinimalBleed();
        // The lookup picks the size-matching product with the closest bleed; the check below keeps
        // it only if that bleed equals the page's minimal bleed exactly, so a size match with a
        // different bleed leaves no product.
        Product product = AppContext.getInstance().getProductManager().selectExactProductBySize(mRect.getSize(), pageInfo.getMinimalBleed());
        if (product != null && pageInfo.getMinimalBleed() != product.getBleed())
        {
            product = null;
        }
        setProduct(product);
    }

    @Override
    public String toUserFriendlyString(EMeasureUnit mu)
    {
        String text = "Source File Size (";
        if (getProduct() != null)
        {
            text += getProduct().getName() + " ";
        }
        text += StringUtils.formatSize(mRect.getWidth(), mRect.getHeight(), EMeasureUnit.Pt, mu);
        // Bleed appears only when positive; all sizes are held in points and converted to the
        // requested unit.
        if (mBleed > 0)
        {
            text += ", bleed: " + StringUtils.formatDim(mBleed, EMeasureUnit.Pt, mu);
        }
        text += ")";
        return text;
    }

    private double mBleed = 0.0;
}
