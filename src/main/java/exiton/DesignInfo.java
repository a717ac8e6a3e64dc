/*
 * Tracks one opened design file: its original path, the prepared path reported on load, and
 * per-page info. The product is an observable JavaFX property so listeners see changes, and
 * setProduct passes each newly applied product to every page.
 */
package exiton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DesignInfo
{
	DesignInfo(String designFileName)
	{
		mOriginalFilePath = designFileName;
	}

	public String getOriginalFilePath()
	{
		return mOriginalFilePath;
	}

	public String getPreparedFilePath()
	{
		return mPreparedFilePath;
	}

  public String getWorkingFilePath()
  {
    return mWorkingFilePath;
  }

  public int getPagesCount()
	{
		return (mPages != null) ? mPages.size() : 0;
	}

	public DesignPageInfo getPageInfo(int pageIdx)
	{
		return ((pageIdx >= 0) && (pageIdx < getPagesCount())) ? mPages.get(pageIdx) : null;
	}

	public ObjectProperty<Product> productProperty()
  {
    return mProduct;
  }

	public Product getProduct()
	{
		return mProduct.get();
	}

  /**
   * Reapplies when the product is a different object, and also for a custom product even if it is
   * the same object, so pages are updated again; updatePosition is passed through to each page.
   */
  public void setProduct(Product product, boolean updatePosition)
  {
  	if ((product != mProduct.get()) || ((product != null) && product.isCustom()))
		{
      mProduct.set(product);

  		if (mPages != null)
  		{
  			for (DesignPageInfo page : mPages)
  			{
  				page.updateProduct(product, updatePosition);
  			}
  		}
		}
  }

  void load(Map<String, Object> data)
	{
		try {
			if (data.containsKey("pages_count"))
			{
				int pagesCount = Integer.parseInt(data.get("pages_count").toString());
				// Pages stay null for a missing or zero count. With a positive count but no list
				// under "pages", the list is empty and getPagesCount returns 0, so the count is
				// never used as a size.
				if (pagesCount > 0)
				{
					mPages = new ArrayList<>();

					Object o = data.get("pages");
					if (o instanceof List)
					{
						List<Map<String, Object>> list = (List<Map<String, Object>>)o;
						for (Map<String, Object> item : list)
						{
							DesignPageInfo info = new DesignPageInfo();
							info.load(item);

							mPages.add(info);
						}
					}
				}
			}

			if (data.containsKey("prepared_file_path"))
			{
				// Backslashes become forward slashes, and the working path starts out equal to the
				// prepared one.
				mPreparedFilePath = data.get("prepared_file_path").toString().replace('\\', '/');
				mWorkingFilePath = mPreparedFilePath;
			}
		} catch (Exception ex) {
			mLogger.error("load() failed.", ex);
			throw ex;
		}
	}

  private ObjectProperty<Product> mProduct = new SimpleObjectProperty<>(null);

	private List<DesignPageInfo> mPages = null;

	private String mOriginalFilePath = null;
	private String mPreparedFilePath = null;
  private String mWorkingFilePath = null;

  private Logger mLogger = LogManager.getLogger(DesignInfo.class.getName());
}
