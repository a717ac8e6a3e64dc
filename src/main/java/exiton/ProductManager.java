/*
 * Keeps the stored products loaded from products.xml plus one shared custom product, and writes
 * the non-custom entries back to the data folder. It also picks the stored product that best fits
 * a requested size and bleed. initialize must succeed first, since the other methods use the list
 * it creates.
 */
package exiton;

import com.exiton.Utils.Xml;

import exiton.geom.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProductManager
{

    public void initialize() throws Exception
    {
        try
        {
            // A copy in the data folder wins; otherwise the bundled resource copy is read. Since
            // save always writes to the data folder, the saved list takes over after the first
            // save.
            File productsFile = new File(AppContext.getInstance().getDataFolder() + "products.xml");
            if (!productsFile.exists())
            {
                productsFile = new File(AppContext.getInstance().GetResourceFolder() + "products.xml");
            }
            Document document = Xml.loadDocument(productsFile);
            NodeList elems = document.getDocumentElement().getElementsByTagName("product");
            mProducts = new ArrayList<>();
            for (int i = 0; i < elems.getLength(); i++)
            {
                Product p = new Product();
                p.deserialize((Element) elems.item(i));
                mProducts.add(p);
            }
        } catch (Exception ex)
        {
            mLogger.error("initialize() failed.", ex);
            // The cause is logged here; the thrown exception carries only a generic message.
            throw new Exception("Can't load products.");
        }
    }

    /**
     * Copies the shared custom product's size, bleed and back-side flag into a new, named,
     * non-custom product, so later edits to the custom product leave it unchanged, then saves.
     */
    public Product saveCustomProduct(String name)
    {
        Product p = new Product(mCustomProduct.getSize(false), 
                mCustomProduct.getBleed(), mCustomProduct.hasBackSide());
        p.setName(name);
        p.setCustom(false);
        mProducts.add(p);
        save();
        return p;
    }

    /**
     * A product that is still custom is listed but skipped by save, so it is not persisted.
     */
    public void addNewProduct(Product product)
    {
        mProducts.add(product);
        save();
    }

    public void deleteProduct(Product product)
    {
        if (mProducts.remove(product))
        {
            save();
        }
    }

    public void save()
    {
        try
        {
            Document doc = Xml.createDocument("products");
            for (Product p : mProducts)
            {
                // Custom products live only in memory.
                if (!p.isCustom())
                {
                    p.serialize((Element) doc.getDocumentElement().appendChild(doc.createElement("product")));
                }
            }
            Xml.saveDocument(doc, AppContext.getInstance().getDataFolder() + "products.xml");
        } catch (Exception ex)
        {
            mLogger.error("save() failed.", ex);
        }
    }

    public List<Product> getProducts()
    {
        // A read-only view: later changes made through this manager show through it.
        return Collections.unmodifiableList(mProducts);
    }

    public Product getCustomProduct()
    {
        return mCustomProduct;
    }

    /**
     * Changes and returns the single shared custom product, so every caller holds the same object.
     * Negative values are ignored by the setters, which keeps the earlier values.
     */
    public Product getCustomProductFrom(String name, double width, double height, double bleed)
    {
        mCustomProduct.setWidth(width);
        mCustomProduct.setHeight(height);
        mCustomProduct.setBleed(bleed);
        mCustomProduct.setName(name);
        return mCustomProduct;
    }

    public Product selectNearestProductBySize(Size size, double bleed)
    {
        return selectNearestProductBySize(size.getWidth(), size.getHeight(), bleed);
    }

    public Product selectNearestProductBySize(double width, double height, double bleed)
    {
        if (mProducts != null && !mProducts.isEmpty())
        {
            // distance between product size and requested size
            ToDoubleFunction<Product> func = (Product p)
                    -> Math.abs(p.getSize(false).getWidth() - width) + Math.abs(p.getSize(false).getHeight() - height);
            // Distance is the sum of the width and height differences, with no rotation. For a 100
            // by 200 request, 105 by 200 (distance 5) beats 100 by 210 (distance 10), and 200 by
            // 100 scores 200. Only products tied exactly at the smallest distance then compete on
            // bleed.
            List<Product> sorted = mProducts.stream()
                    .sorted(Comparator.comparingDouble(func))
                    .collect(Collectors.toList());
            double d = func.applyAsDouble(sorted.get(0));
            return sorted.stream()
                    .filter(p -> func.applyAsDouble(p) == d)
                    .min(Comparator.comparingDouble(p -> Math.abs(bleed - p.getBleed()))).get();
        }
        return null;
    }

    public Product selectExactProductBySize(Size size, double bleed)
    {
        return selectExactProductBySize(size.getWidth(), size.getHeight(), bleed);
    }

    public Product selectExactProductBySize(double width, double height, double bleed)
    {
        if (mProducts != null && !mProducts.isEmpty())
        {
            // Matching uses Size.equals on the size without bleed, and among the matches the
            // closest bleed wins. Null means there was no match or no list.
            List<Product> matched = mProducts.stream()
                    .filter(p -> p.getSize(false).equals(width, height))
                    .collect(Collectors.toList());
            if (!matched.isEmpty())
            {
                return matched.stream()
                        .min(Comparator.comparingDouble(p -> Math.abs(p.getBleed() - bleed))).get();
            }
        }
        return null;
    }

    private List<Product> mProducts = null;
    private Product mCustomProduct = new Product(new Size(), 0.0, false);
    private Logger mLogger = LogManager.getLogger(ProductManager.class.getName());
}
