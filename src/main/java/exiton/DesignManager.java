/*
 * Drives one loaded design through external Lua scripts run by AppContext: each operation builds a
 * parameter map, runs a script, then reloads the affected design, page or separation record from a
 * JSON file the script leaves in the temp folder. The current DesignInfo lives in one JavaFX
 * property that every operation reads and that loadDesign replaces. So loadDesign must succeed
 * before any page operation, each of which otherwise throws "Design not loaded yet." Page reloads
 * after applying a product, merging or changing spots are followed by re-folding spot plates
 * flagged as treated-as-process into the process plate.
 */
package exiton;

import com.exiton.Utils.TPathUtils;

import exiton.utils.FileUtils;
import exiton.utils.JsonUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DesignManager 
{
	public DesignInfo getDesignInfo()
	{
		// Null until a loadDesign call has succeeded, and null again while a load is in progress
		// or after one failed before the new DesignInfo was created.
		return mCurrentDesignInfo.get();
	}
	
	public ReadOnlyObjectProperty<DesignInfo> designInfoProperty()
	{
		// Exposed read-only so only this class can replace the design, while UI code can still
		// listen for each load.
		return mCurrentDesignInfo;
	}
	
	public void saveNormalizedDesign(File designFile) throws Exception
	{
		if (mCurrentDesignInfo.get() == null)
			throw new Exception("No design loaded");
		File preparedFile = new File(mCurrentDesignInfo.get().getPreparedFilePath());
		if (!preparedFile.exists())
			throw new Exception("No normalized file exists");
		// Overwrites an existing target; the prepared file stays in place, so the copy can be
		// repeated.
		Files.copy(preparedFile.toPath(), designFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
	
	public void loadDesign(File designFile) throws Exception
	{
		if (designFile == null)
			throw new Exception("Null file to load design from.");
		// The absolute path matters because loadDesign derives the JSON result name from this
		// string.
		loadDesign(designFile.getAbsolutePath());
	}
	
	public void loadDesign(String designFileName) throws Exception
	{
		if (designFileName == null || designFileName.isEmpty())
			throw new Exception("Null or empty file name to load design from.");
		try
		{
			// Cleared first so listeners never see the previous design while the script runs; they
			// see null, then the new DesignInfo before its data is loaded.
			mCurrentDesignInfo.set(null);

			Map<String, Object> params = new HashMap<>();
			params.put("document_file", designFileName);
			params.put("output_dir", AppContext.getInstance().getTempFolder());
			AppContext.getInstance().executeScript("loadDesign.lua", params);

			mCurrentDesignInfo.set(new DesignInfo(designFileName));
			// The result name is the temp folder string joined, with no separator added, to the
			// input file name with its extension changed to json, e.g. ".../card.pdf" gives temp +
			// "card.json". Only the name part is used, so two inputs with the same name in
			// different folders share one result file.
			mCurrentDesignInfo.get()
				.load(JsonUtils.readDataFrom(TPathUtils.ChangeExtension(AppContext.getInstance().getTempFolder() + new File(designFileName).getName(), "json")));
		}
		catch(Exception ex)
		{
			mLogger.error("loadDesign(" + designFileName + ") failed.", ex);
			throw ex;
		}
	}
	
	public void rasterizeDesignPageAndProcess(int pageIdx, int dpi) throws Exception
	{
		if (mCurrentDesignInfo.get() == null)
			throw new Exception("Design not loaded yet.");
		try
		{
			// Captured before the reload below, because loadDesign replaces the DesignInfo that
			// holds the product. The product is carried over only if it was applied to this page.
			Product selectedProduct = mCurrentDesignInfo.get().getProduct();
			if (selectedProduct != null && !mCurrentDesignInfo.get().getPageInfo(pageIdx).isApplied())
				selectedProduct = null;
			// A random UUID name keeps repeated rasterizations from overwriting each other in the
			// temp folder.
			String tiffOutput = AppContext.getInstance().getTempFolder() + UUID.randomUUID().toString() + ".tif";
			saveDesignPage(pageIdx, tiffOutput, false, dpi);
			// The TIFF becomes the new design, so the old design and all its pages are dropped;
			// the rasterized page is page 0 of the new one, which is why the product is reapplied
			// at index 0 with bleed.
			loadDesign(tiffOutput);
			if (selectedProduct != null)
			{
				mCurrentDesignInfo.get().setProduct(selectedProduct, true);
				applyProductToDesignPage(0, true);
			}
		}
		catch(Exception ex)
		{
			mLogger.error("rasterizeDesignPageAndProcess() failed.", ex);
			throw ex;
		}
	}
	
	public void applyProductToDesignPage(int pageIdx, boolean useBleed) throws Exception
	{
		if (mCurrentDesignInfo.get() == null)
			throw new Exception("Design not loaded yet.");
		try
		{
			Map<String, Object> params = new HashMap<>();

			params.put("document_file", mCurrentDesignInfo.get().getWorkingFilePath());
			params.put("temp_dir", AppContext.getInstance().getTempFolder());
			params.put("page_idx", pageIdx);

			DesignPageInfo pageInfo = mCurrentDesignInfo.get().getPageInfo(pageIdx);
			// Recorded on the page before the script runs, so the flag is set even if the script
			// fails.
			pageInfo.setUseProductBleed(useBleed);
			Map<String, Object> rect = new HashMap<>();
			rect.put("x", pageInfo.getPageToProductOffset().getX());
			rect.put("y", pageInfo.getPageToProductOffset().getY());
			// The rectangle uses the product size without bleed; bleed is passed separately, and
			// 0.0 when useBleed is false. A product must already be set on the design or these
			// calls fail.
			rect.put("width", mCurrentDesignInfo.get().getProduct().getSize(false).getWidth());
			rect.put("height", mCurrentDesignInfo.get().getProduct().getSize(false).getHeight());
			params.put("product_rect", rect);
			params.put("product_bleed", useBleed ? mCurrentDesignInfo.get().getProduct().getBleed() : 0.0);

			List<BoundingBoxInfo> bboxes = pageInfo.getBoundingBoxes();
			// Only boxes marked deleted are sent, and the remove_ids key is left out entirely when
			// there are none.
			if (bboxes != null && !bboxes.isEmpty())
			{
				List<String> list = new ArrayList<>();
				for(BoundingBoxInfo b : bboxes)
					if (b.isDeleted())
						list.add(b.getId());
				if (!list.isEmpty())
					params.put("remove_ids", list);
			}

			AppContext.getInstance().executeScript("applyProductToDesignPage.lua", params);

			// Result name: temp folder + base name of the working file + "_apply_" + page index,
			// e.g. page 2 gives "<base>_apply_2.json"; it must match the file the script writes.
			pageInfo.load(JsonUtils.readDataFrom(
					AppContext.getInstance().getTempFolder() + FileUtils.getBaseName(mCurrentDesignInfo.get().getWorkingFilePath()) + "_apply_" + pageIdx + ".json"));
			// The page record was just replaced, so spots flagged as treated-as-process must be
			// merged into the process plate again.
			mergeTreatedAsProcess(pageIdx, pageInfo);
		}
		catch(Exception ex)
		{
			mLogger.error("applyProductToDesignPage() failed.", ex);
			throw ex;
		}
	}
	
	public void saveDesignPage(int pageIdx, String outputFileName, boolean cropMarks, int dpi) throws Exception
	{
		if (mCurrentDesignInfo.get() == null)
			throw new Exception("Design not loaded yet.");
		try
		{
			DesignPageInfo pageInfo = mCurrentDesignInfo.get().getPageInfo(pageIdx);

			// Lower-cased so ".PDF" and ".pdf" take the same branch.
			String ext = TPathUtils.GetExtension(outputFileName).toLowerCase();
			if (ext.equals("pdf"))
			{
				// PDF with crop marks is produced by the EPS script; without crop marks the
				// working file is copied as is.
				if (cropMarks)
				{
					Map<String, Object> params = new HashMap<>();
					params.put("document_file", pageInfo.getWorkingFilePath());
					params.put("output_file", outputFileName);
					params.put("crop_marks", true);
					AppContext.getInstance().executeScript("saveDesignPageAsEps.lua", params);
				}
				else
				{
					Files.copy(new File(pageInfo.getWorkingFilePath()).toPath(), new File(outputFileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			else if (ext.equals("tif") || ext.equals("tiff"))
			{
				Map<String, Object> params = new HashMap<>();

				String inputFile = pageInfo.getWorkingFilePath();
				// Only the TIFF branch falls back to the original file when the page has no
				// working file yet; the other branches pass the working path as it is.
				if (inputFile == null)
					inputFile = mCurrentDesignInfo.get().getOriginalFilePath();
				params.put("document_file", inputFile);
				params.put("output_file", outputFileName);
				params.put("dpi", dpi);
				params.put("crop_marks", cropMarks);

				AppContext.getInstance().executeScript("saveDesignPageAsTif.lua", params);
			}
			else if (ext.equals("ps") || ext.equals("eps"))
			{
				Map<String, Object> params = new HashMap<>();
				params.put("document_file", pageInfo.getWorkingFilePath());
				params.put("output_file", outputFileName);
				params.put("crop_marks", cropMarks);
				AppContext.getInstance().executeScript("saveDesignPageAsEps.lua", params);
			}
			else
				throw new Exception("Invalid extension to save: " + ext);
		}
		catch(Exception ex)
		{
			mLogger.error("saveDesignPage() failed.", ex);
			throw ex;
		}
	}
	
	public void saveSeparations(int pageIdx, boolean cropMarks, int dpi) throws Exception
	{
		if (mCurrentDesignInfo.get() == null)
			throw new Exception("Design not loaded yet.");
		try
		{
			DesignPageInfo pageInfo = mCurrentDesignInfo.get().getPageInfo(pageIdx);
			// A page with no separations at all is a silent no-op; one with separations but none
			// processed throws below.
			if (!pageInfo.getColorSeparations().isEmpty())
			{
				Optional<ColorSeparationInfo> res = pageInfo.getColorSeparations().stream().filter(s -> s.isProcessed()).findFirst();
				if (!res.isPresent())
					throw new Exception("There are no separations to save.");

				// The format for every separation is taken from the first processed one's output
				// name, so all outputs are assumed to share that extension.
				String ext = TPathUtils.GetExtension(res.get().getOutputFileName()).toLowerCase();
				if (ext.equals("pdf"))
				{
					List<Map<String, Object>> separations = new ArrayList<>();
					for(ColorSeparationInfo info : pageInfo.getColorSeparations())
					{
						// Spots treated as process are skipped because their content has been
						// merged into the process plate.
						if (info.isProcessed() && !info.getTreatAsProcess())
						{
							if (cropMarks)
							{
								Map<String, Object> sep = new HashMap<>();
								sep.put("document_file", info.getTempFileName());
								sep.put("output_file", info.getOutputFileName());
								sep.put("crop_marks", true);
								separations.add(sep);
							}
							else
							{
								// Without crop marks each PDF is copied directly, and the script
								// runs only if at least one separation needed crop marks.
								Files.copy(new File(info.getTempFileName()).toPath(), new File(info.getOutputFileName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
							}
						}
					}
					if (!separations.isEmpty())
					{
						Map<String, Object> params = new HashMap<>();
						params.put("separations", separations);
						AppContext.getInstance().executeScript("saveSeparationsAsEps.lua", params);
					}
				}
				else if (ext.equals("tif") || ext.equals("tiff"))
				{
					List<Map<String, Object>> separations = new ArrayList<>();
					for (ColorSeparationInfo info : pageInfo.getColorSeparations())
					{
						if (info.isProcessed() && !info.getTreatAsProcess())
						{
							Map<String, Object> sep = new HashMap<>();
							sep.put("document_file", info.getTempFileName());
							sep.put("output_file", info.getOutputFileName());
							sep.put("crop_marks", cropMarks);
							separations.add(sep);
						}
					}
					if (!separations.isEmpty())
					{
						Map<String, Object> params = new HashMap<>();
						// A dpi of zero or less leaves the key out.
						if (dpi > 0)
							params.put("dpi", dpi);
						params.put("separations", separations);
						AppContext.getInstance().executeScript("saveSeparationsAsTif.lua", params);
					}
				}
				else if (ext.equals("ps") || ext.equals("eps"))
				{
					List<Map<String, Object>> separations = new ArrayList<>();
					for (ColorSeparationInfo info : pageInfo.getColorSeparations())
					{
						if (info.isProcessed() && !info.getTreatAsProcess())
						{
							Map<String, Object> sep = new HashMap<>();
							sep.put("document_file", info.getTempFileName());
							sep.put("output_file", info.getOutputFileName());
							sep.put("crop_marks", cropMarks);
							separations.add(sep);
						}
					}
					if (!separations.isEmpty())
					{
						Map<String, Object> params = new HashMap<>();
						params.put("separations", separations);
						AppContext.getInstance().executeScript("saveSeparationsAsEps.lua", params);
					}
				}
				else
					throw new Exception("Invalid extension to save: " + ext);
			}
		}
		catch(Exception ex)
		{
			mLogger.error("saveSeparations() failed.", ex);
			throw ex;
		}
	}
	
	public void mergeSpotColorToProcess(int pageIdx, ColorSeparationInfo source) throws Exception
	{
		if (mCurrentDesignInfo.get() == null)
			throw new Exception("Design not loaded yet.");
		try
		{
			DesignPageInfo pageInfo = mCurrentDesignInfo.get().getPageInfo(pageIdx);
			Map<String, Object> params = new HashMap<>();
			params.put("document_file", pageInfo.getWorkingFilePath());
			params.put("temp_dir", AppContext.getInstance().getTempFolder());
			params.put("page_idx", pageIdx);
			
			// Only the first separation flagged as the process color is updated.
			Optional<ColorSeparationInfo> res = pageInfo.getColorSeparations().stream().filter(s -> s.isProcessColor()).findFirst();
			if (!res.isPresent())
				throw new Exception("Absents process color.");
			ColorSeparationInfo processColor = res.get();

			List<String> spotColors = new ArrayList<>();
			// The source comes first, followed by every other spot already treated as process, so
			// the process plate is rebuilt with all merged spots, not only the new one. The
			// identity check keeps the source from being listed twice when it is already flagged.
			spotColors.add(source.getName());
			for(ColorSeparationInfo info : pageInfo.getColorSeparations())
				if (info.getTreatAsProcess() && info != source)
					spotColors.add(info.getName());
			params.put("spot_colors", spotColors);
				
			AppContext.getInstance().executeScript("updateProcessSeparation.lua", params);
			
			// Only the process separation is reloaded, from "<base>_updproc_<page>.json"; the rest
			// of the page record is untouched.
			processColor.load(JsonUtils.readDataFrom(AppContext.getInstance().getTempFolder() + FileUtils.getBaseName(pageInfo.getWorkingFilePath()) + "_updproc_" + pageIdx + ".json"));

			// Set last, so a failed script or load leaves the spot unflagged.
			source.setTreatAsProcess(true);
		}
		catch(Exception ex)
		{
			mLogger.error("mergeSpotColorToProcess() failed.", ex);
			throw ex;
		}
	}
	
	public void mergeSpotColors(int pageIdx, ColorSeparationInfo source, ColorSeparationInfo target) throws Exception
	{
		if (mCurrentDesignInfo.get() == null)
			throw new Exception("Design not loaded yet.");
		try
		{
			DesignPageInfo pageInfo = mCurrentDesignInfo.get().getPageInfo(pageIdx);
			Map<String, Object> params = new HashMap<>();
			params.put("document_file", pageInfo.getWorkingFilePath());
			params.put("temp_dir", AppContext.getInstance().getTempFolder());
			params.put("page_idx", pageIdx);
			params.put("src_spot_color", source.getName());
			params.put("dst_spot_color", target.getName());
			AppContext.getInstance().executeScript("mergeSpotColors.lua", params);
			// Reloading the page replaces its separation records, which is why the
			// treated-as-process merge follows.
			pageInfo.load(JsonUtils.readDataFrom(AppContext.getInstance().getTempFolder() + FileUtils.getBaseName(pageInfo.getWorkingFilePath()) + "_merge_" + pageIdx + ".json"));
			mergeTreatedAsProcess(pageIdx, pageInfo);
		}
		catch(Exception ex)
		{
			mLogger.error("mergeSpotColors() failed.", ex);
			throw ex;
		}
	}
	
	public void splitProcessColor(int pageIdx, int numColors) throws Exception
	{
		if (mCurrentDesignInfo.get() == null)
			throw new Exception("Design not loaded yet.");
		try
		{
			DesignPageInfo pageInfo = mCurrentDesignInfo.get().getPageInfo(pageIdx);
			
			// The process plate's temp file is the script input and also names the result file,
			// "<process base>_split_<page>.json", instead of the page file.
			Optional<ColorSeparationInfo> res = pageInfo.getColorSeparations().stream().filter(s -> s.isProcessColor()).findFirst();
			if (!res.isPresent())
				throw new Exception("Absents process color.");
			ColorSeparationInfo target = res.get();

			Map<String, Object> params = new HashMap<>();
			params.put("process_file", target.getTempFileName());
			params.put("page_file", pageInfo.getWorkingFilePath());
			params.put("temp_dir", AppContext.getInstance().getTempFolder());
			params.put("page_idx", pageIdx);
			params.put("num_colors", numColors);
			List<String> spotColors = new ArrayList<>();
			for(ColorSeparationInfo info : pageInfo.getColorSeparations())
				if (!info.isProcessColor() && !info.getTreatAsProcess())
					spotColors.add(info.getName());
			params.put("ignore_colors", spotColors);
			AppContext.getInstance().executeScript("splitProcessColor.lua", params);
			pageInfo.load(JsonUtils.readDataFrom(AppContext.getInstance().getTempFolder() + FileUtils.getBaseName(target.getTempFileName()) + "_split_" + pageIdx + ".json"));
		}
		catch(Exception ex)
		{
			mLogger.error("splitProcessColor() failed.", ex);
			throw ex;
		}
	}
	
	public void changeSpotColor(int pageIdx, ColorSeparationInfo source, SpotColorInfo newColor) throws Exception
	{
		if (mCurrentDesignInfo.get() == null)
			throw new Exception("Design not loaded yet.");
		try
		{
			DesignPageInfo pageInfo = mCurrentDesignInfo.get().getPageInfo(pageIdx);
			Map<String, Object> params = new HashMap<>();
			
			params.put("page_idx", pageIdx);
			params.put("document_file", pageInfo.getWorkingFilePath());
			params.put("temp_dir", AppContext.getInstance().getTempFolder());
			// The old name comes from the separation's current color; the new color is passed as a
			// name plus its C, M, Y and K values.
			params.put("from_color_name", source.getColor().getName());
			params.put("to_color_name", newColor.getName());
			params.put("to_color_c", newColor.getC());
			params.put("to_color_m", newColor.getM());
			params.put("to_color_y", newColor.getY());
			params.put("to_color_k", newColor.getK());
			
			AppContext.getInstance().executeScript("changeSpotColor.lua", params);
			pageInfo.load(JsonUtils.readDataFrom(AppContext.getInstance().getTempFolder() + FileUtils.getBaseName(pageInfo.getWorkingFilePath()) + "_chsc_" + pageIdx + ".json"));
			// Merge runs before the source record takes the new color; if anything above throws,
			// the source keeps its old color.
			mergeTreatedAsProcess(pageIdx, pageInfo);
			source.setColor(newColor);
		}
		catch(Exception ex)
		{
			mLogger.error("changeSpotColor() failed.", ex);
			throw ex;
		}
	}
	
	// the page record was reloaded: the spots kept as process are folded into the new process plate again
	private void mergeTreatedAsProcess(int pageIdx, DesignPageInfo pageInfo) throws Exception
	{
		// One call covers every flagged spot, because mergeSpotColorToProcess sends all
		// treated-as-process spots along with the one passed in. A page without such spots is left
		// as is.
		Optional<ColorSeparationInfo> res = pageInfo.getColorSeparations().stream().filter(s -> s.getTreatAsProcess()).findFirst();
		if (res.isPresent())
			mergeSpotColorToProcess(pageIdx, res.get());
	}
	
	/**
	 * Starts empty; it is replaced only by loadDesign, including the reload done in
	 * rasterizeDesignPageAndProcess.
	 */
	private ObjectProperty<DesignInfo> mCurrentDesignInfo = new SimpleObjectProperty<>(null);
	
	/**
	 * Each failing public operation logs here and then rethrows the same exception to its caller.
	 */
	private Logger mLogger = LogManager.getLogger(DesignManager.class.getName());
}
