/*
 * Checks how ProductManager stores and finds products. The list comes from products.xml in the
 * data folder when that file exists, else from the shipped list. Additions, deletions and a saved
 * custom product are written back there, and size lookups return the nearest or the exact product.
 * The data file is deleted before and after each test, so every load() starts from the shipped
 * list unless the test wrote a file itself.
 */
package exiton;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ProductManagerTest
{
	private File mDataFile;

	@BeforeEach
	void setUp() throws Exception
	{
		// The name is joined without a separator, so this relies on the data folder string ending
		// in one, as TestApp does too.
		mDataFile = new File(TestApp.init().getDataFolder() + "products.xml");
		mDataFile.delete();
	}

	@AfterEach
	void tearDown()
	{
		mDataFile.delete();
	}

	private ProductManager load() throws Exception
	{
		// A new manager is built and initialized each time, so every call reads the list from disk
		// again.
		ProductManager manager = new ProductManager();
		manager.initialize();
		return manager;
	}

	private Product named(ProductManager manager, String name)
	{
		return manager.getProducts().stream().filter(p -> name.equals(p.getName())).findFirst().orElse(null);
	}

	@Test
	void loadsTheDataFolderCopyElseTheShippedFile() throws Exception
	{
		assertEquals("Business Card", load().getProducts().get(0).getName());

		// A data-folder file replaces the shipped list whole: the one product it names is all that
		// loads, and it is not custom.
		Files.writeString(mDataFile.toPath(), "<products><product name=\"Mine\" xsize=\"100\" ysize=\"50\" bleed=\"4\"/></products>");
		ProductManager manager = load();
		assertEquals(1, manager.getProducts().size());
		assertEquals(4.0, manager.getProducts().get(0).getBleed());
		assertFalse(manager.getProducts().get(0).isCustom());
	}

	@Test
	void addDeleteAndSaveCustomAreKeptInTheDataFolder() throws Exception
	{
		ProductManager manager = load();
		Product added = new Product();
		added.setName("Label");
		added.setWidth(144);
		added.setHeight(72);
		added.setPrintCropMarks(true);
		manager.addNewProduct(added);
		manager.deleteProduct(named(manager, "Letter"));
		// Makes a custom 300 x 200 product with 6 pt bleed, which saveCustomProduct stores under a
		// name as an ordinary product.
		manager.getCustomProductFrom(null, 300, 200, 6);
		Product saved = manager.saveCustomProduct("Odd size");
		assertFalse(saved.isCustom());

		ProductManager reloaded = load();
		assertTrue(named(reloaded, "Label").getPrintCropMarks());
		assertNull(named(reloaded, "Letter"));
		assertEquals(6.0, named(reloaded, "Odd size").getBleed());
		assertEquals(300.0, named(reloaded, "Odd size").getWidth());
		assertTrue(reloaded.getProducts().stream().noneMatch(Product::isCustom));
	}

	@Test
	void selectsTheNearestAndTheExactProductBySizeWithTheBleedTieBreak() throws Exception
	{
		ProductManager manager = load();
		// The 250 x 150 request is nearest the 252 x 144 business card; for the 600 x 800 Letter
		// size the bleed argument picks between the two Letter entries.
		assertEquals("Business Card", manager.selectNearestProductBySize(250, 150, 0).getName());
		assertEquals("Letter", manager.selectNearestProductBySize(600, 800, 9).getName());
		assertEquals("Letter (no bleed)", manager.selectNearestProductBySize(600, 800, 0).getName());

		// An exact match allows 612.005 but not 612.5, and again the bleed chooses between the
		// Letter entries.
		assertEquals("Letter (no bleed)", manager.selectExactProductBySize(612.005, 792, 1).getName());
		assertEquals("Letter", manager.selectExactProductBySize(612, 792, 8).getName());
		assertNull(manager.selectExactProductBySize(612.5, 792, 0));
	}
}
