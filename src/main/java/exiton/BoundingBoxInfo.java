/*
 * Describes one detected box on a design page. load fills the id, type and rectangle from a parsed
 * map, and a product and deletion flag are attached later. toUserFriendlyString turns these into a
 * label, converting coordinates from points to the chosen unit.
 */
package exiton;

import exiton.geom.Rectangle;
import exiton.utils.StringUtils;

import java.util.Map;

public class BoundingBoxInfo
{
	/**
	 * Without a product the label is a type prefix plus the rectangle. With a product it is the
	 * prefix, then "Custom" or the name and size, then the origin, e.g. "Frame of " + name + size
	 * + " at " + origin for a Rectangle box.
	 */
	public String toUserFriendlyString(EMeasureUnit mu)
	{
		String str = null;
		if (mProduct == null)
		{
			switch (mType)
			{
			case Rectangle:
				str = "Rectangular frame ";
				break;

			case CroppedBox:
				str = "Cropped box ";
				break;

			default:
				str = "Box ";
				break;
			}

			if (mRect != null)
			{
				str = str + StringUtils.formatRectangle(mRect, EMeasureUnit.Pt, mu);
			}
		}
		else
		{
			switch (mType)
			{
			case Rectangle:
				str = "Frame of ";
				break;

			case CroppedBox:
				str = "Cropped ";
				break;

			default:
				str = "";
				break;
			}

			str = str + (
			  mProduct.isCustom() ? "Custom" : 
			  mProduct.getName()+" "+StringUtils.formatSize(mProduct.getWidth(), mProduct.getHeight(), EMeasureUnit.Pt, mu));

			str = str + " at " + StringUtils.formatPoint(mRect.getOrigin(), EMeasureUnit.Pt, mu);
		}

		if (mIsDeleted)
		{
			str = str+" (will be removed)";
		}

		return str;
	}

	public String getId()
	{
		return mId;
	}

	public Rectangle getRectangle()
	{
		return mRect;
	}
  
	public EBoundingBoxType getType()
	{
		return mType;
	}

	public boolean isDeleted()
  {
    return mIsDeleted;
  }

  public void setDeleted(boolean value)
  {
    mIsDeleted = value;
  }

  public Product getProduct()
  {
    return mProduct;
  }

  public void setProduct(Product value)
  {
    mProduct = value;
  }

  void load(Map<String, Object> data)
	{
		if (data.containsKey("id"))
			mId = (String)data.get("id");

		// The type is stored as a number and read via toString, so both integer and string values
		// parse.
		if (data.containsKey("type"))
			mType = EBoundingBoxType.fromId(Integer.parseInt(data.get("type").toString()));

		if (data.containsKey("rect"))
		{
			mRect = new Rectangle();
			mRect.load((Map<String, Object>) data.get("rect"));
		}
	}

	protected Rectangle mRect = null;
	protected EBoundingBoxType mType = EBoundingBoxType.Unknown;

	private Product mProduct = null;

	private String mId = null;

  private boolean mIsDeleted = false;
}
