/*
 * Writes the sample design with PDFBox into a given folder and returns the file. The spot helper
 * builds a Separation colour space whose tint runs linearly from no ink to the given CMYK. main
 * writes the same file into a folder named on the command line. Tests rely on the exact
 * coordinates here, such as squares at x 40, 160 and 270, the frame at (54, 20) and the marks at
 * 18 and 378, so changing any of them means changing those tests.
 */
package exiton;

import java.io.File;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDSeparation;

// Test inputs: a 2-page design. Page 1: media 396 x 540, bleed box 9 pt and trim box 18 pt inside it,
// process red, spots "Spot Red" and "Gold", a stroked 252 x 144 frame at (54, 20) (the business card),
// crop marks at the trim corners and text in non-embedded Helvetica. Page 2: process grey only.
public class SampleFiles
{
	public static File designPdf(File folder) throws Exception
	{
		File file = new File(folder, "design.pdf");
		try (PDDocument doc = new PDDocument())
		{
			PDPage page = new PDPage(new PDRectangle(396, 540));
			// The bleed box lies 9 pt inside the media edge and the trim box 18 pt inside, which
			// is where the loaded page's 9 pt minimal bleed comes from.
			page.setBleedBox(new PDRectangle(9, 9, 378, 522));
			page.setTrimBox(new PDRectangle(18, 18, 360, 504));
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page))
			{
				// Plain RGB red, which counts toward the process separation rather than a spot.
				cs.setNonStrokingColor(1f, 0f, 0f);
				cs.addRect(40, 40, 100, 100);
				cs.fill();
				// Tint 1 is the spot at full strength.
				cs.setNonStrokingColor(new PDColor(new float[] {1}, spot("Spot Red", 0, 1, 1, 0)));
				cs.addRect(160, 40, 100, 100);
				cs.fill();
				cs.setNonStrokingColor(new PDColor(new float[] {1}, spot("Gold", 0, 0.2f, 0.6f, 0.2f)));
				cs.addRect(270, 40, 100, 100);
				cs.fill();
				cs.setStrokingColor(0f);
				cs.setLineWidth(1);
				// The frame is only stroked, with a 1 pt line, so its re operator carries the 252
				// width the apply test looks for.
				cs.addRect(54, 20, 252, 144);
				cs.stroke();
				// Vertical 8 pt marks sit at the trim's x edges in the bottom and top margins; the
				// second loop places horizontal ones at the trim's y edges in the left and right
				// margins.
				for (float x : new float[] {18, 378})
				{
					line(cs, x, 0, x, 8);
					line(cs, x, 532, x, 540);
				}
				for (float y : new float[] {18, 522})
				{
					line(cs, 0, y, 8, y);
					line(cs, 388, y, 396, y);
				}
				cs.setNonStrokingColor(0f);
				cs.beginText();
				cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
				cs.newLineAtOffset(60, 200);
				cs.showText("ColorSplitter");
				cs.endText();
			}
			PDPage grey = new PDPage(new PDRectangle(396, 540));
			doc.addPage(grey);
			try (PDPageContentStream cs = new PDPageContentStream(doc, grey))
			{
				// A device grey fill, which makes the second page load in grey colour mode with a
				// single process separation.
				cs.setNonStrokingColor(0.5f);
				cs.addRect(50, 50, 200, 200);
				cs.fill();
				cs.setNonStrokingColor(0f);
				cs.addRect(100, 300, 100, 100);
				cs.fill();
			}
			doc.save(file);
		}
		return file;
	}

	static PDSeparation spot(String name, float c, float m, float y, float k) throws Exception
	{
		COSDictionary function = new COSDictionary();
		// A type 2 function over the domain 0..1 with C0 all zero, C1 the given CMYK and exponent
		// N = 1 interpolates linearly; a tint of 0.5 gives half of each component.
		function.setInt(COSName.FUNCTION_TYPE, 2);
		function.setItem(COSName.DOMAIN, floats(0, 1));
		function.setItem(COSName.C0, floats(0, 0, 0, 0));
		function.setItem(COSName.C1, floats(c, m, y, k));
		function.setItem(COSName.N, COSInteger.ONE);
		COSArray array = new COSArray();
		array.add(COSName.SEPARATION);
		// The spot's name becomes a PDF name, which is what the loader reports as the separation
		// name.
		array.add(COSName.getPDFName(name));
		array.add(COSName.DEVICECMYK);
		array.add(function);
		return new PDSeparation(array);
	}

	private static COSArray floats(float... values)
	{
		COSArray array = new COSArray();
		for (float v : values)
		{
			array.add(new COSFloat(v));
		}
		return array;
	}

	private static void line(PDPageContentStream cs, float x0, float y0, float x1, float y1) throws Exception
	{
		// Each mark is stroked on its own path.
		cs.moveTo(x0, y0);
		cs.lineTo(x1, y1);
		cs.stroke();
	}

	public static void main(String[] args) throws Exception
	{
		// args[0] is the folder that design.pdf is written into.
		designPdf(new File(args[0]));
	}
}
