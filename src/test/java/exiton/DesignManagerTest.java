/*
 * Drives DesignManager end to end on the sample PDF. Loading must report pages, boxes, colour
 * mode, separations, frames and crop marks, and applying a product must crop the working file.
 * Saving must write PDF, EPS, TIFF and separation files, and an unreadable file must fail to load.
 * The tests share one sample file, written once into a cleared folder, and one manager whose
 * loaded design each test replaces by loading again. Outputs are checked by reading the written
 * files back with PDFBox and ImageIO; the helpers here are also used by ColorOperationsTest.
 */
package exiton;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import exiton.geom.Point;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Open, apply, save and rasterize through DesignManager, AppContext and the processor stand-in.
public class DesignManagerTest
{
	static File sFolder;
	static File sDesign;
	static DesignManager sManager;

	@BeforeAll
	static void setUp() throws Exception
	{
		TestApp.init();
		// The folder is removed and recreated, so files left by an earlier run cannot satisfy the
		// exists checks.
		sFolder = TestApp.folder("design");
		sDesign = SampleFiles.designPdf(sFolder);
		sManager = AppContext.getInstance().getDesignManager();
	}

	static List<String> names(DesignPageInfo page)
	{
		// Names come back in the order the page lists its separations.
		return page.getColorSeparations().stream().map(ColorSeparationInfo::getName).collect(Collectors.toList());
	}

	// loads the sample and applies the business card to its frame, the frame removed
	static DesignPageInfo loadAndApplyBusinessCard(boolean useBleed) throws Exception
	{
		sManager.loadDesign(sDesign);
		DesignInfo design = sManager.getDesignInfo();
		DesignPageInfo page = design.getPageInfo(0);
		BoundingBoxInfo frame = page.getBoundingBoxes().get(0);
		design.setProduct(frame.getProduct(), true);
		// The product's lower-left corner is placed at the frame's lower-left, (54, 20) on the
		// sample.
		page.setPageToProductOffset(new Point(frame.getRectangle().getLeft(), frame.getRectangle().getBottom()));
		// The frame is marked removed before applying, so its stroke is left out of the working
		// file; the test that scans the content stream depends on this.
		frame.setDeleted(true);
		sManager.applyProductToDesignPage(0, useBleed);
		page.setApplied(true);
		return page;
	}

	static PDRectangle[] boxes(String pdf) throws Exception
	{
		try (PDDocument doc = Loader.loadPDF(new File(pdf)))
		{
			PDPage page = doc.getPage(0);
			// Returns media, trim and bleed box in that order; the document is closed before the
			// boxes are used.
			return new PDRectangle[] {page.getMediaBox(), page.getTrimBox(), page.getBleedBox()};
		}
	}

	@Test
	void loadGivesPagesBoxesColorsRectanglesAndCropMarks() throws Exception
	{
		sManager.loadDesign(sDesign);
		DesignInfo design = sManager.getDesignInfo();
		assertEquals(2, design.getPagesCount());
		DesignPageInfo page = design.getPageInfo(0);
		// Rectangles print as left, bottom, width, height. The minimal bleed of 9 is the gap
		// between the trim box at 18 and the bleed box at 9.
		assertEquals("[18.00, 18.00, 360.00, 504.00]", page.getTrimBox().toString());
		assertEquals(9.0, page.getMinimalBleed(), 0.001);
		assertEquals(EColorMode.ProcessColor, page.getColorMode());
		assertEquals(EPageContentType.PureVectorContent, page.getContentType());
		assertEquals(List.of("Process", "Spot Red", "Gold"), names(page));
		assertEquals("ed1c24", page.getColorSeparations().get(1).getRgbHex());
		assertEquals(1.0, page.getColorSeparations().get(1).getColor().getM(), 0.001);
		// The text is set in Helvetica that is not embedded, which the page report is expected to
		// name.
		assertTrue(page.createHtmlReport().contains("Helvetica"));

		assertEquals(1, page.getBoundingBoxes().size());
		BoundingBoxInfo frame = page.getBoundingBoxes().get(0);
		assertEquals(EBoundingBoxType.Rectangle, frame.getType());
		assertEquals("[54.00, 20.00, 252.00, 144.00]", frame.getRectangle().toString());
		assertEquals("Business Card", frame.getProduct().getName());
		// Eight marks: two vertical lines at each of x 18 and 378 and two horizontal lines at each
		// of y 18 and 522.
		assertEquals(8, page.getCropMarks().size());
		assertTrue(new File(page.getWorkingPreviewFilePath()).exists());

		assertEquals(EColorMode.Grey, design.getPageInfo(1).getColorMode());
		assertEquals(List.of("Process"), names(design.getPageInfo(1)));
	}

	@Test
	void manualCropBoxFromTwoVerticalAndTwoHorizontalMarks() throws Exception
	{
		sManager.loadDesign(sDesign);
		DesignPageInfo page = sManager.getDesignInfo().getPageInfo(0);
		ManuallyCroppedBoundingBoxInfo box = page.getManuallyCroppedBoundingBox();
		// With no mark selected yet, the box reports itself as not selected.
		box.update();
		assertEquals("Manually Cropped Box (not selected)", box.toUserFriendlyString(EMeasureUnit.In));

		// Each point sits on the middle of a mark; for example (18, 4) is the lower vertical line
		// at x 18, which spans y 0..8. The last argument is passed as 2.
		page.getCropMarkAt(18, 4, 2).setSelected(true);
		page.getCropMarkAt(378, 536, 2).setSelected(true);
		page.getCropMarkAt(4, 18, 2).setSelected(true);
		// Three marks fix only three edges, so no rectangle exists until the fourth horizontal
		// mark at y 522 is chosen.
		assertFalse(page.hasCroppedRectangle());
		page.getCropMarkAt(392, 522, 2).setSelected(true);
		assertTrue(page.hasCroppedRectangle());
		box.update();
		// The selected marks span x 18..378 and y 18..522, giving the trim box again.
		assertEquals("[18.00, 18.00, 360.00, 504.00]", box.getRectangle().toString());
		assertEquals(EBoundingBoxType.CroppedBox, box.getType());
	}

	@Test
	void applyCropsToTheProductWithBleedAndDropsTheRemovedFrame() throws Exception
	{
		DesignPageInfo page = loadAndApplyBusinessCard(true);
		PDRectangle[] boxes = boxes(page.getWorkingFilePath());
		// With 9 pt bleed on each side the media becomes 252 + 18 = 270 by 144 + 18 = 162, and it
		// starts 9 pt left of the trim.
		assertEquals(270, boxes[0].getWidth(), 0.01);
		assertEquals(162, boxes[0].getHeight(), 0.01);
		assertEquals(252, boxes[1].getWidth(), 0.01);
		assertEquals(boxes[1].getLowerLeftX() - 9, boxes[0].getLowerLeftX(), 0.01);

		try (PDDocument doc = Loader.loadPDF(new File(page.getWorkingFilePath())))
		{
			List<Object> tokens = new PDFStreamParser(doc.getPage(0)).parse();
			for (int i = 0; i < tokens.size(); i++)
			{
				// A re operator takes x, y, width and height, so the token two places before it is
				// the width; only the frame is 252 wide, while the sample's squares are 100.
				if (tokens.get(i) instanceof Operator && ((Operator) tokens.get(i)).getName().equals("re"))
				{
					assertFalse(((COSNumber) tokens.get(i - 2)).floatValue() == 252f, "the frame is still drawn");
				}
			}
		}

		page = loadAndApplyBusinessCard(false);
		// Without bleed the media equals the 252 pt trim, and no side is reported as carrying
		// bleed.
		assertEquals(252, boxes(page.getWorkingFilePath())[0].getWidth(), 0.01);
		assertEquals("", page.getBleedSides());
	}

	@Test
	void savesThePageAsPdfEpsAndTifWithCropMarks() throws Exception
	{
		DesignPageInfo page = loadAndApplyBusinessCard(true);
		File pdf = new File(sFolder, "page.pdf");
		File plainPdf = new File(sFolder, "plain.pdf");
		File eps = new File(sFolder, "page.eps");
		File tif = new File(sFolder, "page.tif");
		// The third argument turns crop marks on; the last is the raster resolution, which only
		// the TIFF uses here.
		sManager.saveDesignPage(0, pdf.getPath(), true, 0);
		sManager.saveDesignPage(0, plainPdf.getPath(), false, 0);
		sManager.saveDesignPage(0, eps.getPath(), true, 0);
		sManager.saveDesignPage(0, tif.getPath(), true, 600);

		PDRectangle[] marked = boxes(pdf.getPath());
		// The marks add 30 pt on each side, 270 + 60 wide; the EPS bounding box and the TIFF use
		// the same 330 x 222.
		assertEquals(270 + 60, marked[0].getWidth(), 0.01);
		assertEquals(252, marked[1].getWidth(), 0.01);
		assertEquals(270, boxes(plainPdf.getPath())[0].getWidth(), 0.01);
		String epsText = Files.readString(eps.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
		assertTrue(epsText.startsWith("%!PS-Adobe-3.0 EPSF") && epsText.contains("%%BoundingBox: 0 0 330 222"));
		assertTiff(tif, 330, 222, 600);
		// the "Spot Red" square (page 160..260 x 40..140) lands 30 pt beyond the applied page's corner (45, 11)
		int rgb = ImageIO.read(tif).getRGB(200 * 600 / 72, (222 - 155) * 600 / 72);
		assertTrue((rgb >> 16 & 0xFF) > 200 && (rgb >> 8 & 0xFF) < 80, Integer.toHexString(rgb));
		// An extension the saver does not handle makes the save throw.
		assertThrows(Exception.class, () -> sManager.saveDesignPage(0, new File(sFolder, "page.png").getPath(), false, 0));
	}

	@Test
	void savesTheProcessedSeparationsOnly() throws Exception
	{
		DesignPageInfo page = loadAndApplyBusinessCard(true);
		List<ColorSeparationInfo> separations = page.getColorSeparations();
		for (ColorSeparationInfo separation : separations)
		{
			separation.setOutputFileName(new File(sFolder, "sep_" + separation.getName().replace(' ', '_') + ".tif").getPath());
		}
		// Gold is left unprocessed, so no file may be written for it.
		separations.get(2).setProcessed(false);
		sManager.saveSeparations(0, true, 600);
		assertTiff(new File(separations.get(1).getOutputFileName()), 330, 222, 600);
		// the process plate keeps its preview's mid tone: the process red at page (100, 100), 30 pt of marks around
		BufferedImage preview = ImageIO.read(new File(separations.get(0).getPreviewFileName()));
		double scale = separations.get(0).getPreviewFileDpi() / 72;
		// Preview point (55, 89) from the applied page's corner is page (100, 100), inside the
		// process red square; only band 0 is read.
		int tone = preview.getRaster().getSample((int) (55 * scale), preview.getHeight() - 1 - (int) (89 * scale), 0);
		BufferedImage saved = ImageIO.read(new File(separations.get(0).getOutputFileName()));
		assertTrue(tone > 40 && tone < 200, "tone " + tone);
		// With the 30 pt marks the same point sits at (85, 119) in the saved plate; its tone must
		// match the preview's within 2.
		assertEquals(tone, saved.getRaster().getSample(85 * 600 / 72, (222 - 119) * 600 / 72, 0), 2);
		assertFalse(new File(separations.get(2).getOutputFileName()).exists());

		for (ColorSeparationInfo separation : separations)
		{
			separation.setOutputFileName(separation.getOutputFileName().replace(".tif", ".eps"));
		}
		// The EPS plates are saved without marks and at dpi 0, which leaves them vector output.
		sManager.saveSeparations(0, false, 0);
		assertTrue(new File(separations.get(0).getOutputFileName()).length() > 0);
	}

	@Test
	void savesTheNormalizedFileAndRasterizesTheAppliedPage() throws Exception
	{
		loadAndApplyBusinessCard(true);
		File normalized = new File(sFolder, "normalized.pdf");
		sManager.saveNormalizedDesign(normalized);
		// The sample is already in normal form, so the normalized copy is expected to be
		// byte-identical to it.
		assertArrayEquals(Files.readAllBytes(sDesign.toPath()), Files.readAllBytes(normalized.toPath()));

		// as the program rasterizes: the page saved as TIFF, reopened
		File tif = new File(sFolder, "raster.tif");
		sManager.saveDesignPage(0, tif.getPath(), false, 600);
		// The TIFF saved without marks at 600 dpi reloads as a single raster page of the applied
		// 270 x 162 size at 600 dpi.
		sManager.loadDesign(tif);
		DesignPageInfo raster = sManager.getDesignInfo().getPageInfo(0);
		assertEquals(270, raster.getMediaBox().getWidth(), 0.05);
		assertEquals(162, raster.getMediaBox().getHeight(), 0.05);
		assertEquals(EPageContentType.SingleRasterContent, raster.getContentType());
		assertEquals(600, raster.getMinEffectiveRasterDpi(), 1);
	}

	@Test
	void anUnreadableFileFailsToLoad() throws Exception
	{
		File broken = new File(sFolder, "broken.pdf");
		Files.writeString(broken.toPath(), "not a pdf");
		assertThrows(Exception.class, () -> sManager.loadDesign(broken));
		// A failed load leaves no design loaded; the one loaded before it is not kept.
		assertNull(sManager.getDesignInfo());
	}

	// the size in points at the resolution, within a pixel
	static void assertTiff(File tif, double width, double height, int dpi) throws Exception
	{
		try (ImageInputStream in = ImageIO.createImageInputStream(tif))
		{
			ImageReader reader = ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_1.0");
			// The standard metadata gives the pixel size in millimetres, so 25.4 divided by it is
			// the dpi.
			double mm = Double.parseDouble(((IIOMetadataNode) root.getElementsByTagName("HorizontalPixelSize").item(0)).getAttribute("value"));
			assertEquals(dpi, (int) Math.round(25.4 / mm));
			// Points times dpi over 72 gives pixels; 330 pt at 600 dpi is 2750, allowed off by
			// one.
			assertEquals(width * dpi / 72, reader.getWidth(0), 1);
			assertEquals(height * dpi / 72, reader.getHeight(0), 1);
		}
	}
}
