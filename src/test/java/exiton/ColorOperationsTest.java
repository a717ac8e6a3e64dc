/*
 * Checks DesignManager's spot colour operations: merging one spot into another, recolouring and
 * renaming a spot, folding a spot into the process plate, and splitting the process colour into
 * spots. Each test reloads the sample and applies the business card with bleed, so no test sees
 * another's changes. Results are judged by the separation names the page lists and by the ink read
 * back from the preview image each separation writes.
 */
package exiton;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Merge, change, merge to process and split through DesignManager on the applied business card:
// process red at x 45..140, "Spot Red" at 160..260 and "Gold" at 270..315 (page points).
public class ColorOperationsTest
{
	static DesignManager sManager;

	@BeforeAll
	static void setUp() throws Exception
	{
		TestApp.init();
		// DesignManagerTest.setUp writes the sample design into a freshly cleared folder and fills
		// the static fields that loadAndApplyBusinessCard relies on, so it must run before any
		// test here.
		DesignManagerTest.setUp();
		sManager = AppContext.getInstance().getDesignManager();
	}

	static ColorSeparationInfo named(DesignPageInfo page, String name)
	{
		// Gives the first separation with exactly that name, or null when none matches.
		return page.getColorSeparations().stream().filter(s -> name.equals(s.getName())).findFirst().orElse(null);
	}

	// the plate's ink (0 none, 255 full) at a point of the design page
	static int ink(ColorSeparationInfo separation, double x, double y) throws Exception
	{
		BufferedImage plate = ImageIO.read(new File(separation.getPreviewFileName()));
		// The preview is drawn at its own dpi, so dividing by 72 turns page points into preview
		// pixels; at 300 dpi the scale is about 4.17.
		double scale = separation.getPreviewFileDpi() / 72;
		// 45 is the applied page's left edge in design coordinates: the frame's left 54 less the 9
		// pt bleed. Page x 200 at 300 dpi gives (int) (155 * 4.17) = 645.
		int px = (int) ((x - 45) * scale);
		// Image rows count down from the top while page y counts up, so the row is flipped; 11 is
		// the frame's bottom 20 less the 9 pt bleed.
		int py = plate.getHeight() - 1 - (int) ((y - 11) * scale);
		// Only the low (blue) byte is read; a plate prints ink as dark, so 255 minus it gives the
		// ink amount.
		return 255 - (plate.getRGB(px, py) & 0xFF);
	}

	@Test
	void mergeMovesOneSpotIntoAnother() throws Exception
	{
		DesignPageInfo page = DesignManagerTest.loadAndApplyBusinessCard(true);
		sManager.mergeSpotColors(0, named(page, "Gold"), named(page, "Spot Red"));
		assertEquals(List.of("Process", "Spot Red"), DesignManagerTest.names(page));
		// Page x 290 lies in the Gold square and x 200 in the Spot Red square, so both must now
		// print on the kept plate.
		assertTrue(ink(named(page, "Spot Red"), 290, 100) > 240);
		assertTrue(ink(named(page, "Spot Red"), 200, 100) > 240);
	}

	@Test
	void changeRenamesAndRecoloursTheSpot() throws Exception
	{
		DesignPageInfo page = DesignManagerTest.loadAndApplyBusinessCard(true);
		// Starts from a copy of the spot's colour and makes it pure cyan, with yellow also
		// cleared.
		SpotColorInfo blue = new SpotColorInfo(named(page, "Spot Red").getColor());
		blue.setName("Blue");
		blue.setC(1);
		blue.setM(0);
		blue.setY(0);
		sManager.changeSpotColor(0, named(page, "Spot Red"), blue);
		assertEquals(List.of("Process", "Blue", "Gold"), DesignManagerTest.names(page));
		ColorSeparationInfo changed = named(page, "Blue");
		assertEquals(1.0, changed.getColor().getC(), 0.001);
		assertEquals(0.0, changed.getColor().getM(), 0.001);
		// The last two hex digits are the blue byte of the preview colour; a cyan spot should show
		// strong blue.
		assertTrue(Integer.parseInt(changed.getRgbHex().substring(4), 16) > 200, changed.getRgbHex());
		assertTrue(ink(changed, 200, 100) > 240);

		// a name with quotes comes back as it was typed
		SpotColorInfo quoted = new SpotColorInfo(changed.getColor());
		quoted.setName("Reflex \"Blue\"");
		sManager.changeSpotColor(0, changed, quoted);
		assertEquals(List.of("Process", "Reflex \"Blue\"", "Gold"), DesignManagerTest.names(page));
	}

	@Test
	void mergeToProcessFoldsTheSpotIntoTheProcessPlate() throws Exception
	{
		DesignPageInfo page = DesignManagerTest.loadAndApplyBusinessCard(true);
		ColorSeparationInfo process = named(page, "Process");
		// Before the merge the process plate carries no ink where the Spot Red square is.
		assertEquals(0, ink(process, 200, 100));
		sManager.mergeSpotColorToProcess(0, named(page, "Spot Red"));
		assertTrue(named(page, "Spot Red").getTreatAsProcess());
		// Only a mid tone is required, because the spot now prints through the process colours
		// rather than as a solid; the Gold square must stay off the process plate.
		assertTrue(ink(process, 200, 100) > 50);
		assertEquals(0, ink(process, 290, 100));

		// a later merge reloads the page record: the new process plate still holds the kept spot
		sManager.mergeSpotColors(0, named(page, "Gold"), named(page, "Spot Red"));
		// The kept spot's treat-as-process flag survives the reload, and the rebuilt process plate
		// still holds that spot's ink.
		assertTrue(named(page, "Spot Red").getTreatAsProcess());
		assertTrue(ink(named(page, "Process"), 200, 100) > 50);
	}

	@Test
	void splitReplacesTheProcessColorBySpots() throws Exception
	{
		DesignPageInfo page = DesignManagerTest.loadAndApplyBusinessCard(true);
		// Undeleting the frame and reapplying puts the stroked frame back on the page before the
		// split.
		page.getBoundingBoxes().get(0).setDeleted(false);
		sManager.applyProductToDesignPage(0, true);
		// With a count of 2 the page ends with four separations, and the two existing spots stay
		// among them.
		sManager.splitProcessColor(0, 2);
		assertFalse(page.getColorSeparations().stream().anyMatch(ColorSeparationInfo::isProcessColor));
		assertEquals(4, page.getColorSeparations().size());
		assertTrue(named(page, "Spot Red") != null && named(page, "Gold") != null);
		// Page (100, 100) is inside the process red square, which lands at full ink on the first
		// new spot.
		assertTrue(ink(named(page, "Spot Color 1"), 100, 100) > 240);
		assertEquals(EColorMode.SpotSolid, page.getColorMode());

		// the grey page: one black spot
		sManager.loadDesign(DesignManagerTest.sDesign);
		DesignInfo design = sManager.getDesignInfo();
		// The nearest product to the full 396 x 540 page, with no bleed, is applied to the grey
		// page.
		design.setProduct(AppContext.getInstance().getProductManager().selectNearestProductBySize(396, 540, 0), true);
		sManager.applyProductToDesignPage(1, false);
		DesignPageInfo grey = design.getPageInfo(1);
		sManager.splitProcessColor(1, 1);
		assertEquals(List.of("Black"), DesignManagerTest.names(grey));
		// Splitting the grey-only page into one spot gives a single black spot at full K.
		assertEquals(1.0, named(grey, "Black").getColor().getK(), 0.001);
	}
}
