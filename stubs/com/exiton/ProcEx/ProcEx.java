// Stand-in for the maker's document processor ProcEx.exe (not available; a renderer running Lua scripts).
// It picks its work by the file name of "lua_file" (see the contract in the README) and computes every
// output from its input: PDFBox for PDF, ImageIO for PNG/JPEG/TIFF, Ghostscript (gs) for PostScript.
// It prints nothing to stdout; messages go to stderr.
package com.exiton.ProcEx;

import com.exiton.Utils.TPathUtils;

import exiton.utils.FileUtils;
import exiton.utils.JsonUtils;

import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.common.function.PDFunction;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDSeparation;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

public class ProcEx
{
    public static void main(String[] args)
    {
        try
        {
            String input = null;
            for (int i = 0; i + 1 < args.length; i++)
            {
                if (args[i].equals("--input"))
                {
                    input = args[i + 1];
                }
            }
            Map<String, Object> params = JsonUtils.readDataFrom(input);
            String script = new File(str(params, "lua_file")).getName();
            System.err.println("ProcEx stand-in: " + script);
            new ProcEx().run(script, params);
            System.exit(0);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace(System.err);
            System.exit(1);
        }
    }

    void run(String script, Map<String, Object> p) throws Exception
    {
        switch (script)
        {
            case "loadDesign.lua":
                loadDesign(str(p, "document_file"), TPathUtils.CheckPathEnd(str(p, "output_dir")));
                break;
            case "applyProductToDesignPage.lua":
                applyProduct(p);
                break;
            case "saveDesignPageAsTif.lua":
                saveAsTif(str(p, "document_file"), str(p, "output_file"), (float) num(p, "dpi", 0), bool(p, "crop_marks"), ImageType.RGB);
                break;
            case "saveDesignPageAsEps.lua":
                saveAsEps(str(p, "document_file"), str(p, "output_file"), bool(p, "crop_marks"));
                break;
            case "saveSeparationsAsTif.lua":
                for (Map<String, Object> sep : list(p, "separations"))
                {
                    saveAsTif(str(sep, "document_file"), str(sep, "output_file"), (float) num(p, "dpi", 0), bool(sep, "crop_marks"), ImageType.GRAY);
                }
                break;
            case "saveSeparationsAsEps.lua":
                for (Map<String, Object> sep : list(p, "separations"))
                {
                    saveAsEps(str(sep, "document_file"), str(sep, "output_file"), bool(sep, "crop_marks"));
                }
                break;
            case "mergeSpotColors.lua":
                replaceSpot(p, str(p, "src_spot_color"), null, "_merge_");
                break;
            case "changeSpotColor.lua":
                replaceSpot(p, str(p, "from_color_name"), separationArray(str(p, "to_color_name"), COSName.DEVICECMYK,
                        new float[] {(float) num(p, "to_color_c", 0), (float) num(p, "to_color_m", 0), (float) num(p, "to_color_y", 0), (float) num(p, "to_color_k", 0)}), "_chsc_");
                break;
            case "updateProcessSeparation.lua":
                updateProcessSeparation(p);
                break;
            case "splitProcessColor.lua":
                splitProcessColor(p);
                break;
            default:
                throw new Exception("Unknown script " + script);
        }
    }

    // ---------------------------------------------------------------- scripts

    private void loadDesign(String documentFile, String outputDir) throws Exception
    {
        File source = new File(documentFile);
        String base = FileUtils.getBaseName(documentFile);
        String ext = TPathUtils.GetExtension(documentFile).toLowerCase();
        File prepared = new File(outputDir + base + "_" + mUid + ".pdf");
        if (ext.equals("pdf"))
        {
            try (PDDocument check = Loader.loadPDF(source))
            {
                check.getNumberOfPages();
            }
            Files.copy(source.toPath(), prepared.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        else if (ext.equals("ps") || ext.equals("eps"))
        {
            ghostscript("-sDEVICE=pdfwrite", "-dEPSCrop", "-sOutputFile=" + prepared.getPath(), source.getPath());
        }
        else if (Arrays.asList("png", "jpg", "jpeg", "tif", "tiff").contains(ext))
        {
            imageToPdf(source, ext, prepared);
        }
        else
        {
            throw new Exception("Unsupported file type: " + documentFile);
        }

        List<Object> pages = new ArrayList<>();
        try (PDDocument doc = Loader.loadPDF(prepared))
        {
            for (int i = 0; i < doc.getNumberOfPages(); i++)
            {
                File pageFile = new File(outputDir + base + "_" + mUid + "_p" + i + ".pdf");
                try (PDDocument single = new PDDocument())
                {
                    single.importPage(doc.getPage(i));
                    single.save(pageFile);
                }
                pages.add(pageRecord(pageFile, outputDir, true, -1));
            }
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("pages_count", pages.size());
        result.put("prepared_file_path", prepared.getAbsolutePath());
        result.put("pages", pages);
        writeJson(outputDir + base + ".json", result);
    }

    private void applyProduct(Map<String, Object> p) throws Exception
    {
        String documentFile = str(p, "document_file");
        String tempDir = TPathUtils.CheckPathEnd(str(p, "temp_dir"));
        int pageIdx = (int) num(p, "page_idx", 0);
        Map<String, Object> rect = map(p, "product_rect");
        double bleed = num(p, "product_bleed", 0);
        Set<String> removeIds = new HashSet<>();
        if (p.get("remove_ids") instanceof List)
        {
            for (Object id : (List<?>) p.get("remove_ids"))
            {
                removeIds.add(id.toString());
            }
        }

        String base = FileUtils.getBaseName(documentFile);
        File pageFile = new File(tempDir + base + "_apply_" + pageIdx + "_" + mUid + ".pdf");
        try (PDDocument doc = Loader.loadPDF(new File(documentFile)); PDDocument out = new PDDocument())
        {
            PDPage source = doc.getPage(pageIdx);
            PDRectangle media = source.getMediaBox();
            PDPage page = out.importPage(source);
            if (!removeIds.isEmpty())
            {
                PageAnalyzer analyzer = new PageAnalyzer(source);
                analyzer.processPage(source);
                Set<Integer> removeRe = new HashSet<>();
                for (Map<String, Object> r : analyzer.mRectangles)
                {
                    if (removeIds.contains(r.get("id")) && (Integer) r.get("re") >= 0)
                    {
                        removeRe.add((Integer) r.get("re"));
                    }
                }
                removeRectangles(out, source, page, removeRe);
            }

            float x = (float) (num(rect, "x", 0) + media.getLowerLeftX());
            float y = (float) (num(rect, "y", 0) + media.getLowerLeftY());
            float w = (float) num(rect, "width", 0);
            float h = (float) num(rect, "height", 0);
            float b = (float) bleed;
            PDRectangle trim = new PDRectangle(x, y, w, h);
            PDRectangle box = new PDRectangle(x - b, y - b, w + 2 * b, h + 2 * b);
            page.setMediaBox(box);
            page.setCropBox(box);
            page.setBleedBox(box);
            page.setTrimBox(trim);
            page.getCOSObject().removeItem(COSName.ART_BOX);
            out.save(pageFile);
        }

        Map<String, Object> record = pageRecord(pageFile, tempDir, false, bleed);
        writeJson(tempDir + base + "_apply_" + pageIdx + ".json", record);
    }

    private void saveAsTif(String documentFile, String outputFile, float dpi, boolean cropMarks, ImageType type) throws Exception
    {
        try (PDDocument doc = open(documentFile, cropMarks))
        {
            if (dpi <= 0)
            {
                dpi = ownResolution(doc.getPage(0));
            }
            // a hair above the scale, so that float rounding does not lose the last pixel
            BufferedImage image = renderer(doc).renderImage(0, dpi / 72f * 1.00001f, type);
            writeTiff(image, dpi, new File(outputFile));
        }
    }

    private void saveAsEps(String documentFile, String outputFile, boolean cropMarks) throws Exception
    {
        String ext = TPathUtils.GetExtension(outputFile).toLowerCase();
        File pdf = new File(documentFile);
        File temp = null;
        if (cropMarks)
        {
            temp = new File(tempFolder(), "procex_" + mUid + ".pdf");
            try (PDDocument doc = open(documentFile, true))
            {
                doc.save(temp);
            }
            pdf = temp;
        }
        try
        {
            if (ext.equals("pdf"))
            {
                Files.copy(pdf.toPath(), new File(outputFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            else if (ext.equals("eps") || ext.equals("ps"))
            {
                ghostscript(ext.equals("eps") ? "-sDEVICE=eps2write" : "-sDEVICE=ps2write", "-sOutputFile=" + outputFile, pdf.getPath());
                if (ext.equals("eps"))
                {
                    pageBoundingBox(pdf, new File(outputFile));
                }
            }
            else
            {
                throw new Exception("Invalid extension to save: " + ext);
            }
        }
        finally
        {
            if (temp != null)
            {
                temp.delete();
            }
        }
    }

    // merge (replacement == null: the destination spot's own colour space) and change
    private void replaceSpot(Map<String, Object> p, String from, COSArray replacement, String tag) throws Exception
    {
        String documentFile = str(p, "document_file");
        String tempDir = TPathUtils.CheckPathEnd(str(p, "temp_dir"));
        int pageIdx = (int) num(p, "page_idx", 0);
        String base = FileUtils.getBaseName(documentFile);
        File pageFile = new File(tempDir + base + tag + pageIdx + "_" + mUid + ".pdf");
        try (PDDocument doc = Loader.loadPDF(new File(documentFile)))
        {
            COSDictionary resources = doc.getPage(0).getCOSObject().getCOSDictionary(COSName.RESOURCES);
            if (replacement == null)
            {
                String to = str(p, "dst_spot_color");
                for (SpotColor spot : collectSpots(doc.getPage(0)))
                {
                    if (spot.mName.equals(to))
                    {
                        replacement = spot.mSpace.getCOSObject() instanceof COSArray ? (COSArray) spot.mSpace.getCOSObject() : null;
                    }
                }
                if (replacement == null)
                {
                    throw new Exception("No spot color " + to);
                }
            }
            replaceSeparation(resources, from, replacement, new HashSet<>());
            doc.save(pageFile);
        }
        writeJson(tempDir + base + tag + pageIdx + ".json", pageRecord(pageFile, tempDir, false, -1));
    }

    private void updateProcessSeparation(Map<String, Object> p) throws Exception
    {
        String documentFile = str(p, "document_file");
        String tempDir = TPathUtils.CheckPathEnd(str(p, "temp_dir"));
        int pageIdx = (int) num(p, "page_idx", 0);
        Set<String> names = new HashSet<>(strings(p, "spot_colors"));
        String base = FileUtils.getBaseName(documentFile);
        try (PDDocument doc = Loader.loadPDF(new File(documentFile)))
        {
            PDPage page = doc.getPage(0);
            float dpi = previewDpi(page);
            List<SpotColor> spots = collectSpots(page);
            BufferedImage render = renderer(doc).renderImageWithDPI(0, dpi, ImageType.RGB);
            int[] classes = classify(render, spots);
            BufferedImage plate = new BufferedImage(render.getWidth(), render.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            for (int i = 0; i < classes.length; i++)
            {
                int c = classes[i] >> 8;
                boolean ink = c == PROCESS || (c > 0 && names.contains(spots.get(c - 1).mName));
                setGray(plate, i, ink ? luminance(render.getRGB(i % render.getWidth(), i / render.getWidth())) : 255);
            }
            Map<String, Object> record = plateRecord(page, plate, "Process", tempDir + base + "_updproc_" + pageIdx + "_" + mUid, dpi);
            writeJson(tempDir + base + "_updproc_" + pageIdx + ".json", record);
        }
    }

    private void splitProcessColor(Map<String, Object> p) throws Exception
    {
        String processFile = str(p, "process_file");
        String tempDir = TPathUtils.CheckPathEnd(str(p, "temp_dir"));
        int pageIdx = (int) num(p, "page_idx", 0);
        int numColors = Math.max(1, (int) num(p, "num_colors", 1));
        Set<String> ignore = new HashSet<>(strings(p, "ignore_colors"));
        String base = FileUtils.getBaseName(processFile);
        File pageFile = new File(tempDir + base + "_split_" + pageIdx + "_" + mUid + ".pdf");

        try (PDDocument doc = Loader.loadPDF(new File(str(p, "page_file"))); PDDocument out = new PDDocument())
        {
            PDPage source = doc.getPage(0);
            float dpi = previewDpi(source);
            List<SpotColor> spots = collectSpots(source);
            BufferedImage render = renderer(doc).renderImageWithDPI(0, dpi, ImageType.RGB);
            int width = render.getWidth();
            int height = render.getHeight();
            int[] classes = classify(render, spots);

            // the process content: everything not painted in a kept spot colour
            Map<Integer, Integer> histogram = new HashMap<>();
            boolean grey = true;
            for (int i = 0; i < classes.length; i++)
            {
                int c = classes[i] >> 8;
                if (c == PROCESS || (c > 0 && !ignore.contains(spots.get(c - 1).mName)))
                {
                    int rgb = render.getRGB(i % width, i / width) & 0xFFFFFF;
                    histogram.merge(rgb, 1, Integer::sum);
                    grey &= isNeutral(rgb);
                }
            }

            List<String> newNames = new ArrayList<>();
            List<int[]> colors = grey && numColors == 1 ? new ArrayList<>(List.of(new int[] {0, 0, 0})) : clusters(histogram, numColors);
            if (grey && numColors == 1)
            {
                newNames.add("Black");
            }
            else
            {
                for (int i = 0; i < colors.size(); i++)
                {
                    newNames.add("Spot Color " + (i + 1));
                }
            }
            for (int i = 0; i < newNames.size(); i++)
            {
                String name = newNames.get(i);
                while (nameUsed(name, spots, newNames, i))
                {
                    name = name + "+";
                }
                newNames.set(i, name);
            }

            // one tint plane per colour: kept spots first, then the new ones
            List<COSArray> spaces = new ArrayList<>();
            List<byte[]> planes = new ArrayList<>();
            Map<Integer, Integer> keptIndex = new HashMap<>();
            for (int s = 0; s < spots.size(); s++)
            {
                SpotColor spot = spots.get(s);
                if (ignore.contains(spot.mName))
                {
                    keptIndex.put(s + 1, planes.size());
                    spaces.add(separationArray(spot.mName, COSName.DEVICECMYK, spot.mCmyk));
                    planes.add(new byte[width * height]);
                }
            }
            int firstNew = planes.size();
            for (int i = 0; i < colors.size(); i++)
            {
                int[] c = colors.get(i);
                spaces.add(separationArray(newNames.get(i), COSName.DEVICERGB, new float[] {c[0] / 255f, c[1] / 255f, c[2] / 255f}));
                planes.add(new byte[width * height]);
            }
            Map<Integer, int[]> assignment = new HashMap<>();
            for (int i = 0; i < classes.length; i++)
            {
                int c = classes[i] >> 8;
                if (keptIndex.containsKey(c))
                {
                    planes.get(keptIndex.get(c))[i] = (byte) (classes[i] & 0xFF);
                }
                else if (c != WHITE)
                {
                    int rgb = render.getRGB(i % width, i / width) & 0xFFFFFF;
                    int[] a = assignment.computeIfAbsent(rgb, k -> nearestTint(k, colors));
                    planes.get(firstNew + a[0])[i] = (byte) a[1];
                }
            }

            PDRectangle media = source.getMediaBox();
            PDPage page = new PDPage(new PDRectangle(media.getWidth(), media.getHeight()));
            copyBoxes(source, page);
            out.addPage(page);
            PDExtendedGraphicsState multiply = new PDExtendedGraphicsState();
            multiply.setBlendMode(BlendMode.MULTIPLY);
            try (PDPageContentStream cs = new PDPageContentStream(out, page))
            {
                cs.setGraphicsStateParameters(multiply);
                for (int i = 0; i < planes.size(); i++)
                {
                    PDImageXObject image = new PDImageXObject(out, new ByteArrayInputStream(deflate(planes.get(i))), COSName.FLATE_DECODE,
                            width, height, 8, new PDSeparation(spaces.get(i)));
                    cs.drawImage(image, 0, 0, media.getWidth(), media.getHeight());
                }
            }
            out.save(pageFile);
        }
        writeJson(tempDir + base + "_split_" + pageIdx + ".json", pageRecord(pageFile, tempDir, false, -1));
    }

    // ---------------------------------------------------------------- the page record

    private Map<String, Object> pageRecord(File pageFile, String outDir, boolean withBoxes, double bleed) throws Exception
    {
        Map<String, Object> record = new LinkedHashMap<>();
        try (PDDocument doc = Loader.loadPDF(pageFile))
        {
            PDPage page = doc.getPage(0);
            PageAnalyzer analyzer = new PageAnalyzer(page);
            analyzer.processPage(page);

            float dpi = previewDpi(page);
            BufferedImage render = renderer(doc).renderImageWithDPI(0, dpi, ImageType.RGB);
            String base = outDir + FileUtils.getBaseName(pageFile.getPath());
            File preview = new File(base + "_preview.png");
            ImageIO.write(render, "png", preview);

            record.put("output_file_name", pageFile.getAbsolutePath());
            record.put("preview_file_name", preview.getAbsolutePath());
            record.put("preview_file_dpi", (double) dpi);
            record.put("is_empty", !analyzer.mPainted);
            record.put("has_fonts", !analyzer.mFonts.isEmpty());
            if (!analyzer.mNonEmbeddedFonts.isEmpty())
            {
                record.put("nonembedded_fonts", String.join(";", analyzer.mNonEmbeddedFonts));
            }
            record.put("use_jpeg", analyzer.mUseJpeg);
            record.put("use_jpeg2000", analyzer.mUseJpeg2000);
            record.put("content_type", (analyzer.mHasImages ? 1 : 0) + (analyzer.mHasVector ? 2 : 0));
            record.put("min_effective_raster_dpi", analyzer.mMinDpi == Double.MAX_VALUE ? 0.0 : analyzer.mMinDpi);

            List<SpotColor> spots = collectSpots(page);
            int[] classes = classify(render, spots);
            record.put("used_colors", usedColors(page, render, classes, spots, base, dpi));

            if (bleed >= 0)
            {
                record.put("bleeds", bleedSides(render, classes, bleed * dpi / 72));
            }
            if (withBoxes)
            {
                PDRectangle media = page.getMediaBox();
                COSDictionary dict = page.getCOSObject();
                record.put("media_box", rect(0, 0, media.getWidth(), media.getHeight()));
                putBox(record, "trim_box", dict, COSName.TRIM_BOX, page.getTrimBox(), media);
                putBox(record, "bleed_box", dict, COSName.BLEED_BOX, page.getBleedBox(), media);
                putBox(record, "art_box", dict, COSName.ART_BOX, page.getArtBox(), media);
                putBox(record, "crop_box", dict, COSName.CROP_BOX, page.getCropBox(), media);
                List<Object> rectangles = new ArrayList<>();
                for (Map<String, Object> r : analyzer.mRectangles)
                {
                    Map<String, Object> item = new LinkedHashMap<>(r);
                    item.remove("re");
                    rectangles.add(item);
                }
                record.put("rectangles", rectangles);
                record.put("crop_marks", new ArrayList<Object>(analyzer.mCropMarks));
            }
        }
        return record;
    }

    private Map<String, Object> usedColors(PDPage page, BufferedImage render, int[] classes, List<SpotColor> spots, String base, float dpi) throws Exception
    {
        int width = render.getWidth();
        BufferedImage[] plates = new BufferedImage[spots.size() + 1];
        boolean hasProcess = false;
        boolean hasSpot = false;
        boolean neutral = true;
        boolean black = true;
        int[] white = new int[width * render.getHeight()];
        Arrays.fill(white, 255);
        for (int i = 0; i < plates.length; i++)
        {
            plates[i] = new BufferedImage(width, render.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            plates[i].getRaster().setSamples(0, 0, width, render.getHeight(), 0, white);
        }
        for (int i = 0; i < classes.length; i++)
        {
            int c = classes[i] >> 8;
            if (c == PROCESS)
            {
                int rgb = render.getRGB(i % width, i / width) & 0xFFFFFF;
                hasProcess = true;
                neutral &= isNeutral(rgb);
                black &= isNeutral(rgb) && luminance(rgb) <= 48;
                setGray(plates[0], i, luminance(rgb));
            }
            else if (c > 0)
            {
                hasSpot = true;
                setGray(plates[c], i, 255 - (classes[i] & 0xFF));
            }
        }

        List<Object> records = new ArrayList<>();
        if (hasProcess)
        {
            records.add(plateRecord(page, plates[0], "Process", base + "_process", dpi));
        }
        for (int s = 0; s < spots.size(); s++)
        {
            SpotColor spot = spots.get(s);
            Map<String, Object> record = plateRecord(page, plates[s + 1], spot.mName, base + "_spot" + (s + 1), dpi);
            record.put("c", (double) spot.mCmyk[0]);
            record.put("m", (double) spot.mCmyk[1]);
            record.put("y", (double) spot.mCmyk[2]);
            record.put("k", (double) spot.mCmyk[3]);
            record.put("rgbhex", String.format("%02x%02x%02x", spot.mRgb[0], spot.mRgb[1], spot.mRgb[2]));
            records.add(record);
        }

        Map<String, Object> used = new LinkedHashMap<>();
        used.put("color_mode", hasProcess ? (neutral ? (black ? 3 : 2) : 1) : (hasSpot ? 5 : 0));
        used.put("spot_colors", records);
        return used;
    }

    // a plate: PNG preview and a one-page PDF of the page's size holding the plate image
    private Map<String, Object> plateRecord(PDPage page, BufferedImage plate, String name, String base, float dpi) throws Exception
    {
        File png = new File(base + "_plate.png");
        File pdf = new File(base + "_plate.pdf");
        ImageIO.write(plate, "png", png);
        PDRectangle media = page.getMediaBox();
        try (PDDocument doc = new PDDocument())
        {
            PDPage platePage = new PDPage(new PDRectangle(media.getWidth(), media.getHeight()));
            copyBoxes(page, platePage);
            doc.addPage(platePage);
            try (PDPageContentStream cs = new PDPageContentStream(doc, platePage))
            {
                cs.drawImage(grayImage(doc, plate), 0, 0, media.getWidth(), media.getHeight());
            }
            doc.save(pdf);
        }
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("name", name);
        record.put("output_file_name", pdf.getAbsolutePath());
        record.put("preview_file_name", png.getAbsolutePath());
        record.put("preview_file_dpi", (double) dpi);
        return record;
    }

    private static String bleedSides(BufferedImage render, int[] classes, double bleedPx)
    {
        int strip = (int) Math.floor(bleedPx);
        if (strip <= 0)
        {
            return "";
        }
        int width = render.getWidth();
        int height = render.getHeight();
        boolean l = false, r = false, t = false, b = false;
        for (int i = 0; i < classes.length; i++)
        {
            if ((classes[i] >> 8) != WHITE)
            {
                int x = i % width;
                int y = i / width;
                l |= x < strip;
                r |= x >= width - strip;
                t |= y < strip;
                b |= y >= height - strip;
            }
        }
        return (l ? "l" : "") + (r ? "r" : "") + (t ? "t" : "") + (b ? "b" : "");
    }

    // ---------------------------------------------------------------- colours

    private static final int WHITE = -1;
    private static final int PROCESS = 0;

    static class SpotColor
    {
        String mName;
        PDColorSpace mSpace;
        float[] mCmyk;
        int[] mRgb;
        int[][] mCurve;
    }

    // The Separation colour spaces of the page: its resources, its forms', images' and shadings'
    private static List<SpotColor> collectSpots(PDPage page) throws IOException
    {
        Map<String, SpotColor> spots = new LinkedHashMap<>();
        collectSpots(page.getResources(), spots, new HashSet<>());
        return new ArrayList<>(spots.values());
    }

    private static void collectSpots(PDResources res, Map<String, SpotColor> spots, Set<COSBase> visited) throws IOException
    {
        if (res == null || !visited.add(res.getCOSObject()))
        {
            return;
        }
        for (COSName name : res.getColorSpaceNames())
        {
            addSpot(res.getColorSpace(name), spots);
        }
        for (COSName name : res.getShadingNames())
        {
            PDShading shading = res.getShading(name);
            if (shading != null)
            {
                addSpot(shading.getColorSpace(), spots);
            }
        }
        for (COSName name : res.getXObjectNames())
        {
            PDXObject x = res.getXObject(name);
            if (x instanceof PDFormXObject)
            {
                collectSpots(((PDFormXObject) x).getResources(), spots, visited);
            }
            else if (x instanceof PDImageXObject && !((PDImageXObject) x).isStencil())
            {
                addSpot(((PDImageXObject) x).getColorSpace(), spots);
            }
        }
    }

    private static void addSpot(PDColorSpace space, Map<String, SpotColor> spots) throws IOException
    {
        if (!(space instanceof PDSeparation))
        {
            return;
        }
        PDSeparation sep = (PDSeparation) space;
        String name = sep.getColorantName();
        if (name.equals("All") || name.equals("None") || spots.containsKey(name))
        {
            return;
        }
        SpotColor spot = new SpotColor();
        spot.mName = name;
        spot.mSpace = sep;
        spot.mRgb = toRgb(sep, 1);
        if (sep.getAlternateColorSpace() instanceof PDDeviceCMYK)
        {
            COSArray array = (COSArray) sep.getCOSObject();
            spot.mCmyk = PDFunction.create(array.getObject(3)).eval(new float[] {1});
        }
        else
        {
            spot.mCmyk = rgbToCmyk(spot.mRgb);
        }
        spot.mCurve = new int[33][];
        for (int i = 0; i <= 32; i++)
        {
            spot.mCurve[i] = toRgb(sep, i / 32f);
        }
        spots.put(name, spot);
    }

    private static int[] toRgb(PDSeparation sep, float tint) throws IOException
    {
        float[] rgb = sep.toRGB(new float[] {tint});
        return new int[] {Math.round(rgb[0] * 255), Math.round(rgb[1] * 255), Math.round(rgb[2] * 255)};
    }

    // Per pixel: (class << 8) | tint, class WHITE, PROCESS or 1 + spot index. A pixel belongs to a spot
    // at tint t when it lies near the line (or the rendered tint curve) from white to the spot's colour.
    private static int[] classify(BufferedImage render, List<SpotColor> spots)
    {
        int width = render.getWidth();
        int[] pixels = render.getRGB(0, 0, width, render.getHeight(), null, 0, width);
        int[] classes = new int[pixels.length];
        Map<Integer, Integer> cache = new HashMap<>();
        for (int i = 0; i < pixels.length; i++)
        {
            classes[i] = cache.computeIfAbsent(pixels[i] & 0xFFFFFF, rgb -> classifyColor(rgb, spots));
        }
        return classes;
    }

    private static int classifyColor(int rgb, List<SpotColor> spots)
    {
        int[] p = {(rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF};
        if (p[0] >= 250 && p[1] >= 250 && p[2] >= 250)
        {
            return WHITE << 8;
        }
        double best = 24;
        int result = PROCESS << 8;
        for (int s = 0; s < spots.size(); s++)
        {
            SpotColor spot = spots.get(s);
            double[] line = lineTint(p, spot.mRgb);
            if (line[1] < best && line[0] > 0)
            {
                best = line[1];
                result = ((s + 1) << 8) | tintByte(line[0]);
            }
            for (int i = 1; i < spot.mCurve.length; i++)
            {
                double d = distance(p, spot.mCurve[i]);
                if (d < best)
                {
                    best = d;
                    result = ((s + 1) << 8) | tintByte(i / 32.0);
                }
            }
        }
        return result;
    }

    // {tint, distance} of a colour against the line from white to the colour c
    private static double[] lineTint(int[] p, int[] c)
    {
        double[] d = {255 - p[0], 255 - p[1], 255 - p[2]};
        double[] s = {255 - c[0], 255 - c[1], 255 - c[2]};
        double ss = s[0] * s[0] + s[1] * s[1] + s[2] * s[2];
        if (ss < 1)
        {
            return new double[] {0, Double.MAX_VALUE};
        }
        double t = Math.max(0, Math.min(1, (d[0] * s[0] + d[1] * s[1] + d[2] * s[2]) / ss));
        double e0 = d[0] - t * s[0], e1 = d[1] - t * s[1], e2 = d[2] - t * s[2];
        return new double[] {t, Math.sqrt(e0 * e0 + e1 * e1 + e2 * e2)};
    }

    private static int tintByte(double t)
    {
        return (int) Math.round(Math.max(0, Math.min(1, t)) * 255);
    }

    private static double distance(int[] a, int[] b)
    {
        double d0 = a[0] - b[0], d1 = a[1] - b[1], d2 = a[2] - b[2];
        return Math.sqrt(d0 * d0 + d1 * d1 + d2 * d2);
    }

    private static boolean isNeutral(int rgb)
    {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) <= 8;
    }

    private static int luminance(int rgb)
    {
        return (int) Math.round(0.299 * ((rgb >> 16) & 0xFF) + 0.587 * ((rgb >> 8) & 0xFF) + 0.114 * (rgb & 0xFF));
    }

    private static float[] rgbToCmyk(int[] rgb)
    {
        float r = rgb[0] / 255f, g = rgb[1] / 255f, b = rgb[2] / 255f;
        float k = 1 - Math.max(r, Math.max(g, b));
        if (k >= 1)
        {
            return new float[] {0, 0, 0, 1};
        }
        return new float[] {(1 - r - k) / (1 - k), (1 - g - k) / (1 - k), (1 - b - k) / (1 - k), k};
    }

    private static void setGray(BufferedImage image, int i, int value)
    {
        image.getRaster().setSample(i % image.getWidth(), i / image.getWidth(), 0, value);
    }

    // Weighted k-means over the distinct colours; each cluster's colour is its member with the most ink
    // along the cluster's mean, so that every member is that colour at a tint up to 1.
    private static List<int[]> clusters(Map<Integer, Integer> histogram, int k)
    {
        List<int[]> colors = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : histogram.entrySet())
        {
            int rgb = e.getKey();
            colors.add(new int[] {(rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF});
            weights.add(e.getValue());
        }
        List<double[]> centers = new ArrayList<>();
        if (colors.isEmpty())
        {
            return new ArrayList<>();
        }
        int first = 0;
        for (int i = 1; i < colors.size(); i++)
        {
            if (weights.get(i) > weights.get(first))
            {
                first = i;
            }
        }
        centers.add(toDouble(colors.get(first)));
        while (centers.size() < Math.min(k, colors.size()))
        {
            int far = -1;
            double farDist = -1;
            for (int i = 0; i < colors.size(); i++)
            {
                double d = Double.MAX_VALUE;
                for (double[] c : centers)
                {
                    d = Math.min(d, distance(colors.get(i), c));
                }
                if (d > farDist)
                {
                    farDist = d;
                    far = i;
                }
            }
            if (farDist <= 0)
            {
                break;
            }
            centers.add(toDouble(colors.get(far)));
        }
        int[] member = new int[colors.size()];
        for (int iter = 0; iter < 20; iter++)
        {
            for (int i = 0; i < colors.size(); i++)
            {
                double best = Double.MAX_VALUE;
                for (int c = 0; c < centers.size(); c++)
                {
                    double d = distance(colors.get(i), centers.get(c));
                    if (d < best)
                    {
                        best = d;
                        member[i] = c;
                    }
                }
            }
            double[][] sums = new double[centers.size()][4];
            for (int i = 0; i < colors.size(); i++)
            {
                for (int j = 0; j < 3; j++)
                {
                    sums[member[i]][j] += colors.get(i)[j] * (double) weights.get(i);
                }
                sums[member[i]][3] += weights.get(i);
            }
            for (int c = 0; c < centers.size(); c++)
            {
                if (sums[c][3] > 0)
                {
                    centers.set(c, new double[] {sums[c][0] / sums[c][3], sums[c][1] / sums[c][3], sums[c][2] / sums[c][3]});
                }
            }
        }
        List<int[]> result = new ArrayList<>();
        for (int c = 0; c < centers.size(); c++)
        {
            int[] mean = {(int) Math.round(centers.get(c)[0]), (int) Math.round(centers.get(c)[1]), (int) Math.round(centers.get(c)[2])};
            int[] strongest = null;
            double most = -1;
            for (int i = 0; i < colors.size(); i++)
            {
                if (member[i] == c)
                {
                    int[] p = colors.get(i);
                    double ink = (255 - p[0]) * (255.0 - mean[0]) + (255 - p[1]) * (255.0 - mean[1]) + (255 - p[2]) * (255.0 - mean[2]);
                    if (ink > most)
                    {
                        most = ink;
                        strongest = p;
                    }
                }
            }
            if (strongest != null)
            {
                result.add(strongest);
            }
        }
        return result;
    }

    private static double distance(int[] a, double[] b)
    {
        double d0 = a[0] - b[0], d1 = a[1] - b[1], d2 = a[2] - b[2];
        return Math.sqrt(d0 * d0 + d1 * d1 + d2 * d2);
    }

    private static double[] toDouble(int[] c)
    {
        return new double[] {c[0], c[1], c[2]};
    }

    // {index of the nearest colour line, tint byte}
    private static int[] nearestTint(int rgb, List<int[]> colors)
    {
        int[] p = {(rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF};
        int best = 0;
        double[] bestLine = {0, Double.MAX_VALUE};
        for (int i = 0; i < colors.size(); i++)
        {
            double[] line = lineTint(p, colors.get(i));
            if (line[1] < bestLine[1])
            {
                bestLine = line;
                best = i;
            }
        }
        if (colors.size() == 1 && isNeutral(rgb) && colors.get(0)[0] == 0 && colors.get(0)[1] == 0 && colors.get(0)[2] == 0)
        {
            return new int[] {0, 255 - luminance(rgb)};
        }
        return new int[] {best, tintByte(bestLine[0])};
    }

    private static boolean nameUsed(String name, List<SpotColor> spots, List<String> newNames, int index)
    {
        for (SpotColor spot : spots)
        {
            if (spot.mName.equalsIgnoreCase(name))
            {
                return true;
            }
        }
        for (int i = 0; i < index; i++)
        {
            if (newNames.get(i).equalsIgnoreCase(name))
            {
                return true;
            }
        }
        return false;
    }

    // [/Separation /name /alternate {type 2 function from white to the given alternate colour}]
    private static COSArray separationArray(String name, COSName alternate, float[] color)
    {
        COSDictionary function = new COSDictionary();
        function.setInt(COSName.FUNCTION_TYPE, 2);
        function.setItem(COSName.DOMAIN, floats(0, 1));
        float[] zero = new float[color.length];
        if (COSName.DEVICERGB.equals(alternate))
        {
            Arrays.fill(zero, 1);
        }
        function.setItem(COSName.C0, floats(zero));
        function.setItem(COSName.C1, floats(color));
        function.setItem(COSName.N, COSInteger.ONE);
        COSArray array = new COSArray();
        array.add(COSName.SEPARATION);
        array.add(COSName.getPDFName(name));
        array.add(alternate);
        array.add(function);
        return array;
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

    private static boolean isSeparationNamed(COSBase base, String name)
    {
        if (base instanceof COSArray && ((COSArray) base).size() >= 4)
        {
            COSArray array = (COSArray) base;
            return COSName.SEPARATION.equals(array.getObject(0)) && array.getObject(1) instanceof COSName
                    && ((COSName) array.getObject(1)).getName().equals(name);
        }
        return false;
    }

    // Every colour space named "name" in the resources (and those of forms, images, shadings) becomes "replacement"
    private static void replaceSeparation(COSDictionary resources, String name, COSArray replacement, Set<COSBase> visited)
    {
        if (resources == null || !visited.add(resources))
        {
            return;
        }
        COSDictionary spaces = resources.getCOSDictionary(COSName.COLORSPACE);
        if (spaces != null)
        {
            for (COSName key : spaces.keySet())
            {
                if (isSeparationNamed(spaces.getDictionaryObject(key), name))
                {
                    spaces.setItem(key, replacement);
                }
            }
        }
        COSDictionary shadings = resources.getCOSDictionary(COSName.SHADING);
        if (shadings != null)
        {
            for (COSName key : shadings.keySet())
            {
                COSBase shading = shadings.getDictionaryObject(key);
                if (shading instanceof COSDictionary && isSeparationNamed(((COSDictionary) shading).getDictionaryObject(COSName.COLORSPACE), name))
                {
                    ((COSDictionary) shading).setItem(COSName.COLORSPACE, replacement);
                }
            }
        }
        COSDictionary xobjects = resources.getCOSDictionary(COSName.XOBJECT);
        if (xobjects != null)
        {
            for (COSName key : xobjects.keySet())
            {
                COSBase x = xobjects.getDictionaryObject(key);
                if (x instanceof COSStream)
                {
                    COSStream stream = (COSStream) x;
                    if (isSeparationNamed(stream.getDictionaryObject(COSName.COLORSPACE), name))
                    {
                        stream.setItem(COSName.COLORSPACE, replacement);
                    }
                    replaceSeparation(stream.getCOSDictionary(COSName.RESOURCES), name, replacement, visited);
                }
            }
        }
    }

    // ---------------------------------------------------------------- page content

    // Walks the page's content: what it paints, its fonts and images, its rectangles and crop marks.
    static class PageAnalyzer extends PDFGraphicsStreamEngine
    {
        PageAnalyzer(PDPage page)
        {
            super(page);
            mMedia = page.getMediaBox();
        }

        @Override
        public void showForm(PDFormXObject form) throws IOException
        {
            mLevel++;
            super.showForm(form);
            mLevel--;
        }

        @Override
        public void showTransparencyGroup(PDTransparencyGroup form) throws IOException
        {
            mLevel++;
            super.showTransparencyGroup(form);
            mLevel--;
        }

        @Override
        public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3)
        {
            Rectangle2D r = new Rectangle2D.Double(p0.getX(), p0.getY(), 0, 0);
            r.add(p1);
            r.add(p2);
            r.add(p3);
            mPathRects.add(new Object[] {r, mLevel == 0 ? mReCount : -1});
            if (mLevel == 0)
            {
                mReCount++;
            }
            moveTo((float) p0.getX(), (float) p0.getY());
        }

        @Override
        public void drawImage(PDImage image) throws IOException
        {
            mPainted = true;
            mHasImages = true;
            mUseJpeg |= "jpg".equals(image.getSuffix());
            mUseJpeg2000 |= "jpx".equals(image.getSuffix());
            Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
            double w = Math.hypot(ctm.getValue(0, 0), ctm.getValue(0, 1));
            double h = Math.hypot(ctm.getValue(1, 0), ctm.getValue(1, 1));
            if (w > 0 && h > 0)
            {
                mMinDpi = Math.min(mMinDpi, Math.min(image.getWidth() * 72 / w, image.getHeight() * 72 / h));
            }
        }

        @Override
        public void clip(int windingRule)
        {
            for (Object[] item : mPathRects)
            {
                Rectangle2D r = (Rectangle2D) item[0];
                boolean wholePage = Math.abs(r.getMinX() - mMedia.getLowerLeftX()) < 1 && Math.abs(r.getMinY() - mMedia.getLowerLeftY()) < 1
                        && Math.abs(r.getWidth() - mMedia.getWidth()) < 1 && Math.abs(r.getHeight() - mMedia.getHeight()) < 1;
                if (!wholePage)
                {
                    addRectangle(r, 1, (Integer) item[1]);
                }
            }
        }

        @Override
        public void moveTo(float x, float y)
        {
            mSubpaths.add(new ArrayList<>(List.of(new Point2D.Float(x, y))));
        }

        @Override
        public void lineTo(float x, float y)
        {
            if (mSubpaths.isEmpty())
            {
                moveTo(x, y);
                return;
            }
            mSubpaths.get(mSubpaths.size() - 1).add(new Point2D.Float(x, y));
        }

        @Override
        public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3)
        {
            lineTo(x3, y3);
            mSubpaths.get(mSubpaths.size() - 1).add(null);
        }

        @Override
        public Point2D getCurrentPoint()
        {
            if (mSubpaths.isEmpty())
            {
                return new Point2D.Float();
            }
            List<Point2D> last = mSubpaths.get(mSubpaths.size() - 1);
            for (int i = last.size() - 1; i >= 0; i--)
            {
                if (last.get(i) != null)
                {
                    return last.get(i);
                }
            }
            return new Point2D.Float();
        }

        @Override
        public void closePath()
        {
            if (!mSubpaths.isEmpty())
            {
                mSubpaths.get(mSubpaths.size() - 1).add(null);
            }
        }

        @Override
        public void endPath()
        {
            clearPath();
        }

        @Override
        public void strokePath()
        {
            mPainted = true;
            mHasVector = true;
            for (Object[] item : mPathRects)
            {
                addRectangle((Rectangle2D) item[0], 0, (Integer) item[1]);
            }
            for (List<Point2D> sub : mSubpaths)
            {
                if (sub.size() == 2 && sub.get(0) != null && sub.get(1) != null)
                {
                    addCropMark(sub.get(0), sub.get(1));
                }
            }
            clearPath();
        }

        @Override
        public void fillPath(int windingRule)
        {
            mPainted = true;
            mHasVector = true;
            clearPath();
        }

        @Override
        public void fillAndStrokePath(int windingRule)
        {
            fillPath(windingRule);
        }

        @Override
        public void shadingFill(COSName shadingName)
        {
            mPainted = true;
            mHasVector = true;
        }

        @Override
        protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement) throws IOException
        {
            mPainted = true;
            mHasVector = true;
            mFonts.add(font.getName());
            if (!font.isEmbedded())
            {
                mNonEmbeddedFonts.add(font.getName());
            }
            super.showGlyph(textRenderingMatrix, font, code, displacement);
        }

        private void addRectangle(Rectangle2D r, int type, int reIndex)
        {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", "r" + (mRectangles.size() + 1));
            item.put("type", type);
            item.put("rect", rect(r.getX() - mMedia.getLowerLeftX(), r.getY() - mMedia.getLowerLeftY(), r.getWidth(), r.getHeight()));
            item.put("re", reIndex);
            mRectangles.add(item);
        }

        private void addCropMark(Point2D a, Point2D b)
        {
            double x = Math.min(a.getX(), b.getX()) - mMedia.getLowerLeftX();
            double y = Math.min(a.getY(), b.getY()) - mMedia.getLowerLeftY();
            double dx = Math.abs(a.getX() - b.getX());
            double dy = Math.abs(a.getY() - b.getY());
            Map<String, Object> mark = new LinkedHashMap<>();
            if (dy < 0.01 && dx > 0 && dx <= 72)
            {
                mark.put("dir", 1);
                mark.put("length", dx);
            }
            else if (dx < 0.01 && dy > 0 && dy <= 72)
            {
                mark.put("dir", 2);
                mark.put("length", dy);
            }
            else
            {
                return;
            }
            mark.put("x", x);
            mark.put("y", y);
            mCropMarks.add(mark);
        }

        private void clearPath()
        {
            mSubpaths.clear();
            mPathRects.clear();
        }

        private PDRectangle mMedia;
        private int mLevel = 0;
        private int mReCount = 0;
        private List<List<Point2D>> mSubpaths = new ArrayList<>();
        private List<Object[]> mPathRects = new ArrayList<>();
        boolean mPainted = false;
        boolean mHasVector = false;
        boolean mHasImages = false;
        boolean mUseJpeg = false;
        boolean mUseJpeg2000 = false;
        double mMinDpi = Double.MAX_VALUE;
        Set<String> mFonts = new LinkedHashSet<>();
        Set<String> mNonEmbeddedFonts = new LinkedHashSet<>();
        List<Map<String, Object>> mRectangles = new ArrayList<>();
        List<Map<String, Object>> mCropMarks = new ArrayList<>();
    }

    // Drops the "re" operators (counted in the page's own content, in order) that drew the removed frames
    private static void removeRectangles(PDDocument out, PDPage source, PDPage page, Set<Integer> removeRe) throws IOException
    {
        PDFStreamParser parser = new PDFStreamParser(source);
        List<Object> tokens = parser.parse();
        List<Object> kept = new ArrayList<>();
        int reCount = 0;
        for (Object token : tokens)
        {
            if (token instanceof Operator && ((Operator) token).getName().equals("re"))
            {
                if (removeRe.contains(reCount++))
                {
                    for (int i = 0; i < 4 && !kept.isEmpty(); i++)
                    {
                        kept.remove(kept.size() - 1);
                    }
                    continue;
                }
            }
            kept.add(token);
        }
        PDStream contents = new PDStream(out);
        try (OutputStream os = contents.createOutputStream(COSName.FLATE_DECODE))
        {
            new ContentStreamWriter(os).writeTokens(kept);
        }
        page.setContents(contents);
    }

    // ---------------------------------------------------------------- files

    private static void imageToPdf(File source, String ext, File pdf) throws Exception
    {
        BufferedImage image = ImageIO.read(source);
        if (image == null)
        {
            throw new Exception("Can't read image " + source);
        }
        double dpi = imageDpi(source);
        try (PDDocument doc = new PDDocument())
        {
            float w = (float) (image.getWidth() * 72 / dpi);
            float h = (float) (image.getHeight() * 72 / dpi);
            PDPage page = new PDPage(new PDRectangle(w, h));
            doc.addPage(page);
            PDImageXObject xobject = ext.startsWith("jp") ? JPEGFactory.createFromByteArray(doc, Files.readAllBytes(source.toPath()))
                    : image.getType() == BufferedImage.TYPE_BYTE_GRAY ? grayImage(doc, image) : LosslessFactory.createFromImage(doc, image);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page))
            {
                cs.drawImage(xobject, 0, 0, w, h);
            }
            doc.save(pdf);
        }
    }

    // the resolution the image file states, 72 when none
    private static double imageDpi(File file) throws IOException
    {
        try (ImageInputStream in = ImageIO.createImageInputStream(file))
        {
            java.util.Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (readers.hasNext())
            {
                ImageReader reader = readers.next();
                reader.setInput(in);
                IIOMetadata metadata = reader.getImageMetadata(0);
                if (metadata != null && metadata.isStandardMetadataFormatSupported())
                {
                    IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_1.0");
                    org.w3c.dom.NodeList nodes = root.getElementsByTagName("HorizontalPixelSize");
                    if (nodes.getLength() > 0)
                    {
                        double mm = Double.parseDouble(((IIOMetadataNode) nodes.item(0)).getAttribute("value"));
                        if (mm > 0)
                        {
                            return Math.round(25.4 / mm * 100) / 100.0;
                        }
                    }
                }
            }
        }
        return 72;
    }

    private static void writeTiff(BufferedImage image, float dpi, File file) throws IOException
    {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionType("LZW");
        IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), param);
        TIFFDirectory dir = TIFFDirectory.createFromMetadata(metadata);
        BaselineTIFFTagSet tags = BaselineTIFFTagSet.getInstance();
        long[][] resolution = {{Math.round(dpi), 1}};
        dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1, resolution));
        dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1, resolution));
        dir.addTIFFField(new TIFFField(tags.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT), BaselineTIFFTagSet.RESOLUTION_UNIT_INCH));
        file.delete();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file))
        {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, dir.getAsMetadata()), param);
        }
        finally
        {
            writer.dispose();
        }
    }

    // eps2write bounds the EPS by what is painted; the page is the whole media box
    private static void pageBoundingBox(File pdf, File eps) throws IOException
    {
        PDRectangle media;
        try (PDDocument doc = Loader.loadPDF(pdf))
        {
            media = doc.getPage(0).getMediaBox();
        }
        String text = new String(Files.readAllBytes(eps.toPath()), StandardCharsets.ISO_8859_1);
        text = text.replaceFirst("%%BoundingBox: [^\\r\\n]*", "%%BoundingBox: 0 0 " + Math.round(media.getWidth()) + " " + Math.round(media.getHeight()))
                .replaceFirst("%%HiResBoundingBox: [^\\r\\n]*", "%%HiResBoundingBox: 0 0 " + media.getWidth() + " " + media.getHeight());
        Files.write(eps.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    // the one-page PDF, or a new one with a margin beyond its bleed box and crop marks at its trim box corners
    private static PDDocument open(String documentFile, boolean cropMarks) throws IOException
    {
        PDDocument doc = Loader.loadPDF(new File(documentFile));
        if (!cropMarks)
        {
            return doc;
        }
        try
        {
            PDPage page = doc.getPage(0);
            PDRectangle bleed = page.getBleedBox();
            PDRectangle trim = page.getTrimBox();
            float m = 30;
            PDDocument out = new PDDocument();
            PDPage marked = new PDPage(new PDRectangle(bleed.getWidth() + 2 * m, bleed.getHeight() + 2 * m));
            out.addPage(marked);
            float dx = m - bleed.getLowerLeftX();
            float dy = m - bleed.getLowerLeftY();
            PDFormXObject form = new LayerUtility(out).importPageAsForm(doc, 0);
            // the form's matrix already moves the page's crop box corner: the bleed box corner is put at m, m from where it lands
            Point2D.Float corner = form.getMatrix().transformPoint(bleed.getLowerLeftX(), bleed.getLowerLeftY());
            float w = marked.getMediaBox().getWidth();
            float h = marked.getMediaBox().getHeight();
            float x0 = trim.getLowerLeftX() + dx, x1 = trim.getUpperRightX() + dx;
            float y0 = trim.getLowerLeftY() + dy, y1 = trim.getUpperRightY() + dy;
            try (PDPageContentStream cs = new PDPageContentStream(out, marked))
            {
                cs.saveGraphicsState();
                cs.addRect(m, m, bleed.getWidth(), bleed.getHeight());
                cs.clip();
                cs.transform(Matrix.getTranslateInstance(m - corner.x, m - corner.y));
                cs.drawForm(form);
                cs.restoreGraphicsState();
                cs.setLineWidth(0.5f);
                cs.setStrokingColor(0f);
                for (float x : new float[] {x0, x1})
                {
                    line(cs, x, 2, x, m - 3);
                    line(cs, x, h - m + 3, x, h - 2);
                }
                for (float y : new float[] {y0, y1})
                {
                    line(cs, 2, y, m - 3, y);
                    line(cs, w - m + 3, y, w - 2, y);
                }
            }
            marked.setBleedBox(new PDRectangle(m, m, bleed.getWidth(), bleed.getHeight()));
            marked.setTrimBox(new PDRectangle(x0, y0, trim.getWidth(), trim.getHeight()));
            out.getDocumentInformation().setTitle(new File(documentFile).getName());
            PDDocument result = reload(out);
            doc.close();
            return result;
        }
        catch (IOException ex)
        {
            doc.close();
            throw ex;
        }
    }

    // the marked page refers to objects of the closed source, so it is written out and read back
    private static PDDocument reload(PDDocument doc) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        doc.save(bytes);
        doc.close();
        return Loader.loadPDF(bytes.toByteArray());
    }

    private static void line(PDPageContentStream cs, float x0, float y0, float x1, float y1) throws IOException
    {
        cs.moveTo(x0, y0);
        cs.lineTo(x1, y1);
        cs.stroke();
    }

    private static void copyBoxes(PDPage from, PDPage to)
    {
        PDRectangle media = from.getMediaBox();
        to.setTrimBox(shift(from.getTrimBox(), media));
        to.setBleedBox(shift(from.getBleedBox(), media));
    }

    private static PDRectangle shift(PDRectangle r, PDRectangle media)
    {
        return new PDRectangle(r.getLowerLeftX() - media.getLowerLeftX(), r.getLowerLeftY() - media.getLowerLeftY(), r.getWidth(), r.getHeight());
    }

    // the resolution of the plate image a plate PDF holds
    private static float ownResolution(PDPage page) throws IOException
    {
        PDResources res = page.getResources();
        for (COSName name : res.getXObjectNames())
        {
            PDXObject x = res.getXObject(name);
            if (x instanceof PDImageXObject)
            {
                return ((PDImageXObject) x).getWidth() * 72 / page.getMediaBox().getWidth();
            }
        }
        return 72;
    }

    private static float previewDpi(PDPage page)
    {
        PDRectangle box = page.getCropBox();
        return (float) Math.min(150, Math.floor(1800 * 72 / Math.max(box.getWidth(), box.getHeight())));
    }

    private static PDFRenderer renderer(PDDocument doc)
    {
        PDFRenderer renderer = new PDFRenderer(doc);
        RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
        renderer.setRenderingHints(hints);
        return renderer;
    }

    // the samples as they are: LosslessFactory would read them as linear gray and lighten every mid tone
    private static PDImageXObject grayImage(PDDocument doc, BufferedImage gray) throws IOException
    {
        byte[] samples = (byte[]) gray.getRaster().getDataElements(0, 0, gray.getWidth(), gray.getHeight(), null);
        return new PDImageXObject(doc, new ByteArrayInputStream(deflate(samples)), COSName.FLATE_DECODE, gray.getWidth(), gray.getHeight(), 8,
                PDDeviceGray.INSTANCE);
    }

    private static byte[] deflate(byte[] data) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes))
        {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    private static void ghostscript(String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of("gs", "-q", "-dNOPAUSE", "-dBATCH", "-dSAFER"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getInputStream().transferTo(System.err);
        if (p.waitFor() != 0)
        {
            throw new Exception("gs failed: " + cmd);
        }
    }

    private static String tempFolder()
    {
        String folder = System.getenv("EXITON_TMP_FOLDER");
        return folder != null ? folder : System.getProperty("java.io.tmpdir");
    }

    private static void writeJson(String path, Map<String, Object> data) throws Exception
    {
        try (OutputStream os = new FileOutputStream(path))
        {
            JsonUtils.writeDataTo(data, os);
        }
    }

    private static void putBox(Map<String, Object> record, String key, COSDictionary dict, COSName name, PDRectangle box, PDRectangle media)
    {
        if (dict.containsKey(name))
        {
            PDRectangle r = shift(box, media);
            record.put(key, rect(r.getLowerLeftX(), r.getLowerLeftY(), r.getWidth(), r.getHeight()));
        }
    }

    private static Map<String, Object> rect(double x, double y, double width, double height)
    {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("x", x);
        r.put("y", y);
        r.put("width", width);
        r.put("height", height);
        return r;
    }

    // ---------------------------------------------------------------- parameters

    private static String str(Map<String, Object> p, String key) throws Exception
    {
        Object value = p.get(key);
        if (value == null)
        {
            throw new Exception("Missing parameter " + key);
        }
        return value.toString();
    }

    private static double num(Map<String, Object> p, String key, double def)
    {
        Object value = p.get(key);
        return value == null || value.toString().isEmpty() ? def : Double.parseDouble(value.toString());
    }

    private static boolean bool(Map<String, Object> p, String key)
    {
        return p.get(key) != null && Boolean.parseBoolean(p.get(key).toString());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> p, String key)
    {
        return (Map<String, Object>) p.get(key);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> p, String key)
    {
        return p.get(key) instanceof List ? (List<Map<String, Object>>) p.get(key) : new ArrayList<>();
    }

    private static List<String> strings(Map<String, Object> p, String key)
    {
        List<String> result = new ArrayList<>();
        if (p.get(key) instanceof List)
        {
            for (Object o : (List<?>) p.get(key))
            {
                result.add(o.toString());
            }
        }
        return result;
    }

    private final String mUid = UUID.randomUUID().toString().substring(0, 8);
}
