/*
 * Holds the analysis results for one page of a design and derives layout data from them. load
 * fills the fields from a key/value map; every key is optional, and an absent key leaves the
 * previous value in place. The box getters fall back from art to trim to bleed to media box. Crop
 * marks can be selected so that two vertical and two horizontal marks frame a rectangle.
 * updateProduct centres a product on the media box unless an offset was set by hand.
 * createHtmlReport renders the stored values as a short HTML summary.
 */
package exiton;

import exiton.geom.Point;
import exiton.geom.Rectangle;
import exiton.utils.StringUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DesignPageInfo {

    /**
     * Stays true, the field default, until load reads an "is_empty" key.
     */
    public boolean isEmpty() { return mIsEmpty; }

    /**
     * The original path is fixed by the first preview path that load sees, while the working path
     * follows every later load; resetFiles copies the original back.
     */
    public String getOriginalPreviewFilePath() { return mOriginalPreviewFilePath; }

    public String getWorkingPreviewFilePath() { return mWorkingPreviewFilePath; }

    public String getOriginalFilePath() { return mOriginalFilePath; }

    public String getWorkingFilePath() { return mWorkingFilePath; }

    /**
     * Puts back the paths recorded by the first load, dropping any working paths that later loads
     * stored.
     */
    public void resetFiles() {
        mWorkingFilePath = mOriginalFilePath;
        mWorkingPreviewFilePath = mOriginalPreviewFilePath;
    }

    public double getPreviewFileDpi() { return mPreviewFileDpi; }

    public Rectangle getMediaBox() { return mMediaBox; }

    /**
     * Falls back to the media box when no bleed box was loaded, so it is null only when the media
     * box is null too.
     */
    public Rectangle getBleedBox() { return mBleedBox != null ? mBleedBox : mMediaBox; }

    /**
     * Chains through getBleedBox, so a page that has only a media box returns that media box here.
     */
    public Rectangle getTrimBox() { return mTrimBox != null ? mTrimBox : getBleedBox(); }

    /**
     * End of the fallback chain: art, then trim, then bleed, then media box. The crop box has no
     * such fallback and stays null unless loaded.
     */
    public Rectangle getArtBox() { return mArtBox != null ? mArtBox : getTrimBox(); }

    public Rectangle getCropBox() { return mCropBox; }

    public String getBleedSides() { return mBleedSides; }

    /**
     * Takes the gap between bleed and trim box on each of the four sides and returns the smallest.
     * For example, gaps of top 9, bottom 9, left 9 and right 0 give 0. When neither box was
     * loaded, both fall back to the media box, so the result is 0.
     */
    public double getMinimalBleed() {
        Rectangle bleedBox = getBleedBox();
        Rectangle trimBox = getTrimBox();
        double tb = Math.abs(bleedBox.getTop() - trimBox.getTop());
        double bb = Math.abs(bleedBox.getBottom() - trimBox.getBottom());
        double lb = Math.abs(bleedBox.getLeft() - trimBox.getLeft());
        double rb = Math.abs(bleedBox.getRight() - trimBox.getRight());
        return Math.min(tb, Math.min(bb, Math.min(rb, lb)));
    }

    public EColorMode getColorMode() { return mColorMode; }

    public EPageContentType getContentType() { return mContentType; }

    public boolean hasFonts() { return mHasFonts; }

    public double getMinEffectiveRasterDpi() { return mMinRasterEffectiveDpi; }

    public List<Map.Entry<String, String>> getTrappingColorPairs() { return mTrappingPairs; }

    public List<Map.Entry<String, String>> getOverprintColorPairs() { return mOverprintPairs; }

    public List<Map.Entry<String, String>> getRegistrationColorPairs() { return mRegistrationPairs; }

    public List<ColorSeparationInfo> getColorSeparations() { return mColorSeparations; }

    public List<BoundingBoxInfo> getBoundingBoxes() { return mBoundingBoxes; }

    public List<CropMarkInfo> getCropMarks() { return mCropMarks; }

    public boolean hasCropMarks() { return mCropMarks != null && !mCropMarks.isEmpty(); }

    public ManuallyCroppedBoundingBoxInfo getManuallyCroppedBoundingBox() {
        return mManualCropBox;
    }

    /**
     * Keeps only the marks whose containsPoint accepts the point within the tolerance, then
     * returns the one with the smallest getDistance. On a tie, Stream.min keeps the earlier mark
     * in list order. Returns null when there are no marks or none match.
     */
    public CropMarkInfo getCropMarkAt(double x, double y, double tolerance) {
        if (hasCropMarks()) {
            Optional<CropMarkInfo> opt = mCropMarks.stream().filter(m -> m.containsPoint(x, y, tolerance)).
                    min((m1, m2) -> Double.compare(m1.getDistance(x, y), m2.getDistance(x, y)));
            if (opt.isPresent()) return opt.get();
        }
        return null;
    }

    /**
     * Matches selected marks of the given direction whose line position lies within the tolerance
     * of c, and picks the nearest one. For example, with c = 100 and tolerance 5, marks at 97 and
     * 104 both pass and 97 wins at distance 3; a mark at 106 is excluded.
     */
    public CropMarkInfo getSelectedCropMarkAt(ECropMarkDirection dir, double c, double tolerance) {
        if (hasCropMarks()) {
            Optional<CropMarkInfo> opt = mCropMarks.stream().filter((m) -> {
                return m.isSelected() && m.getDirection() == dir && Math.abs(c - m.getLinePosition()) <= tolerance;
            }).min((m1, m2) -> {
                return Double.compare(Math.abs(c - m1.getLinePosition()), Math.abs(c - m2.getLinePosition()));
            });
            if (opt.isPresent()) return opt.get();
        }
        return null;
    }

    /**
     * Same nearest-by-line-position search as getSelectedCropMarkAt but with no tolerance, so any
     * selected mark of that direction can be returned; null only when none is selected.
     */
    public CropMarkInfo getNearestSelectedCropMark(ECropMarkDirection dir, double c) {
        if (hasCropMarks()) {
            Optional<CropMarkInfo> opt = mCropMarks.stream().filter((m) -> m.isSelected() && m.getDirection() == dir).min((m1, m2) -> {
                return Double.compare(Math.abs(c - m1.getLinePosition()), Math.abs(c - m2.getLinePosition()));
            });
            if (opt.isPresent()) return opt.get();
        }
        return null;
    }

    public int getSelectedCropMarksCount(ECropMarkDirection dir) {
        if (hasCropMarks()) {
            // The stream count is a long and is narrowed to int.
            return (int)mCropMarks.stream().filter((m) -> m.isSelected() && m.getDirection() == dir).count();
        }
        return 0;
    }

    public void unselectAllCropMarks() {
        if (hasCropMarks()) {
            for (CropMarkInfo mark : mCropMarks) mark.setSelected(false);
        }
    }

    /**
     * True only for exactly two selected vertical marks and exactly two selected horizontal marks.
     * Three selected verticals, or a missing horizontal, give false.
     */
    public boolean hasCroppedRectangle() {
        if (hasCropMarks()) {
            int vcnt = 0, hcnt = 0;
            for (CropMarkInfo mark : mCropMarks) {
                if (mark.isSelected()) {
                    if (mark.getDirection() == ECropMarkDirection.Vertical) ++vcnt;
                    else if (mark.getDirection() == ECropMarkDirection.Horizontal) ++hcnt;
                }
            }
            return vcnt == 2 && hcnt == 2;
        }
        return false;
    }

    /**
     * Takes the first two selected vertical and the first two selected horizontal marks in list
     * order. It does not check hasCroppedRectangle, so any further selected marks are ignored.
     * Returns null when either direction has fewer than two.
     */
    public Rectangle getCroppedRectangle() {
        if (hasCropMarks()) {
            Optional<CropMarkInfo> opt = mCropMarks.stream().filter((m) -> m.isSelected() && m.getDirection() == ECropMarkDirection.Vertical).findFirst();
            if (opt.isPresent()) {
                CropMarkInfo v1 = opt.get();
                // The identity test m != v1 stops the same object from being picked twice, while
                // two distinct marks at the same position still count as two.
                opt = mCropMarks.stream().filter((m) -> m.isSelected() && m.getDirection() == ECropMarkDirection.Vertical && m != v1).findFirst();
                if (opt.isPresent()) {
                    CropMarkInfo v2 = opt.get();
                    opt = mCropMarks.stream().filter((m) -> m.isSelected() && m.getDirection() == ECropMarkDirection.Horizontal).findFirst();
                    if (opt.isPresent()) {
                        CropMarkInfo h1 = opt.get();
                        opt = mCropMarks.stream().filter((m) -> m.isSelected() && m.getDirection() == ECropMarkDirection.Horizontal && m != h1).findFirst();
                        if (opt.isPresent()) {
                            CropMarkInfo h2 = opt.get();
                            double x = 0, y = 0, width = 0, height = 0;
                            // Orders each pair so the rectangle has a non-negative size. For
                            // example, verticals at x 300 and 50 with horizontals at y 20 and 400
                            // give a rectangle at (50, 20) of size 250 by 380.
                            if (v1.getX() < v2.getX()) {
                                x = v1.getX();
                                width = v2.getX() - x;
                            } else {
                                x = v2.getX();
                                width = v1.getX() - x;
                            }
                            if (h1.getY() < h2.getY()) {
                                y = h1.getY();
                                height = h2.getY() - y;
                            } else {
                                y = h2.getY();
                                height = h1.getY() - y;
                            }
                            return new Rectangle(x, y, width, height);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Package-private; replaces the whole list, which load then uses to carry treat-as-process
     * flags across a reload.
     */
    void setColorSeparations(List<ColorSeparationInfo> value) { mColorSeparations = value; }

    /**
     * Returns a new Point, so callers cannot move the stored offset. Expects an offset to have
     * been set by updateProduct or setPageToProductOffset first.
     */
    public Point getPageToProductOffset() {
        return new Point(mPageToProductOffset.getX(), mPageToProductOffset.getY());
    }

    /**
     * A manual offset switches off automatic centring, so a later updateProduct keeps this offset
     * unless it is called with updatePosition set.
     */
    public void setPageToProductOffset(Point offset) {
        mAutomaticOffset = false;
        mPageToProductOffset = offset;
    }

    public boolean isApplied() { return mIsApplied; }

    /**
     * updateProduct clears this flag each time it runs.
     */
    public void setApplied(boolean value) { mIsApplied = value; }

    public boolean useProductBleed() { return mUseProductBleed; }

    public void setUseProductBleed(boolean value) { mUseProductBleed = value; }

    /**
     * Sizes are stored in points and converted to the application's view measure unit. Each
     * section is added only when its data is present. Any exception is logged and null is
     * returned, so callers must handle a null report.
     */
    public String createHtmlReport() {
        try {
            StringBuilder html = new StringBuilder();
            html.append("<html><body>");
            html.append("<div><b>Page info:</b></div>");
            // A separate trim box means bleed exists, so the trim size and the margins are shown.
            // Otherwise a single page size is printed.
            if (!getTrimBox().equals(getBleedBox())) {
                html.append("<div>Trim box size: ");
                html.append(StringUtils.formatSize(getTrimBox().getSize(), EMeasureUnit.Pt, AppContext.getInstance().getViewMeasureUnit()));
                html.append(" </div>");
                double left = Math.abs(getTrimBox().getLeft() - getBleedBox().getLeft());
                double right = Math.abs(getTrimBox().getRight() - getBleedBox().getRight());
                double top = Math.abs(getTrimBox().getTop() - getBleedBox().getTop());
                double bottom = Math.abs(getTrimBox().getBottom() - getBleedBox().getBottom());
                // Unequal margins list all four sides. Equal positive margins print one value, for
                // example 9 pt on every side gives a single bleed margin of 9 pt. Equal margins of
                // zero print nothing.
                if (Math.max(left, Math.max(right, Math.max(top, bottom))) !=
                        Math.min(left, Math.min(right, Math.min(top, bottom)))) {
                    html.append("<div>Bleed margins: left ");
                    html.append(StringUtils.formatDim(left, EMeasureUnit.Pt, AppContext.getInstance().getViewMeasureUnit()));
                    html.append(", right ");
                    html.append(StringUtils.formatDim(right, EMeasureUnit.Pt, AppContext.getInstance().getViewMeasureUnit()));
                    html.append(", top ");
                    html.append(StringUtils.formatDim(top, EMeasureUnit.Pt, AppContext.getInstance().getViewMeasureUnit()));
                    html.append(", bootom ");
                    html.append(StringUtils.formatDim(bottom, EMeasureUnit.Pt, AppContext.getInstance().getViewMeasureUnit()));
                    html.append("</div>");
                } else if (left > 0) {
                    html.append("<div>Bleed margin: ");
                    html.append(StringUtils.formatDim(left, EMeasureUnit.Pt, AppContext.getInstance().getViewMeasureUnit()));
                    html.append("</div>");
                }
            } else {
                html.append("<div>Size: ");
                html.append(StringUtils.formatSize(getTrimBox().getSize(), EMeasureUnit.Pt, AppContext.getInstance().getViewMeasureUnit()));
                html.append(" </div>");
            }
            // When no bleed box was loaded, getBleedBox returns the media box itself, so this line
            // never appears.
            if (!getMediaBox().equals(getBleedBox())) {
                html.append("<div>Media box size: ");
                html.append(StringUtils.formatSize(getMediaBox().getSize(), EMeasureUnit.Pt, AppContext.getInstance().getViewMeasureUnit()));
                html.append(" </div>");
            }
            html.append("<div>Content type: ");
            html.append(mContentType.getName());
            html.append(" </div>");
            // The field defaults to 0, so the line is skipped until load supplies a positive
            // value.
            if (mMinRasterEffectiveDpi > 0) {
                html.append("<div>Minimal effective raster dpi: ");
                html.append(StringUtils.formatNumber(mMinRasterEffectiveDpi, 1));
                html.append(" </div>");
            }
            // Builds "Jpeg", "Jpeg2000" or "Jpeg and Jpeg2000", depending on which flags are set.
            if (mHasJpegStreams || mHasJpeg2000Streams) {
                html.append("<div>There are ");
                if (mHasJpegStreams) {
                    html.append("Jpeg");
                    if (mHasJpeg2000Streams)
                        html.append(" and ");
                }
                if (mHasJpeg2000Streams)
                    html.append("Jpeg2000");
                html.append(" streams.</div>");
            }
            if (mHasFonts) {
                html.append("<div>There are fonts used.</div>");
                // Missing fonts are listed only when the page reports that it uses fonts.
                if (mNonembeddedFonts != null && !mNonembeddedFonts.isEmpty()) {
                    html.append("<div>Missing fonts:</div>");
                    for (String font : mNonembeddedFonts) {
                        html.append("<div>");
                        html.append(font);
                        html.append("</div>");
                    }
                }
            } else {
                html.append("<div>No fonts used.</div>");
            }
            html.append("<br/>");
            html.append("<div><b>Selected product info:</b></div>");
            // Each side letter is found by substring test, and the output order is always left,
            // right, top, bottom whatever the input order. The flag f adds a comma only before the
            // second and later names, so "tl" prints "left, top".
            if (mBleedSides != null && !mBleedSides.isEmpty()) {
                html.append("<div>Bleed sides: ");
                boolean f = false;
                if (mBleedSides.contains("l")) {
                    html.append("left");
                    f = true;
                }
                if (mBleedSides.contains("r")) {
                    if (f)
                        html.append(", ");
                    html.append("right");
                    f = true;
                }
                if (mBleedSides.contains("t")) {
                    if (f)
                        html.append(", ");
                    html.append("top");
                    f = true;
                }
                if (mBleedSides.contains("b")) {
                    if (f)
                        html.append(", ");
                    html.append("bottom");
                    f = true;
                }
                html.append("</div>");
            } else {
                html.append("<div>No bleed sides found.</div>");
            }
            html.append("<br/>");
            boolean hasSpotColors = false;
            if (mColorSeparations != null) {
                // In a process colour mode, a single separation does not count as spot colours and
                // more than one does. In other modes any separation counts. For example, process
                // mode with two separations gives true.
                hasSpotColors = mColorMode.isProcess() ? mColorSeparations.size() > 1 : !mColorSeparations.isEmpty();
            }
            if (mColorMode != EColorMode.Unknown) {
                html.append("<div>Color mode: ");
                html.append(mColorMode.getName());
                if (mColorMode.isProcess() && hasSpotColors) {
                    html.append(" + Spot Colors");
                }
                html.append("</div>");
                html.append("<br/>");
            }
            if (hasSpotColors) {
                html.append("<div>Used spot colors:</div>");
                for (ColorSeparationInfo color : mColorSeparations) {
                    // Process separations are left out; each spot colour is shown with its name
                    // and a small swatch filled with its RGB hex value.
                    if (color.isProcessColor()) continue;
                    html.append("<div>");
                    html.append(color.getName());
                    html.append("<div style=\"margin-right:10px;margin-top:3px;vertical-align:middle;height:9px;width:10px;background-color:#");
                    html.append(color.getRgbHex());
                    html.append(";border-style:solid;border-width:1px;border-color:#000000;display:block;float:left\"/></div>");
                }
                html.append("<br/><br/>");
            }
            // Each pair prints as both colour names in quotes; an empty or absent list prints no
            // heading. The trapping and overprint blocks below follow the same pattern.
            if (mRegistrationPairs != null && !mRegistrationPairs.isEmpty()) {
                html.append("<div>Registration color pairs:</div>");
                for (Map.Entry<String, String> pair : mRegistrationPairs) {
                    html.append("<div>'");
                    html.append(pair.getKey());
                    html.append("' and '");
                    html.append(pair.getValue());
                    html.append("'</div>");
                }
                html.append("<br/>");
            }
            if (mTrappingPairs != null && !mTrappingPairs.isEmpty()) {
                html.append("<div>Trapping color pairs:</div>");
                for (Map.Entry<String, String> pair : mTrappingPairs) {
                    html.append("<div>'");
                    html.append(pair.getKey());
                    html.append("' and '");
                    html.append(pair.getValue());
                    html.append("'</div>");
                }
                html.append("<br/>");
            }
            if (mOverprintPairs != null && !mOverprintPairs.isEmpty()) {
                html.append("<div>Overprint color pairs:</div>");
                for (Map.Entry<String, String> pair : mOverprintPairs) {
                    html.append("<div>'");
                    html.append(pair.getKey());
                    html.append("' and '");
                    html.append(pair.getValue());
                    html.append("'</div>");
                }
                html.append("<br/>");
            }
            html.append("</body></html>");
            return html.toString();
        } catch (Exception ex) {
            // The exception is swallowed here, unlike load, which rethrows it.
            mLogger.error("createPageAnalysisHtmlReport() failed.", ex);
            return null;
        }
    }

    /**
     * Always clears the applied flag. With a product, the offset is recomputed when updatePosition
     * is set or the offset is still automatic. It is half the difference between media and product
     * sizes, so a 600 pt wide media box and a 500 pt product give x = 50, and a larger product
     * gives a negative offset. Reads mMediaBox, so load must have supplied media_box first.
     */
    void updateProduct(Product product, boolean updatePosition) {
        mIsApplied = false;
        if (product != null) {
            if (updatePosition || mAutomaticOffset) {
                mAutomaticOffset = true;
                mPageToProductOffset = new Point(
                        (mMediaBox.getSize().getWidth() - product.getSize(false).getWidth()) / 2,
                        (mMediaBox.getSize().getHeight() - product.getSize(false).getHeight()) / 2);
            }
        }
        else {
            // Without a product, the offset is reset to the origin only on request; otherwise the
            // previous offset is kept.
            if (updatePosition) {
                mAutomaticOffset = true;
                mPageToProductOffset = new Point();
            }
        }
    }

    @SuppressWarnings("unchecked")
    void load(Map<String, Object> data) {
        try {
            if (data.containsKey("is_empty"))
                mIsEmpty = Boolean.parseBoolean(data.get("is_empty").toString());

            // Backslashes become forward slashes; the setter records the first path as the
            // original.
            if (data.containsKey("output_file_name"))
                setWorkingFilePath(data.get("output_file_name").toString().replace('\\', '/'));

            if (data.containsKey("preview_file_name"))
                setWorkingPreviewFilePath(data.get("preview_file_name").toString().replace('\\', '/'));

            if (data.containsKey("preview_file_dpi"))
                mPreviewFileDpi = Double.parseDouble(data.get("preview_file_dpi").toString());

            // Each box present in the map replaces the previous one with a freshly built
            // Rectangle. These boxes are read before "rectangles" so that getMinimalBleed below
            // sees them.
            if (data.containsKey("media_box")) {
                mMediaBox = new Rectangle();
                mMediaBox.load((Map<String, Object>) data.get("media_box"));
            }
            if (data.containsKey("bleed_box")) {
                mBleedBox = new Rectangle();
                mBleedBox.load((Map<String, Object>) data.get("bleed_box"));
            }
            if (data.containsKey("trim_box")) {
                mTrimBox = new Rectangle();
                mTrimBox.load((Map<String, Object>) data.get("trim_box"));
            }
            if (data.containsKey("art_box")) {
                mArtBox = new Rectangle();
                mArtBox.load((Map<String, Object>) data.get("art_box"));
            }
            if (data.containsKey("crop_box")) {
                mCropBox = new Rectangle();
                mCropBox.load((Map<String, Object>) data.get("crop_box"));
            }

            if (data.containsKey("bleeds"))
                mBleedSides = data.get("bleeds").toString();
            if (data.containsKey("has_fonts"))
                mHasFonts = Boolean.parseBoolean(data.get("has_fonts").toString());
            if (data.containsKey("use_jpeg"))
                mHasJpegStreams = Boolean.parseBoolean(data.get("use_jpeg").toString());
            if (data.containsKey("use_jpeg2000"))
                mHasJpeg2000Streams = Boolean.parseBoolean(data.get("use_jpeg2000").toString());
            // Splits on ';' into a fixed-size list, so "A;B" becomes two entries and the list
            // cannot be added to later.
            if (data.containsKey("nonembedded_fonts"))
                mNonembeddedFonts = Arrays.asList(data.get("nonembedded_fonts").toString().split(";"));
            if (data.containsKey("content_type"))
                mContentType = EPageContentType.fromId(Integer.parseInt(data.get("content_type").toString()));

            if (data.containsKey("min_effective_raster_dpi"))
                mMinRasterEffectiveDpi = Double.parseDouble(data.get("min_effective_raster_dpi").toString());

            // A value that is not a List is ignored and the old list stays. Each bounding box is
            // matched to a product by its size and by the page's minimal bleed.
            if (data.containsKey("rectangles")) {
                Object o = data.get("rectangles");
                if (o instanceof List) {
                    ProductManager pmgr = AppContext.getInstance().getProductManager();
                    mBoundingBoxes = new ArrayList<>();
                    for (Map<String, Object> item : (List<Map<String, Object>>) o) {
                        BoundingBoxInfo info = new BoundingBoxInfo();
                        info.load(item);
                        info.setProduct(pmgr.selectExactProductBySize(info.getRectangle().getSize(), getMinimalBleed()));
                        mBoundingBoxes.add(info);
                    }
                }
            }

            // The manual crop box is built from this page only when at least one mark was loaded.
            // An empty mark list leaves any earlier manual crop box unchanged.
            if (data.containsKey("crop_marks")) {
                Object o = data.get("crop_marks");
                if (o instanceof List) {
                    mCropMarks = new ArrayList<>();
                    for (Map<String, Object> item : (List<Map<String, Object>>) o) {
                        CropMarkInfo info = new CropMarkInfo();
                        info.load(item);
                        mCropMarks.add(info);
                    }
                }
                if (hasCropMarks()) {
                    mManualCropBox = new ManuallyCroppedBoundingBoxInfo(this);
                }
            }
            if (data.containsKey("used_colors")) {
                Map<String, Object> colorsData = (Map<String, Object>) data.get("used_colors");
                // color_mode is read unconditionally, so a used_colors map must contain it or load
                // fails and rethrows.
                mColorMode = EColorMode.fromId(Integer.parseInt(colorsData.get("color_mode").toString()));
                if (colorsData.containsKey("spot_colors")) {
                    Object o = colorsData.get("spot_colors");
                    if (o instanceof List) {
                        // Records which separations were flagged treat-as-process before the list
                        // is rebuilt, so that those flags survive a reload. The names are matched
                        // case-insensitively.
                        List<ColorSeparationInfo> treatedAsProcess = null;
                        if (mColorSeparations != null) {
                            treatedAsProcess = mColorSeparations.stream().
                                    filter(s -> s.getTreatAsProcess()).collect(Collectors.toList());
                        }
                        mColorSeparations = new ArrayList<>();
                        for (Map<String, Object> item : (List<Map<String, Object>>) o) {
                            String name = (String)item.get("name");
                            // Entries without a name are skipped. A repeated name, compared
                            // case-insensitively, reloads into the existing entry instead of
                            // adding another.
                            if (name != null) {
                                Optional<ColorSeparationInfo> res = mColorSeparations.stream().
                                        filter(s -> s.getName().equalsIgnoreCase(name)).findFirst();
                                ColorSeparationInfo info = null;
                                if (res.isPresent()) {
                                    info = res.get();
                                } else {
                                    info = new ColorSeparationInfo();
                                    // Suffixes come from a counter that is never reset, so a first
                                    // load with two colours gives "1" and "2", and a later reload
                                    // with one new colour gives "3".
                                    info.setOutputFileNameSuffix(getNextSuffix());
                                    mColorSeparations.add(info);
                                }
                                info.load(item);
                            }
                        }
                        if (treatedAsProcess != null && !treatedAsProcess.isEmpty()) {
                            for (ColorSeparationInfo info : mColorSeparations) {
                                if (treatedAsProcess.stream().anyMatch(s -> s.getName().equalsIgnoreCase(info.getName()))) {
                                    info.setTreatAsProcess(true);
                                }
                            }
                        }
                    }
                }
                if (colorsData.containsKey("overprint_pairs")) {
                    Object o = colorsData.get("overprint_pairs");
                    if (o instanceof List) {
                        mOverprintPairs = new ArrayList<>();
                        for (Map<String, Object> item : (List<Map<String, Object>>) o) {
                            // Stores each pair as an entry of color1 and color2 in input order;
                            // missing names become null entries. The registration and trapping
                            // lists below are built the same way.
                            mOverprintPairs.add(new AbstractMap.SimpleEntry<>(
                                    (String)item.get("color1"), (String)item.get("color2")));
                        }
                    }
                }
                if (colorsData.containsKey("registration_pairs")) {
                    Object o = colorsData.get("registration_pairs");
                    if (o instanceof List) {
                        mRegistrationPairs = new ArrayList<>();
                        for (Map<String, Object> item : (List<Map<String, Object>>) o) {
                            mRegistrationPairs.add(new AbstractMap.SimpleEntry<>(
                                    (String)item.get("color1"), (String)item.get("color2")));
                        }
                    }
                }
                if (colorsData.containsKey("trapping_pairs")) {
                    Object o = colorsData.get("trapping_pairs");
                    if (o instanceof List) {
                        mTrappingPairs = new ArrayList<>();
                        for (Map<String, Object> item : (List<Map<String, Object>>) o) {
                            mTrappingPairs.add(new AbstractMap.SimpleEntry<>(
                                    (String)item.get("color1"), (String)item.get("color2")));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            mLogger.error("load() failed.", ex);
            throw ex;
        }
    }

    private String getNextSuffix() {
        // Post-increment returns the current index and then advances it.
        return String.valueOf(mSuffixIdx++);
    }

    /**
     * Only the first path ever set becomes the original, which resetFiles restores.
     */
    private void setWorkingFilePath(String value) {
        mWorkingFilePath = value;
        if (mOriginalFilePath == null)
            mOriginalFilePath = mWorkingFilePath;
    }

    private void setWorkingPreviewFilePath(String value) {
        mWorkingPreviewFilePath = value;
        if (mOriginalPreviewFilePath == null)
            mOriginalPreviewFilePath = mWorkingPreviewFilePath;
    }

    /**
     * Starts at 1, so the first separation suffix is "1".
     */
    private int mSuffixIdx = 1;
    private String mOriginalFilePath = null;
    private String mWorkingFilePath = null;
    private String mOriginalPreviewFilePath = null;
    private String mWorkingPreviewFilePath = null;
    private double mPreviewFileDpi = 0;
    private boolean mIsEmpty = true;
    private boolean mHasFonts = false;
    private boolean mHasJpegStreams = false;
    private boolean mHasJpeg2000Streams = false;
    private Rectangle mMediaBox = null;
    private Rectangle mBleedBox = null;
    private Rectangle mTrimBox = null;
    private Rectangle mArtBox = null;
    private Rectangle mCropBox = null;
    private String mBleedSides = null;
    private EColorMode mColorMode = EColorMode.Unknown;
    private EPageContentType mContentType = EPageContentType.Unknown;
    private double mMinRasterEffectiveDpi = 0;
    private List<ColorSeparationInfo> mColorSeparations = null;
    private List<Map.Entry<String, String>> mTrappingPairs = null;
    private List<Map.Entry<String, String>> mRegistrationPairs = null;
    private List<Map.Entry<String, String>> mOverprintPairs = null;
    private List<String> mNonembeddedFonts = null;
    private ManuallyCroppedBoundingBoxInfo mManualCropBox = null;
    private List<BoundingBoxInfo> mBoundingBoxes = null;
    private List<CropMarkInfo> mCropMarks = null;
    /**
     * Null until updateProduct or setPageToProductOffset assigns it.
     */
    private Point mPageToProductOffset = null;
    private boolean mIsApplied = false;
    /**
     * True means updateProduct may recentre the product on its own; setPageToProductOffset clears
     * it.
     */
    private boolean mAutomaticOffset = true;
    /**
     * Only stored and returned here; defaults to true.
     */
    private boolean mUseProductBleed = true;
    private Logger mLogger = LogManager.getLogger(DesignPageInfo.class.getName());
}
