/*
 * Drives a JavaFX window that loads a document page, lets the user place a product trim and bleed
 * box over the page preview, applies that product, and then edits and saves the page's colour
 * separations. Nearly every handler reads the page given by mPaginator from the design held by
 * AppContext, and that page's applied flag decides which controls are enabled. Slow work runs in a
 * Task on a new thread, stored in mCurrentTask so it can be cancelled, and is bracketed by
 * longOperationBegin and then longOperationSuccess or longOperationFail, whose callbacks refresh
 * the view on the FX thread. FXML calls initialize after injecting the controls; setStage installs
 * resize handling and init wires most of the other listeners. Three previews (page, composite,
 * separation) are scaled from PDF points to screen pixels with pixels = points × dpi / 72.
 */
package exiton.forms;

import com.exiton.Application.TGlobalOperationWaiter;
import com.exiton.Controls.NumberSpinner;
import com.exiton.Error.TErrorReportHelper;
import com.exiton.Forms.AboutForm;
import com.exiton.Utils.CancellationToken;
import com.exiton.Utils.Strings;
import com.exiton.Utils.TPathUtils;

import exiton.AppContext;
import exiton.BoundingBoxInfo;
import exiton.CantLoadProcessorException;
import exiton.ColorSeparationInfo;
import exiton.CropMarkInfo;
import exiton.DesignInfo;
import exiton.DesignPageInfo;
import exiton.EBoundingBoxType;
import exiton.ECropMarkDirection;
import exiton.EMeasureUnit;
import exiton.FileBoundingBoxInfo;
import exiton.ManuallyCroppedBoundingBoxInfo;
import exiton.Product;
import exiton.SpotColorInfo;
import exiton.controls.ColorControl;
import exiton.controls.SeparationControl;
import exiton.geom.Point;
import exiton.utils.FileUtils;
import exiton.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleButton;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.web.WebView;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;
import javafx.util.StringConverter;

import jfxtras.scene.control.ListView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ColorSplitterController
{
	/**
	 * Debounce timer for window resizes; it is null when no resize burst is pending, and the size
	 * listener uses that null to decide whether to hide the previews.
	 */
	private Timeline mResizeTimeline = null;
	/**
	 * Runs when a resize burst ends: shows the previews again and rebuilds them for the new size.
	 */
	private EventHandler<ActionEvent> mResizeAction = null;
	/**
	 * True only between a Ctrl+mouse press and the next mouse release on the marks overlay; while
	 * true, drags move the product box.
	 */
	private boolean mDragProductBox = false;
	/**
	 * Set while code writes the product size spinners, so their shared listener does not treat
	 * those writes as user edits and pick a new product.
	 */
	private boolean mIgnoreProductSizeChanges = false;
	/**
	 * Same guard for the offset spinners: while set, the offset listener does not write the value
	 * back to the page and redraw again.
	 */
	private boolean mIgnoreProductOffsetChanges = false;
	/**
	 * True only while the selected rectangle is the manually cropped box; it switches the preview
	 * to drawing selected crop marks and makes clicks toggle marks.
	 */
	private boolean mManualCropBoxSelection = false;
	/**
	 * The most recently started background task; cancel requests from the button or the cancel
	 * token go to this one task only.
	 */
	private Task<?> mCurrentTask = null;
	private Stage mStage = null;
	/**
	 * Rectangle chosen in the list; it drives the rectangle buttons and the red outline drawn on
	 * the preview.
	 */
	private BoundingBoxInfo mSelectedRectangle = null;
	private SeparationControl mSelectedSeparationControl = null;
	private ColorControl mSelectedColorControl = null;
	private Logger mLogger = LogManager.getLogger(ColorSplitterController.class.getName());
	/**
	 * Pixel offset of the page image inside the marks group, set by setPreviewImage; mouse
	 * handlers subtract it before converting a click position to page points.
	 */
	private double mCurrentImageOffsetX = 0;
	private double mCurrentImageOffsetY = 0;
	/**
	 * Screen pixels per inch of the current page preview; it stays 0 until the first preview is
	 * drawn, which is why the click handler checks for a value above zero.
	 */
	private double mCurrentContentDpi = 0;
	/**
	 * Last drag position in page points, with y measured upwards from the bottom of the media box.
	 */
	private double mLastMouseX = 0.0;
	private double mLastMouseY = 0.0;
	/**
	 * Last non-custom product that was selected; the undo button reselects it.
	 */
	private Product mLastProduct = null;
	/**
	 * One token reused for every long operation; longOperationBegin resets it and attaches a
	 * listener that cancels mCurrentTask.
	 */
	private CancellationToken mCancelToken = new CancellationToken();

	@FXML
	ScrollPane mCompositeScrollPanel;
	@FXML
	ScrollPane mSeparationScrollPanel;
	@FXML
	ImageView mPageView;
	@FXML
	VBox mRectanglesBox;
	@FXML
	ListView<BoundingBoxInfo> mRectanglesList;
	@FXML
	Button mRectButton1;
	@FXML
	Button mRectButton2;
	@FXML
	Button mRectButton3;
	@FXML
	VBox mLeftPanel;
	@FXML
	VBox mRightPanel;

	@FXML
	HBox mPager;

	@FXML
	Canvas mPageCanvas;

	@FXML
	Rectangle mBoundingBox;

	@FXML
	AnchorPane mPagePanel;

	/**
	 * Overlay holding the mask, bleed outline, guide lines and selection marks; its mouse handlers
	 * convert positions with the image offsets and mCurrentContentDpi.
	 */
	@FXML
	Group mMarksGroup;

	/**
	 * Its current page index is the page every handler reads and changes.
	 */
	@FXML
	Pagination mPaginator;

	@FXML
	BorderPane mPane;

	@FXML
	ComboBox<Product> mProductSelector;

	@FXML
	GridPane mBody;

	@FXML
	Label mStatusMessage;

	@FXML
	Button mStatusCancelButton;

	@FXML
	ScrollPane mPageScrollPanel;

	@FXML
	ComboBox<ZoomItem> mZoomSelector;

	/**
	 * Offset spinners show the page-to-product offset in the view measure unit, while the page
	 * stores it in points.
	 */
	@FXML
	NumberSpinner<BigDecimal> mProductOffsetX;

	@FXML
	NumberSpinner<BigDecimal> mProductOffsetY;

	@FXML
	WebView mDesignInfo;

	/**
	 * Size spinners also use the view unit; handleProductSizeChanged converts them to points
	 * before looking up a product.
	 */
	@FXML
	NumberSpinner<BigDecimal> mProductWidth;
	@FXML
	NumberSpinner<BigDecimal> mProductHeight;
	@FXML
	NumberSpinner<BigDecimal> mProductBleed;

	@FXML
	ToggleButton mEditProduct;

	@FXML
	AnchorPane mSeparationPanel;
	@FXML
	ImageView mSeparationView;

	@FXML
	AnchorPane mCompositePanel;
	@FXML
	ImageView mCompositeView;

	@FXML
	VBox mProductBox;
	@FXML
	HBox mProductSelectorBox;
	@FXML
	HBox mProductSizeBox;
	@FXML
	HBox mProductOffsetBox;

	@FXML
	Button mApplyButton;
	@FXML
	Button mResetButton;

	@FXML
	VBox mSaveOutputBox;
	@FXML
	TextField mOutputFolder;
	@FXML
	TextField mOutputPrefix;
	@FXML
	TextField mOutputSuffix;
	/**
	 * Full output path built from folder, prefix, suffix and the extension of the chosen output
	 * type.
	 */
	@FXML
	TextField mOutputFileName;

	@FXML
	VBox mSeparationsBox;
	@FXML
	VBox mColorsBox;

	@FXML
	ScrollPane mSeparaionsScrollPane;
	@FXML
	ScrollPane mColorsScrollPane;


	/**
	 * Uses the same item list as mOutputType, but its selected index is stored in settings
	 * separately.
	 */
	@FXML
	ComboBox<OutputTypeItem> mSeparationsOutputType;
	@FXML
	TextField mSeparationsOutputFolder;
	@FXML
	TextField mSeparationsOutputPrefix;

	@FXML
	Group mSeparationMarksGroup;
	@FXML
	Group mCompositeMarksGroup;

	@FXML
	ComboBox<OutputTypeItem> mOutputType;

	@FXML
	Tab mSeparationsTab;
	@FXML
	Tab mColorsTab;
	@FXML
	HBox mToolBar;
	@FXML
	TabPane mTabs;

	@FXML
	Button mSaveNormalizedButton;
	/**
	 * Its dpi menu items are added in init and not declared in FXML.
	 */
	@FXML
	MenuButton mRasterizeButton;
	@FXML
	Button mSaveProduct;
	@FXML
	Button mEditProducts;
	@FXML
	CheckBox mOutputCropMarks;
	@FXML
	CheckBox mSeparationsOutputCropMarks;
	@FXML
	CheckBox mUseBleed;

	@FXML
	Button mUndoProduct;

	@FXML
	ImageView mAbout;

	/**
	 * Keeps the stage and installs two width listeners and one height listener on the body grid:
	 * one splits the width between the two outer columns, the others debounce redraws.
	 */
	public void setStage(Stage value)
	{
		mStage = value;

		// Runs on the FX thread when the timeline finishes; a resize burst only reaches this
		// handler if 200 ms pass with no further size change.
		mResizeAction = new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				// Cleared first so that the next size change counts as the start of a new burst
				// and hides the panels again.
				mResizeTimeline = null;

				mPagePanel.setVisible(true);
				mCompositePanel.setVisible(true);
				mSeparationPanel.setVisible(true);

				// The page preview, colour list and separation list all depend on panel sizes, so
				// all are rebuilt; separation file names are kept (false) unless still missing.
				redrawPreview();

				refreshColors();
				refreshSeparations(false);

				// Forces CSS and layout now so that the composite preview below reads the new
				// scroll panel sizes.
				mLeftPanel.applyCss();
				mLeftPanel.layout();

				mRightPanel.applyCss();
				mRightPanel.layout();

				// The composite preview needs a loaded design; before any file is opened only the
				// layout runs.
				if (AppContext.getInstance().getDesignManager().getDesignInfo() != null)
					loadCompositePreview(mPaginator.getCurrentPageIndex());
			}
		};

		// Hide the previews while resizing and redraw them once the size has been stable for 200 ms
		ChangeListener<Number> listener = new ChangeListener<Number>()
		{
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
			{
				// A change during a pending burst restarts the timer; the finish handler is
				// removed before stopping so the old timeline cannot trigger a redraw.
				if (mResizeTimeline != null)
				{
					mResizeTimeline.setOnFinished(null);
					mResizeTimeline.stop();
					mResizeTimeline = null;
				}
				else
				{
					// First change of a burst: hide the previews so they are not redrawn for every
					// intermediate size.
					mPagePanel.setVisible(false);
					mCompositePanel.setVisible(false);
					mSeparationPanel.setVisible(false);
				}

				// Example: three size events 50 ms apart cause one redraw, 200 ms after the third.
				mResizeTimeline = new Timeline(new KeyFrame(Duration.millis(200), mResizeAction));
				mResizeTimeline.play();
			}
		};

		// Gives the two outer columns equal shares of what the middle column's minimum width
		// leaves; for width 1000 and minimum 200, each gets 400.
		mBody.widthProperty().addListener((observable, oldValue, newValue) ->
		{
			double width = newValue.doubleValue() - mBody.getColumnConstraints().get(1).getMinWidth();
			double w1 = width * 0.5;
			// Computed as the remainder, so the two shares always add up to the available width.
			double w2 = width - w1;
			mBody.getColumnConstraints().get(0).setMaxWidth(w1);
			mBody.getColumnConstraints().get(0).setPrefWidth(w1);

			mBody.getColumnConstraints().get(2).setMaxWidth(w2);
			mBody.getColumnConstraints().get(2).setPrefWidth(w2);
		});

		// Width and height both feed the same debounce listener, so any resize goes through one
		// hide-and-redraw cycle.
		mBody.widthProperty().addListener(listener);
		mBody.heightProperty().addListener(listener);
	}

	public Stage getStage()
	{
		return mStage;
	}

	/**
	 * Fills the selectors, restores saved settings and attaches the listeners that link spinners,
	 * list selections and mouse and key input to the current page; errors are logged and reported,
	 * not thrown.
	 */
	public void init()
	{
		try
		{
			mAbout.setOnMouseClicked((event) ->
			{
				AboutForm form = new AboutForm();
				form.showAndWait();
			});

			// Converts one way only: a product is shown as its friendly name plus its size turned
			// from points into the view unit; fromString always returns null.
			mProductSelector.setConverter(new StringConverter<Product>()
			{
				@Override
				public String toString(Product object)
				{
					if (object == null)
						return null;
					return object.getUserFriendlyName() + " " +
							StringUtils.formatSize(object.getWidth(), object.getHeight(), EMeasureUnit.Pt, AppContext.getInstance().getViewMeasureUnit());
				}

				@Override
				public Product fromString(String string)
				{
					return null;
				}
			});

			// The custom product is always added last; handleSaveProductAction inserts saved
			// products just before it.
			ObservableList<Product> products = FXCollections
					.observableArrayList(AppContext.getInstance().getProductManager().getProducts());
			products.add(AppContext.getInstance().getProductManager().getCustomProduct());
			mProductSelector.setItems(products);
			// Selecting here fires the value listener, but it returns at once because no design is
			// loaded yet.
			mProductSelector.getSelectionModel().selectFirst();

			// Pushes a product choice into the design; it is ignored when no design is loaded or
			// the current page is applied, so applied pages keep their product.
			mProductSelector.valueProperty().addListener((observable, oldValue, newValue) ->
			{
				if ( AppContext.getInstance().getDesignManager().getDesignInfo() == null )
					return;

				if ( AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(mPaginator.getCurrentPageIndex()).isApplied() )
					return;

				// Only named products are remembered for undo; the custom product and null are
				// skipped.
				if ( (newValue != null) && (newValue.isCustom() == false) )
					mLastProduct = newValue;

				AppContext.getInstance().getDesignManager().getDesignInfo().setProduct(newValue, false);
				setupProductOptions();
				redrawPreview();
			});

			ObservableList<OutputTypeItem> outputTypesList = FXCollections.observableArrayList();
			// Each item holds display text, file extension and dpi; the PDF and EPS items carry 0
			// and the TIF items their resolution, which is passed on as the dpi argument when
			// saving.
			outputTypesList.addAll(new OutputTypeItem("PDF", "pdf", 0), new OutputTypeItem("EPS", "eps", 0),
					new OutputTypeItem("TIF 600 dpi", "tif", 600), new OutputTypeItem("TIF 1200 dpi", "tif", 1200));
			mOutputType.setItems(outputTypesList);
			// Restores the saved index; the listener added next writes any later change back to
			// settings.
			mOutputType.getSelectionModel().select(AppContext.getInstance().getLastSelectedOutputType());
			mOutputType.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
			{
				try
				{
					AppContext.getInstance().setLastSelectedOutputType(mOutputType.getSelectionModel().getSelectedIndex());
					AppContext.getInstance().saveSettings();

					// Folder text goes through TPathUtils.CheckPathEnd, then prefix, suffix, a dot
					// and the extension, with nothing between prefix and suffix; prefix "pre",
					// suffix "card" and PDF give a name ending in "precard.pdf".
					mOutputFileName.setText(TPathUtils.CheckPathEnd(mOutputFolder.getText()) + mOutputPrefix.getText()
							+ mOutputSuffix.getText() + "." + newValue.getExtension());

				}
				catch (Exception cancel)
				{
				}
			});

			// The factor multiplies the scroll panel size in setPreviewImage, so 200% lays the
			// page out on twice the visible area.
			ObservableList<ZoomItem> zoomList = FXCollections.observableArrayList();
			zoomList.addAll(new ZoomItem(1, "100%"), new ZoomItem(1.5, "150%"), new ZoomItem(2, "200%"),
					new ZoomItem(3, "300%"), new ZoomItem(5, "500%"));
			mZoomSelector.setItems(zoomList);
			mZoomSelector.getSelectionModel().selectFirst();

			mZoomSelector.valueProperty().addListener((observable, oldValue, newValue) ->
			{
				// At 100% the page is fitted to the panel, so scrollbars are turned off; other
				// zooms always show both scrollbars.
				if ( newValue.getZoomFactor() == 1 )
				{
					mPageScrollPanel.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
					mPageScrollPanel.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
					mPageScrollPanel.setStyle("-fx-background-color:transparent;");
				}
				else
				{
					mPageScrollPanel.setHbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
					mPageScrollPanel.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
					mPageScrollPanel.setStyle("-fx-background-color:grey;");
				}
				redrawPreview();
			});

			// The item id and the handler argument hold the dpi as text;
			// handleRasterizeMenuItemClicked parses it back to an int.
			MenuItem item = new MenuItem("600 dpi");
			item.setId("600");
			item.setOnAction((e) -> { handleRasterizeMenuItemClicked("600"); });
			mRasterizeButton.getItems().add(item);

			item = new MenuItem("1200 dpi");
			item.setOnAction((e) -> { handleRasterizeMenuItemClicked("1200"); });
			item.setId("1200");
			mRasterizeButton.getItems().add(item);

			// User edits of either offset spinner convert both spinner values from the view unit
			// to points and store them as the page's offset.
			ChangeListener<Number> productOffsetListener = (observable, oldValue, newValue) ->
			{
				if (mIgnoreProductOffsetChanges == false)
				{
					DesignPageInfo pageInfo = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(mPaginator.getCurrentPageIndex());
					Point offset = pageInfo.getPageToProductOffset();
					offset.setX(EMeasureUnit.convert(mProductOffsetX.getValue().doubleValue(), AppContext.getInstance().getViewMeasureUnit(), EMeasureUnit.Pt));
					offset.setY(EMeasureUnit.convert(mProductOffsetY.getValue().doubleValue(), AppContext.getInstance().getViewMeasureUnit(), EMeasureUnit.Pt));
					pageInfo.setPageToProductOffset(offset);

					redrawPreview();
				}
			};

			ChangeListener<Number> productSizeListener = (observable, oldValue, newValue) ->
			{
				handleProductSizeChanged();
			};

			// Arrow step of 0.01 in the view unit.
			mProductOffsetX.setStepWidth(BigDecimal.valueOf(0.01));
			mProductOffsetX.valueProperty().addListener(productOffsetListener);

			mProductOffsetY.setStepWidth(BigDecimal.valueOf(0.01));
			mProductOffsetY.valueProperty().addListener(productOffsetListener);

			// Width, height and bleed share one listener; each change goes through
			// handleProductSizeChanged, which checks mIgnoreProductSizeChanges.
			mProductHeight.valueProperty().addListener(productSizeListener);
			mProductWidth.valueProperty().addListener(productSizeListener);
			mProductBleed.valueProperty().addListener(productSizeListener);

			mOutputFolder.setText(AppContext.getInstance().getLastOutputFolder());
			// Default prefix is the current month and two-digit year in MMyy form.
			mOutputPrefix.setText(new SimpleDateFormat("MMyy").format(new Date()));

			// Same composition as the type listener above, using the type currently selected, so
			// folder, prefix and suffix edits all rebuild the full name.
			ChangeListener<String> outputNameListener = (ObservableValue<? extends String> observable, String oldValue, String newValue) ->
			{
				mOutputFileName.setText(TPathUtils.CheckPathEnd(mOutputFolder.getText()) + mOutputPrefix.getText()
						+ mOutputSuffix.getText() + "." + mOutputType.getValue().getExtension());
			};

			mOutputFolder.textProperty().addListener(outputNameListener);
			mOutputPrefix.textProperty().addListener(outputNameListener);
			mOutputSuffix.textProperty().addListener(outputNameListener);

			mSeparationsOutputFolder.setText(AppContext.getInstance().getLastSeparationOutputFolder());
			mSeparationsOutputPrefix.setText(new SimpleDateFormat("MMyy").format(new Date()));

			// Any change to the separation folder or prefix recomputes every separation's file
			// name, including ones already set.
			ChangeListener<String> separationNameListener = (observable, oldValue, newValue) ->
			{
				updateSeparationFileNames(true);
			};
			mSeparationsOutputFolder.textProperty().addListener(separationNameListener);
			mSeparationsOutputPrefix.textProperty().addListener(separationNameListener);

			mSeparationsOutputType.setItems(outputTypesList);
			mSeparationsOutputType.getSelectionModel().select(AppContext.getInstance().getLastSelectedSeparationOutputType());
			// Listens to the index, not the item, because the index is what is saved in settings.
			mSeparationsOutputType.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) ->
			{
				try
				{
					AppContext.getInstance().setLastSelectedSeparationOutputType(newValue.intValue());
					AppContext.getInstance().saveSettings();
					updateSeparationFileNames(true);
				}
				catch (Exception cancel)
				{
				}
			});

			// Cells show each box in the current view unit; empty cells get null text so a reused
			// cell does not keep an old box's text.
			mRectanglesList.setCellFactory((listView) ->
					new ListCell<BoundingBoxInfo>()
					{
						@Override
						protected void updateItem(BoundingBoxInfo item, boolean bln)
						{
							super.updateItem(item, bln);
							if (item != null)
								setText(item.toUserFriendlyString(AppContext.getInstance().getViewMeasureUnit()));
							else
								setText(null);
						}
					});

			mRectanglesList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
			{
				setSelectedRectangle(newValue);
			});

			// Sets the initial button state for no selection: only the first button is shown,
			// disabled.
			setSelectedRectangle(null);

			// Ctrl+press starts moving the product box: panning is turned off so the drag is not
			// taken by the scroll pane, and the start point is stored in page points.
			mMarksGroup.setOnMousePressed((event) ->
			{
				if ( event.isControlDown() )
				{
					mMarksGroup.setCursor(Cursor.MOVE);
					mPageScrollPanel.setPannable(false);
					mDragProductBox = true;
					DesignPageInfo pageInfo = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(mPaginator.getCurrentPageIndex());
					// Pixel to point: subtract the image offset, then scale by 72/dpi; at 144 dpi
					// with a 10 px offset, x = 154 gives 72 pt. The y value is flipped because
					// screen y grows downwards while page y grows upwards from the media box
					// bottom.
					mLastMouseX = ((event.getX() - mCurrentImageOffsetX) * 72.0 / mCurrentContentDpi);
					mLastMouseY = pageInfo.getMediaBox().getHeight() - (((event.getY() - mCurrentImageOffsetY) * 72.0 / mCurrentContentDpi));
				}
			});
			// Any release ends a drag and restores panning, whether or not a drag had started.
			mMarksGroup.setOnMouseReleased((event) ->
			{
				mDragProductBox = false;
				mMarksGroup.setCursor(Cursor.DEFAULT);
				mPageScrollPanel.setPannable(true);
			});
			// Each drag step adds the distance moved since the last event, in points, to the page
			// offset, so the box follows the mouse at any zoom.
			mMarksGroup.setOnMouseDragged((event) ->
			{
				if ( mDragProductBox )
				{
					DesignPageInfo pageInfo = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(mPaginator.getCurrentPageIndex());
					double x = ((event.getX() - mCurrentImageOffsetX) * 72.0 / mCurrentContentDpi);
					double y = pageInfo.getMediaBox().getHeight() - (((event.getY() - mCurrentImageOffsetY) * 72.0 / mCurrentContentDpi));

					double dx = x - mLastMouseX;
					double dy = y - mLastMouseY;

					Point offset = pageInfo.getPageToProductOffset();
					offset.setX(offset.getX() + dx);
					offset.setY(offset.getY() + dy);
					pageInfo.setPageToProductOffset(offset);

					redrawPreview();

					// Spinners are refreshed under the ignore flag so the offset listener neither
					// writes the same offset back nor redraws a second time.
					mIgnoreProductOffsetChanges = true;
					mProductOffsetX.setValue(BigDecimal.valueOf(EMeasureUnit.convert(offset.getX(), EMeasureUnit.Pt, AppContext.getInstance().getViewMeasureUnit())));
					mProductOffsetY.setValue(BigDecimal.valueOf(EMeasureUnit.convert(offset.getY(), EMeasureUnit.Pt, AppContext.getInstance().getViewMeasureUnit())));
					mIgnoreProductOffsetChanges = false;

					// Storing the new position makes the next event add only its own step.
					mLastMouseX = x;
					mLastMouseY = y;
				}
			});

			// Ctrl+arrow nudges the product box by 1 pt, or 0.1 pt with Shift; Up increases y
			// because page y grows upwards.
			mPageScrollPanel.setOnKeyPressed((event) ->
			{
				if ( event.isControlDown() )
				{
					double dx = 0;
					double dy = 0;

					switch (event.getCode())
					{
					case UP:
						{
							dy = (event.isShiftDown() ? 0.1 : 1);
							break;
						}
					case DOWN:
						{
							dy = (event.isShiftDown() ? -0.1 : -1);
							break;
						}
					case LEFT:
						{
							dx = (event.isShiftDown() ? -0.1 : -1);
							break;
						}
					case RIGHT:
						{
							dx = (event.isShiftDown() ? 0.1 : 1);
							break;
						}
					// Any other key leaves the offset unchanged.
					default:
						return;
					}

					// Applies the nudge like a drag step: page offset, redraw, then spinner
					// refresh under the ignore flag.
					DesignPageInfo pageInfo = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(mPaginator.getCurrentPageIndex());

					Point offset = pageInfo.getPageToProductOffset();
					offset.setX(offset.getX() + dx);
					offset.setY(offset.getY() + dy);
					pageInfo.setPageToProductOffset(offset);

					redrawPreview();

					mIgnoreProductOffsetChanges = true;
					mProductOffsetX.setValue(BigDecimal.valueOf(EMeasureUnit.convert(offset.getX(), EMeasureUnit.Pt, AppContext.getInstance().getViewMeasureUnit())));
					mProductOffsetY.setValue(BigDecimal.valueOf(EMeasureUnit.convert(offset.getY(), EMeasureUnit.Pt, AppContext.getInstance().getViewMeasureUnit())));
					mIgnoreProductOffsetChanges = false;
				}
			});




			mSaveProduct.setOnAction((e) -> { handleSaveProductAction(); });

			// The save-product button is visible only while the design's product is the custom
			// one.
			ChangeListener<Product> productChangeListener = (observe, oldValue, newValue) ->
			{
				mSaveProduct.setVisible((newValue != null) && (newValue.isCustom()));
			};

			// Moves the product listener from the old design to the new one, so only the loaded
			// design's product drives the button.
			AppContext.getInstance().getDesignManager().designInfoProperty().addListener((observe, oldValue, newValue) ->
			{
				if ( oldValue != null )
					oldValue.productProperty().removeListener(productChangeListener);

				if ( newValue != null )
					newValue.productProperty().addListener(productChangeListener);
			});

			// After the product editor closes, the selector list is rebuilt from the product
			// manager with the custom product last.
			mEditProducts.setOnAction((e) ->
			{
				Stage form = new ProductsListForm(mStage);
				form.showAndWait();

				Product selectedProduct = mProductSelector.getSelectionModel().getSelectedItem();

				ObservableList<Product> prods = FXCollections
						.observableArrayList(AppContext.getInstance().getProductManager().getProducts());
				prods.add(AppContext.getInstance().getProductManager().getCustomProduct());

				mProductSelector.setItems(prods);
				// The selection is restored only on a loaded, unapplied page: the previous product
				// if it is still in the list, otherwise the first entry.
				if ( (AppContext.getInstance().getDesignManager().getDesignInfo() != null)
						&& (AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(mPaginator.getCurrentPageIndex()).isApplied() == false)
						)
				{
					if ( (selectedProduct != null) && (prods.contains(selectedProduct)) )
						mProductSelector.getSelectionModel().select(selectedProduct);
					else
						mProductSelector.getSelectionModel().selectFirst();
				}

			});


			// Bleed only changes how the preview is drawn here; the checkbox value is read again
			// when sizes change or a product is applied.
			mUseBleed.selectedProperty().addListener((observable, oldValue, newValue) ->
			{
				redrawPreview();
			});

			// Setting the selector value fires the product listener, which applies the remembered
			// product to the design when the page is not applied.
			mUndoProduct.setOnAction((e) ->
			{
				if (mLastProduct != null)
				{
					mProductSelector.setValue(mLastProduct);
				}
			});
		}
		catch (Exception ex)
		{
			mLogger.error("initData() failed.", ex);
			TErrorReportHelper.ShowInternalAppError(ex);
		}
	}

	/**
	 * Saves the custom product under a name the user types and selects it; nothing happens for a
	 * named product or when the dialog is cancelled.
	 */
	private void handleSaveProductAction()
	{
		try
		{
			Product product = AppContext.getInstance().getDesignManager().getDesignInfo().getProduct();
			if (product.isCustom())
			{
				TextInputDialog dialog = new TextInputDialog(product.getName());
				dialog.setTitle("ColorSplitter");
				dialog.setHeaderText("Save Product");
				dialog.setContentText("Please enter product name:");

				Optional<String> result = dialog.showAndWait();
				if (result.isPresent())
				{
					String name = result.get();
					// An empty name and a name that matches an existing product, ignoring case,
					// are both refused with an error dialog.
					if (Strings.isNullOrEmpty(name))
					{
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.initStyle(StageStyle.UTILITY);
						alert.initOwner(mStage);
						alert.setTitle("Error");
						alert.setHeaderText("Please enter product name.");
						alert.setContentText(null);
						alert.showAndWait();
					}
					else if (AppContext.getInstance().getProductManager().getProducts().stream().anyMatch(p -> name.equalsIgnoreCase(p.getName())) == true)
					{
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.initStyle(StageStyle.UTILITY);
						alert.initOwner(mStage);
						alert.setTitle("Error");
						alert.setHeaderText("There already exists product with this name.\rPlease enter another name.");
						alert.setContentText(null);
						alert.showAndWait();
					}
					else
					{
						// Inserts before the last item, which is the custom product; with four
						// named products and the custom one, idx is 4 and the custom entry moves
						// to 5. Math.max keeps idx at 0 for an empty list.
						int idx = Math.max(0, mProductSelector.getItems().size() - 1);
						mProductSelector.getItems().add(idx, AppContext.getInstance().getProductManager().saveCustomProduct(name));
						// Selecting the new entry fires the selector listener, which makes it the
						// design's product.
						mProductSelector.getSelectionModel().select(idx);
					}
				}
			}
		}
		catch (Exception ex)
		{
			mLogger.error("handleSaveProductAction() failed.", ex);
			TErrorReportHelper.ShowInternalAppError(ex);
		}
	}

	/**
	 * Renders the current page to a temporary TIFF at the chosen dpi and then opens that TIFF as
	 * the new document.
	 */
	private void handleRasterizeMenuItemClicked(String id)
	{
		try
		{
			int pageIdx = mPaginator.getCurrentPageIndex();
			int dpi = Integer.parseInt(id);

			DesignInfo designInfo = AppContext.getInstance().getDesignManager().getDesignInfo();
			// The product is carried over only when the page was applied, so the reopened page can
			// be applied again with it.
			Product selectedProduct = (designInfo.getProduct() != null) && (designInfo.getPageInfo(pageIdx).isApplied() == true)
					? designInfo.getProduct() : null;

			// A random UUID file name keeps repeated rasterizations from overwriting each other.
			String tiffOutput = AppContext.getInstance().getTempFolder() + UUID.randomUUID().toString() + ".tif";

			Task<Void> task = new Task<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					try
					{
						// Runs on the worker thread; the crop marks setting comes from the
						// composite output checkbox.
						AppContext.getInstance().getDesignManager().saveDesignPage(pageIdx, tiffOutput, mOutputCropMarks.isSelected(), dpi);
						return null;
					}
					catch (Exception ex)
					{
						mLogger.error("handleRasterizeMenuItemClicked.call() failed", ex);
						throw ex;
					}
				}
			};
			task.setOnSucceeded((e) -> Platform.runLater(() ->
			{
				try
				{
					longOperationSuccess("Page has been successfully rasterized and processed");

					// The success callback runs after openDocument has loaded page 0, so the
					// product is reapplied to page 0 of the new file.
					openDocument(new File(tiffOutput), selectedProduct, () ->
					{
						if (selectedProduct != null)
							applyProduct(AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(0));
					});
				}
				catch (Exception ex)
				{
					mLogger.error("handleRasterizeMenuItemClicked.setOnSucceeded() failed", ex);
					TErrorReportHelper.ShowInternalAppError(ex);
				}
			}));
			task.setOnCancelled((e) -> Platform.runLater(() ->
			{
				longOperationSuccess("Cancelled !");
			}));
			task.setOnFailed((e) -> Platform.runLater(() ->
			{
				longOperationFail("Failed page rasterization !", task.isCancelled(), task.getException());
			}));

			// Stored before the thread starts so a cancel request can reach the task at once.
			mCurrentTask = task;
			longOperationBegin("Rasterize current page ...");
			new Thread(task).start();
		}
		catch (Exception ex)
		{
			mLogger.error("handleRasterizeMenuItemClicked() failed.", ex);
			TErrorReportHelper.ShowInternalAppError(ex);
		}
	}

	/**
	 * Merges a spot colour into the process colours on the current page in the background, then
	 * rebuilds the colour and separation lists; unapplied pages are ignored.
	 */
	public void mergeToProcessColor(ColorSeparationInfo source)
	{
		try
		{
			int pageIdx = mPaginator.getCurrentPageIndex();
			DesignPageInfo pageInfo = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(pageIdx);

			if ( pageInfo.isApplied() == true )
			{
				Task<Void> task = new Task<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						try
						{
							// Page index and source are captured before the task starts, so
							// switching page while it runs does not change its target.
							AppContext.getInstance().getDesignManager().mergeSpotColorToProcess(pageIdx, source);
							return null;
						}
						catch (Exception ex)
						{
							mLogger.error("mergeToProcessColor.call() failed", ex);
							throw ex;
						}
					}
				};
				task.setOnSucceeded((e) -> Platform.runLater(() ->
				{
					try
					{
						longOperationSuccess("Color has been successfully merged");

						// Both lists are rebuilt because a merge changes the set of separations;
						// existing separation file names are kept (false).
						refreshColors();
						refreshSeparations(false);
					}
					catch (Exception ex)
					{
						mLogger.error("mergeToProcessColor.setOnSucceeded() failed", ex);
						TErrorReportHelper.ShowInternalAppError(ex);
					}
				}));
				task.setOnCancelled((e) -> Platform.runLater(() ->
				{
					longOperationSuccess("Cancelled !");
				}));
				task.setOnFailed((e) -> Platform.runLater(() ->
				{
					longOperationFail("Failed merging color !", task.isCancelled(), task.getException());
				}));

				mCurrentTask = task;
				longOperationBegin("Merging spot color ...");
				new Thread(task).start();
			}
		}
		catch (Exception ex)
		{
			mLogger.error("mergeToProcessColor() failed.", ex);
			TErrorReportHelper.ShowInternalAppError(ex);
		}
	}

	/**
	 * Same task pattern as mergeToProcessColor, merging source into target on the current applied
	 * page.
	 */
	public void mergeSpotColor(ColorSeparationInfo source, ColorSeparationInfo target)
	{
		try
		{
			int pageIdx = mPaginator.getCurrentPageIndex();
			DesignPageInfo pageInfo = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(pageIdx);

			if ( pageInfo.isApplied() == true )
			{
				Task<Void> task = new Task<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						try
						{
							AppContext.getInstance().getDesignManager().mergeSpotColors(pageIdx, source, target);
							return null;
						}
						catch (Exception ex)
						{
							mLogger.error("mergeSpotColor.call() failed", ex);
							throw ex;
						}
					}
				};
				task.setOnSucceeded((e) -> Platform.runLater(() ->
				{
					try
					{
						longOperationSuccess("Color has been successfully merged");

						refreshColors();
						refreshSeparations(false);
					}
					catch (Exception ex)
					{
						mLogger.error("mergeSpotColor.setOnSucceeded() failed", ex);
						TErrorReportHelper.ShowInternalAppError(ex);
					}
				}));
				task.setOnCancelled((e) -> Platform.runLater(() ->
				{
					longOperationSuccess("Cancelled !");
				}));
				task.setOnFailed((e) -> Platform.runLater(() ->
				{
					longOperationFail("Failed merging color !", task.isCancelled(), task.getException());
				}));

				mCurrentTask = task;
				longOperationBegin("Merging spot color ...");
				new Thread(task).start();
			}
		}
		catch (Exception ex)
		{
			mLogger.error("mergeSpotColor() failed.", ex);
			TErrorReportHelper.ShowInternalAppError(ex);
		}
	}

	/**
	 * Same task pattern, splitting the process colour into numColors separations on the current
	 * applied page.
	 */
	public void splitProcessColor(int numColors)
	{
		try
		{
			int pageIdx = mPaginator.getCurrentPageIndex();
			DesignPageInfo pageInfo = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(pageIdx);

			if ( pageInfo.isApplied() == true )
			{
				Task<Void> task = new Task<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						try
						{
							AppContext.getInstance().getDesignManager().splitProcessColor(pageIdx, numColors);
							return null;
						}
						catch (Exception ex)
						{
							mLogger.error("splitProcessColor.call() failed", ex);
							throw ex;
						}
					}
				};
				task.setOnSucceeded((e) -> Platform.runLater(() ->
				{
					try
					{
						longOperationSuccess("Process color has been successfully splitted");
						refreshColors();
						refreshSeparations(false);
					}
					catch (Exception ex)
					{
						mLogger.error("splitProcessColor.setOnSucceeded() failed", ex);
						TErrorReportHelper.ShowInternalAppError(ex);
					}
				}));
				task.setOnCancelled((e) -> Platform.runLater(() ->
				{
					longOperationSuccess("Cancelled !");
				}));
				task.setOnFailed((e) -> Platform.runLater(() ->
				{
					longOperationFail("Failed splitting color !", task.isCancelled(), task.getException());
				}));

				mCurrentTask = task;
				longOperationBegin("Splitting Process color ...");
				new Thread(task).start();
			}
		}
		catch (Exception ex)
		{
			mLogger.error("splitProcessColor() failed.", ex);
			TErrorReportHelper.ShowInternalAppError(ex);
		}
	}

	/**
	 * Same task pattern, giving a separation a new spot colour on the current applied page.
	 */
	public void changeSpotColor(ColorSeparationInfo separation, SpotColorInfo newColor)
	{
		try
		{
			int pageIdx = mPaginator.getCurrentPageIndex();
			DesignPageInfo pageInfo = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(pageIdx);

			if ( pageInfo.isApplied() == true )
			{
				Task<Void> task = new Task<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						try
						{
							AppContext.getInstance().getDesignManager().changeSpotColor(pageIdx, separation, newColor);
							return null;
						}
						catch (Exception ex)
						{
							mLogger.error("changeSpotColor.call() failed", ex);
							throw ex;
						}
					}
				};
				task.setOnSucceeded((e) -> Platform.runLater(() ->
				{
					try
					{
						longOperationSuccess("Spot color has been successfully changed");
						refreshColors();
						// Unlike merges and splits, this passes true so every separation file name
						// is recomputed.
						refreshSeparations(true);
					}
					catch (Exception ex)
					{
						mLogger.error("changeSpotColor.setOnSucceeded() failed", ex);
						TErrorReportHelper.ShowInternalAppError(ex);
					}
				}));
				task.setOnCancelled((e) -> Platform.runLater(() ->
				{
					longOperationSuccess("Cancelled !");
				}));
				task.setOnFailed((e) -> Platform.runLater(() ->
				{
					longOperationFail("Failed changing spot color !", task.isCancelled(), task.getException());
				}));

				mCurrentTask = task;
				longOperationBegin("Changing spot color ...");
				new Thread(task).start();
			}
		}
		catch (Exception ex)
		{
			mLogger.error("changeSpotColor() failed.", ex);
			TErrorReportHelper.ShowInternalAppError(ex);
		}
	}

	/**
	 * Called by FXMLLoader after the controls are injected; sets up the page change listener and
	 * the scroll pane width sync, and hides the pager and size row until a file is loaded.
	 */
	@FXML
	void initialize()
	{
		try
		{
			mPageView.setEffect(new DropShadow(8, Color.BLACK));

			// On a page change, the product is taken from the design or, if it has none, from the
			// product nearest to the page's trim size and minimal bleed, and stored in the design.
			mPaginator.currentPageIndexProperty().addListener((observable, oldValue, newValue) ->
			{
				int pageIdx = newValue.intValue();

				DesignInfo designInfo = AppContext.getInstance().getDesignManager().getDesignInfo();
				Product pageProduct = designInfo.getProduct();
				if (pageProduct == null)
				{
					DesignPageInfo pageInfo = designInfo.getPageInfo(pageIdx);
					pageProduct = AppContext.getInstance().getProductManager()
							.selectNearestProductBySize(pageInfo.getTrimBox().getSize(), pageInfo.getMinimalBleed());

					designInfo.setProduct(pageProduct, true);
				}

				// Setting the selector fires its listener, which returns early when the new page
				// is applied.
				if (pageProduct != null)
					mProductSelector.setValue(pageProduct);

				// Spinners and offsets are set before the preview, because setPreviewImage draws
				// the product box from them; setupCurrentPage then rebuilds lists and enabled
				// state.
				setupProductOptions();

				loadPagePreview(pageIdx);

				setupCurrentPage();
			});

			setProductSizesVisible(false);

			setPagerVisible(false);

			// Gives the separation box the viewport width so its rows fill the visible area and no
			// horizontal scroll appears.
			mSeparaionsScrollPane.viewportBoundsProperty().addListener((observable, oldValue, newValue) ->
			{
				double width = mSeparaionsScrollPane.getViewportBounds().getWidth();
				mSeparationsBox.setPrefWidth(width);
				mSeparationsBox.applyCss();
				mSeparationsBox.layout();
			});

			mColorsScrollPane.viewportBoundsProperty().addListener((observable, oldValue, newValue) ->
			{
				double width = mColorsScrollPane.getViewportBounds().getWidth();
				mColorsBox.setPrefWidth(width);
				mColorsBox.applyCss();
				mColorsBox.layout();
			});
		}
		catch (Exception ex)
		{
			mLogger.error("initialize() failed.", ex);
			TErrorReportHelper.ShowInternalAppError(ex);
		}
	}

	@FXML
	void handleCancelAction(ActionEvent event)
	{
		if (mCurrentTask != null)
			mCurrentTask.cancel();
	}

	@FXML
	void handleExitAction(ActionEvent event)
	{
		mStage.close();
	}

	/**
	 * Opens a chosen file and remembers its parent folder in settings as the next starting folder.
	 */
	@FXML
	void handleOpenAction(ActionEvent event)
	{
		try
		{
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("Open Client File");
			mLogger.info("last folder: " + AppContext.getInstance().getLastOpenFolder());
			if (Strings.isNullOrEmpty(AppContext.getInstance().getLastOpenFolder()) == false)
				fileChooser.setInitialDirectory(new File(AppContext.getInstance().getLastOpenFolder()));
			fileChooser.getExtensionFilters().addAll(
					new FileChooser.ExtensionFilter("All Supported Formats", "*.pdf", "*.ps", "*.eps", "*.png", "*.jpg", "*.tif"),
					new FileChooser.ExtensionFilter("Pdf Files", "*.pdf"),
					new FileChooser.ExtensionFilter("Postscript Files", "*.ps", "*.eps"),
					new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg", "*.tif"));

			File selectedFile = fileChooser.showOpenDialog(mStage);
			if ( selectedFile != null )
			{
				AppContext.getInstance().setLastOpenFolder(selectedFile.getParent());
				AppContext.getInstance().saveSettings();
				openDocument(selectedFile);
			}
			else
			{
				mLogger.info("No file selected");
			}
		}
		catch (Exception ex)
		{
			mLogger.error("handleOpenAction failed", ex);
			TErrorReportHelper.ShowInternalAppError(ex);
		}
	}

	@FXML
	void handleOpenFromClipboardAction(ActionEvent event)
	{
		try
		{
			Clipboard clipboard = Clipboard.getSystemClipboard();
			if (clipboard.hasFiles() == true)
			{
				List<File> files = clipboard.getFiles();
				// Only the first of the copied files is opened.
				openDocument(files.get(0));
			}
			else
				mStatusMessage.setText("There is no file copied !");
		}
		catch (Exception ex)
		{
			mLogger.error("handleOpenFromClipboardAction failed", ex);
			TErrorReportHelper.ShowInternalAppError(ex);
		}
	}

	/**
	 * Saves the loaded design as a normalized PDF in the background, offering the original file
	 * name as the default.
	 */
	@FXML
	void handleSaveNormalizedAction(ActionEvent event)
	{
		try
		{
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("Save Normalized File");

			String lastFolder = AppContext.getInstance().getLastNormalizedFileFolder();
			if (lastFolder != null && lastFolder.isEmpty() == false)
				fileChooser.setInitialDirectory(new File(lastFolder));

			fileChooser.getExtensionFilters().addAll(
					new FileChooser.ExtensionFilter("Pdf Files", "*.pdf"));
			fileChooser.setInitialFileName((new File(AppContext.getInstance().getDesignManager().getDesignInfo().getOriginalFilePath())).getName());
			File selectedFile = fileChooser.showSaveDialog(mStage);
			if ( selectedFile != null )
			{
				AppContext.getInstance().setLastNormalizedFileFolder(selectedFile.getParent());
				AppContext.getInstance().saveSettings();

				Task<Void> task = new Task<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						// No local catch: exceptions reach the failed handler through the task.
						AppContext.getInstance().getDesignManager().saveNormalizedDesign(selectedFile);
						return null;
					}
				};
				task.setOnSucceeded((e) -> Platform.runLater(() ->
				{
					longOperationSuccess("File has been successfully saved");
				}));
				task.setOnCancelled((e) -> Platform.runLater(() ->
				{
					longOperationSuccess("Cancelled !");
				}));
				task.setOnFailed((e) -> Platform.runLater(() ->
				{
					longOperationFail("Failed saving file !", task.isCancelled(), task.getException());
				}));

				mCurrentTask = task;
				longOperationBegin("Saving ...");
				new Thread(task).start();
			}
		}
		catch (Exception ex)
		{
			mLogger.error("handleSaveNormalizedAction failed", ex);
			TErrorReportHelper.ShowInternalAppError(ex);
		}
	}

	private void openDocument(File file)
	{
		openDocument(file, null, null);
	}

	/**
	 * Loads a file in the background; on success it enables the editing controls, selects a
	 * product, shows page 0 and then runs onSuccess. Both extra arguments may be null.
	 */
	private void openDocument(File file, Product productToSelect, Runnable onSuccess)
	{
		try
		{
			if (file == null)
			{
				mLogger.info("No file selected");
			}
			else
			{
				mLogger.info("Process file: [" + file.getAbsolutePath() + "]");
				Task<Void> task = new Task<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						AppContext.getInstance().getDesignManager().loadDesign(file);
						mLogger.info("File [" + file.getAbsolutePath() + "] successfully loaded");
						return null;
					}
				};
				task.setOnSucceeded((e) -> Platform.runLater(() ->
				{
					mLogger.info("File [" + file.getAbsolutePath() + "] ready for processing ");
					longOperationSuccess("File has been successfully loaded. Please select product and press 'Apply' to continue.");

					mRasterizeButton.setDisable(false);
					mSaveNormalizedButton.setDisable(false);
					mApplyButton.setDisable(false);
					mZoomSelector.setDisable(false);
					mRightPanel.setDisable(false);
					mRectanglesBox.setDisable(false);

					mStage.setTitle("Fabrikam ColorSplitter: " + file.getName());

					setProductEnabled(true);

					// If the index is already 0 no change event fires, so product, page state and
					// preview are also set up explicitly below.
					mPaginator.setCurrentPageIndex(0);

					DesignInfo designInfo = AppContext.getInstance().getDesignManager().getDesignInfo();
					int pagesCount = designInfo.getPagesCount();
					// The pager is shown only for multi-page files; its page count is set only in
					// that case.
					if (pagesCount > 1)
					{
						mPaginator.setPageCount(pagesCount);
						setPagerVisible(true);
					}
					else
					{
						setPagerVisible(false);
					}

					// Product choice: the one passed in, else the product nearest to page 0's trim
					// size and minimal bleed, else just the first list entry.
					if (productToSelect == null)
					{
						DesignPageInfo pageInfo = designInfo.getPageInfo(0);
						Product prod = AppContext.getInstance().getProductManager().selectNearestProductBySize(pageInfo.getTrimBox().getSize(), pageInfo.getMinimalBleed());
						if (prod != null)
						{
							designInfo.setProduct(prod, true);
							mProductSelector.getSelectionModel().select(prod);
						}
						else
							mProductSelector.getSelectionModel().selectFirst();
					}
					else
					{
						designInfo.setProduct(productToSelect, true);
						mProductSelector.getSelectionModel().select(productToSelect);
					}

					// Whatever the selector now shows becomes the undo target.
					mLastProduct = mProductSelector.getValue();
					setupProductOptions();

					setupCurrentPage();

					loadPagePreview(0);

					// Suffix defaults to the loaded file's base name, which updates the composite
					// output name through its listener.
					mOutputSuffix.setText(FileUtils.getBaseName(designInfo.getOriginalFilePath()));

					// Runs last, once page 0 is fully set up, so a caller can apply a product to
					// it.
					if (onSuccess != null)
					{
						onSuccess.run();
					}
				}));
				task.setOnCancelled((e) -> Platform.runLater(() ->
				{
					longOperationSuccess("Cancelled !");
				}));
				task.setOnFailed((e) -> Platform.runLater(() ->
				{
					// The source file is passed to the error report; editing and output controls
					// are disabled again.
					longOperationFail("Failed loading file !", task.isCancelled(), "Source file", Arrays.asList(file.toPath()), task.getException());

					setProductEnabled(false);

					mRasterizeButton.setDisable(true);
					mSaveNormalizedButton.setDisable(true);
					mApplyButton.setDisable(true);
					mZoomSelector.setDisable(true);
					mRightPanel.setDisable(true);
					setControlVisible(mResetButton, false);
					mSaveOutputBox.setDisable(true);
				}));

				mCurrentTask = task;
				longOperationBegin("Loading ...");
				new Thread(task).start();
			}
		}
		catch (Exception ex)
		{
			mLogger.error("openDocument failed", ex);
			TErrorReportHelper.ShowInternalAppError(ex);
		}
	}

	/**
	 * Toggles the page: an applied page goes back to editing with no background work, while an
	 * unapplied page gets the product applied in the background.
	 */
	@FXML
	void handleApplyAction(ActionEvent event)
	{
		try
		{
			DesignPageInfo pageInfo = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(mPaginator.getCurrentPageIndex());
			if ( pageInfo.isApplied() == true )
			{
				pageInfo.setApplied(false);
				mRectanglesBox.setDisable(false);
				setProductEnabled(true);
			}
			else
			{
				applyProduct(pageInfo);
			}
		}
		catch (Exception ex)
		{
			mLogger.error("handleApplyAction failed", ex);
			TErrorReportHelper.ShowInternalAppError(ex);
		}
	}

	/**
	 * On an applied page only: clears the flag and applies the current product again from scratch.
	 */
	@FXML
	void handleResetAction(ActionEvent event)
	{
		try
		{
			DesignPageInfo pageInfo = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(mPaginator.getCurrentPageIndex());
			if ( pageInfo.isApplied() == true )
			{
				pageInfo.setApplied(false);
				applyProduct(pageInfo);
			}
		}
		catch (Exception ex)
		{
			mLogger.error("handleResetAction failed", ex);
			TErrorReportHelper.ShowInternalAppError(ex);
		}
	}

	/**
	 * Applies the design's product to the current page in the background; the page is marked
	 * applied only after the worker succeeds.
	 */
	private void applyProduct(DesignPageInfo pageInfo)
	{
		try
		{
			Task<Void> task = new Task<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					try
					{
						// Page index and bleed checkbox are read on the worker thread when the
						// task runs, not when it is created.
						AppContext.getInstance().getDesignManager().applyProductToDesignPage(mPaginator.getCurrentPageIndex(), mUseBleed.isSelected());
						return null;
					}
					catch (Exception ex)
					{
						mLogger.error("handleApplyAction.call() failed", ex);
						throw ex;
					}
				}
			};
			task.setOnSucceeded((e) -> Platform.runLater(() ->
			{
				try
				{
					longOperationSuccess("Product has been successfully applied");

					mRectanglesBox.setDisable(true);
					pageInfo.setApplied(true);
					// setupCurrentPage enables the separation and colour tabs and rebuilds their
					// lists for the now applied page.
					setupCurrentPage();
				}
				catch (Exception ex)
				{
					mLogger.error("handleApplyAction.setOnSucceeded() failed", ex);
				}
			}));
			task.setOnCancelled((e) -> Platform.runLater(() ->
			{
				longOperationSuccess("Cancelled !");
			}));
			task.setOnFailed((e) -> Platform.runLater(() ->
			{
				// Tabs stay disabled after a failed apply, so separations cannot be edited for
				// that page.
				mSeparationsTab.setDisable(true);
				mColorsTab.setDisable(true);
				longOperationFail("Failed applying product to page !", task.isCancelled(), task.getException());
			}));

			mCurrentTask = task;
			longOperationBegin("Applying selected product ...");
			new Thread(task).start();
		}
		catch (Exception ex)
		{
			mLogger.error("applyProduct failed", ex);
			TErrorReportHelper.ShowInternalAppError(ex);
		}
	}

	@FXML
	void handleEditProductlAction(ActionEvent event)
	{
		setProductSizesVisible(mEditProduct.isSelected());
		redrawPreview();
	}

	/**
	 * Sets the custom product to the page's trim box and selects it; the bleed is the largest
	 * trim-to-bleed distance of the four sides.
	 */
	@FXML
	void handleGetProductFromFilelAction(ActionEvent event)
	{
		DesignPageInfo info = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(mPaginator.getCurrentPageIndex());
		Product customProduct = AppContext.getInstance().getProductManager().getCustomProduct();
		customProduct.setWidth(info.getTrimBox().getWidth());
		customProduct.setHeight(info.getTrimBox().getHeight());

		double leftBleed = Math.abs(info.getTrimBox().getLeft() - info.getBleedBox().getLeft());
		double rightBleed = Math.abs(info.getTrimBox().getRight() - info.getBleedBox().getRight());
		double topBleed = Math.abs(info.getTrimBox().getTop() - info.getBleedBox().getTop());
		double bottomBleed = Math.abs(info.getTrimBox().getBottom() - info.getBleedBox().getBottom());
		// Example: side distances 9, 9, 9 and 12 give a bleed of 12.
		customProduct.setBleed(Math.max(leftBleed, Math.max(rightBleed, Math.max(topBleed, bottomBleed))));

		// The custom product is the same object, so clearing first turns the next set into a real
		// change and the selector listener runs for the resized product.
		if (mProductSelector.getValue() == customProduct)
			mProductSelector.setValue(null);

		mProductSelector.setValue(customProduct);
	}

	@FXML
	void handleSelectOutputFolderAction(ActionEvent event)
	{
		try
		{
			DirectoryChooser dirSelector = new DirectoryChooser();
			String folder = AppContext.getInstance().getLastOutputFolder();
			// The last folder is used as the starting folder only when FileUtils accepts it as
			// valid.
			if (folder != null && FileUtils.folderPathIsValid(folder))
			{
				dirSelector.setInitialDirectory(new File(folder));
			}

			File selectedDir = dirSelector.showDialog(mStage);
			if ( selectedDir != null )
			{
				// Changing the folder text triggers outputNameListener, which rebuilds the full
				// output name.
				mOutputFolder.setText(selectedDir.getAbsolutePath());
			}
		}
		catch (Exception ex)
		{
			mLogger.error("handleSelectOutputFolderAction failed", ex);
		}
	}

	@FXML
	void handleSelectSeparationOutputFolderAction(ActionEvent event)
	{
		try
		{
			DirectoryChooser dirSelector = new DirectoryChooser();
			String folder = AppContext.getInstance().getLastSeparationOutputFolder();
			if (folder != null && FileUtils.folderPathIsValid(folder))
			{
				dirSelector.setInitialDirectory(new File(folder));
			}
			File selectedDir = dirSelector.showDialog(mStage);
			if ( selectedDir != null )
			{
				mSeparationsOutputFolder.setText(selectedDir.getAbsolutePath());
			}
		}
		catch (Exception ex)
		{
			mLogger.error("handleSelectSeparationOutputFolderAction failed", ex);
		}
	}

	@FXML
	void handleOutputNameComponentChangedAction(ActionEvent event)
	{
		try
		{
			String id = ((Control) event.getSource()).getId();
			if ( id.equals("mOutputFolder") == true )
			{
				mOutputFileName.setText(mOutputFolder.getText());
			}
		}
		catch (Exception ex)
		{
			mLogger.error("handleSelectOutputFolderAction failed", ex);
		}
	}

	/**
	 * Saves the applied current page to the composite output file in the background, asking first
	 * if the file already exists.
	 */
	@FXML
	void handleSaveOutputAction()
	{
		try
		{
			DesignPageInfo pageInfo = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(mPaginator.getCurrentPageIndex());
			if ( pageInfo.isApplied() == true )
			{
				final String outputFileName = mOutputFileName.getText();
				if ( (outputFileName != null) && (outputFileName.isEmpty() == false) )
				{
					File file = new File(outputFileName);
					if ( file.exists() == true )
					{
						// The prompt shows the existing file's creation time, read from its basic
						// file attributes.
						DateFormat df = new SimpleDateFormat("yy-MM-dd hh:mm");

						BasicFileAttributes view =
								Files.getFileAttributeView(file.toPath(), BasicFileAttributeView.class).readAttributes();

						String date = df.format(new Date(view.creationTime().toMillis()));
						String msg = "The output file '" + file.getName() + "' from " + date + " already exists. Do you want to overwrite it ?";

						Alert alert = new Alert(Alert.AlertType.WARNING, msg, ButtonType.YES, ButtonType.NO);
						alert.initStyle(StageStyle.UTILITY);
						alert.initOwner(mStage);
						alert.setHeaderText(null);
						alert.setTitle("Warning");

						Optional<ButtonType> result = alert.showAndWait();
						// Closing the dialog without a choice counts as No and cancels the save.
						if (result.orElse(ButtonType.NO) == ButtonType.NO)
							return;
					}

					Task<Void> task = new Task<Void>()
					{
						@Override
						public Void call() throws Exception
						{
							try
							{
								// Page index, crop marks and type dpi are read on the worker
								// thread; the file name was fixed before the task started.
								AppContext.getInstance().getDesignManager().saveDesignPage(
										mPaginator.getCurrentPageIndex(),
										outputFileName,
										mOutputCropMarks.isSelected(),
										mOutputType.getValue().getDpi());
								return null;
							}
							catch (Exception ex)
							{
								mLogger.error("handleSaveOutputAction.call() failed", ex);
								throw ex;
							}
						}
					};
					task.setOnSucceeded((e) -> Platform.runLater(() ->
					{
						try
						{
							// The output folder is stored only after a successful save; a settings
							// failure here is ignored and the success message still shows.
							AppContext.getInstance().setLastOutputFolder(new File(outputFileName).getParent());
							AppContext.getInstance().saveSettings();
						}
						catch (Exception cancel)
						{
						}

						longOperationSuccess("Page has been successfully saved.");
					}));
					task.setOnCancelled((e) -> Platform.runLater(() ->
					{
						longOperationSuccess("Cancelled !");
					}));
					task.setOnFailed((e) -> Platform.runLater(() ->
					{
						longOperationFail("Failed saving page !", task.isCancelled(), task.getException());
					}));

					mCurrentTask = task;
					longOperationBegin("Saving current page ...");
					new Thread(task).start();
				}
				else
				{
					Alert alert = new Alert(Alert.AlertType.ERROR);
					alert.initStyle(StageStyle.UTILITY);
					alert.initOwner(mStage);
					alert.setTitle("Error");
					alert.setHeaderText("Please enter output file name.");
					alert.setContentText(null);
					alert.showAndWait();
				}
			}
		}
		catch (Exception ex)
		{
			mLogger.error("handleSaveOutputAction failed", ex);
			TErrorReportHelper.ShowInternalAppError(ex);
		}
	}

	/**
	 * Saves all written separations of the applied current page, asking once for each existing
	 * target file; one No cancels the whole save.
	 */
	@FXML
	void handleSaveSeparationsAction(ActionEvent event)
	{
		try
		{
			DesignPageInfo pageInfo = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(mPaginator.getCurrentPageIndex());
			if ( pageInfo.isApplied() == true )
			{
				List<ColorSeparationInfo> separations = pageInfo.getColorSeparations();
				if (separations != null && separations.isEmpty() == false)
				{
					for (ColorSeparationInfo item : separations)
					{
						// Separations not processed, or treated as process colour, are not checked
						// here, since they have no separate file to overwrite.
						if (!item.isProcessed() || item.getTreatAsProcess())
							continue;
						File file = new File(item.getOutputFileName());
						if ( file.exists() == true )
						{
							DateFormat df = new SimpleDateFormat("yy-MM-dd hh:mm");

							BasicFileAttributes view =
									Files.getFileAttributeView(file.toPath(), BasicFileAttributeView.class).readAttributes();

							String date = df.format(new Date(view.creationTime().toMillis()));
							String msg = "The output file '" + file.getName() + "' from " + date + " already exists. Do you want to overwrite it ?";

							Alert alert = new Alert(Alert.AlertType.WARNING, msg, ButtonType.YES, ButtonType.NO);
							alert.initStyle(StageStyle.UTILITY);
							alert.initOwner(mStage);
							alert.setHeaderText(null);
							alert.setTitle("Warning");

							Optional<ButtonType> result = alert.showAndWait();
							if (result.orElse(ButtonType.NO) == ButtonType.NO)
								return;

							mLogger.info("#6");
						}
					}

					Task<Void> task = new Task<Void>()
					{
						@Override
						public Void call() throws Exception
						{
							try
							{
								// The separation file names come from the page's separation data,
								// which updateSeparationFileNames keeps in step with folder,
								// prefix and type.
								AppContext.getInstance().getDesignManager().saveSeparations(
										mPaginator.getCurrentPageIndex(),
										mSeparationsOutputCropMarks.isSelected(),
										mSeparationsOutputType.getValue().getDpi());

								return null;
							}
							catch (Exception ex)
							{
								mLogger.error("handleSaveSeparationsAction.call() failed", ex);
								throw ex;
							}
						}
					};
					task.setOnSucceeded((e) -> Platform.runLater(() ->
					{
						try
						{
							// The folder field text, not a path from any file, is stored as the
							// last separation folder.
							AppContext.getInstance().setLastSeparationOutputFolder(mSeparationsOutputFolder.getText());
							AppContext.getInstance().saveSettings();
						}
						catch (Exception cancel)
						{
						}

						longOperationSuccess("Separations have been successfully saved.");
					}));
					task.setOnCancelled((e) -> Platform.runLater(() ->
					{
						longOperationSuccess("Cancelled !");
					}));
					task.setOnFailed((e) -> Platform.runLater(() ->
					{
						longOperationFail("Failed saving separations !", task.isCancelled(), task.getException());
					}));

					mCurrentTask = task;
					longOperationBegin("Saving separations ...");
					new Thread(task).start();
				}
			}
		}
		catch (Throwable ex)
		{
			mLogger.error("handleSaveSeparationsAction failed", ex);
			TErrorReportHelper.ShowInternalAppError(ex);
		}
	}

	/**
	 * Acts on the selected rectangle: the file box copies its size into the custom product; for
	 * other boxes button 1 places the product on the box, button 2 does the same and marks the box
	 * deleted, button 3 restores it.
	 */
	@FXML
	void handleRectButtonAction(ActionEvent event)
	{
		try
		{
			if (mSelectedRectangle != null)
			{
				if (mSelectedRectangle instanceof FileBoundingBoxInfo)
				{
					handleGetProductFromFilelAction(null);
					// Clearing the list selection calls setSelectedRectangle(null) through the
					// selection listener, which resets the buttons.
					mRectanglesList.getSelectionModel().select(null);
					mRectanglesList.setSelectedItem(null);
					mRectanglesList.refresh();
				}
				else
				{
					Button button = (Button) event.getSource();

					if ((button == mRectButton1) || (button == mRectButton2))
					{
						Product product = mSelectedRectangle.getProduct();
						// A box without its own product gets the custom product sized to the box
						// with zero bleed.
						if (product == null)
						{
							product = AppContext.getInstance().getProductManager().getCustomProduct();
							product.setWidth(mSelectedRectangle.getRectangle().getWidth());
							product.setHeight(mSelectedRectangle.getRectangle().getHeight());
							product.setBleed(0);
						}

						DesignPageInfo pageInfo = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(mPaginator.getCurrentPageIndex());
						Point offset = pageInfo.getPageToProductOffset();
						// The box's left and bottom edges, in page points, become the product
						// offset.
						offset.setX(mSelectedRectangle.getRectangle().getLeft());
						offset.setY(mSelectedRectangle.getRectangle().getBottom());
						pageInfo.setPageToProductOffset(offset);

						// Same clear-then-set step as in handleGetProductFromFilelAction, needed
						// when the box's product is already selected.
						if (mProductSelector.getValue() == product)
							mProductSelector.setValue(null);

						mProductSelector.setValue(product);

						if (button == mRectButton2)
						{
							mSelectedRectangle.setDeleted(true);
							mRectanglesList.refresh();
							// Re-selecting the same box updates the buttons for its new deleted
							// state and redraws; button 1 redraws directly instead.
							setSelectedRectangle(mSelectedRectangle);
						}
						else
						{
							redrawPreview();
						}

						mRectanglesList.getSelectionModel().select(null);
						mRectanglesList.setSelectedItem(null);
						mRectanglesList.refresh();
					}
					else if (button == mRectButton3)
					{
						mSelectedRectangle.setDeleted(false);
						mRectanglesList.refresh();
						setSelectedRectangle(mSelectedRectangle);
					}
				}
			}
		}
		catch (Exception ex)
		{
			mLogger.error("handleRectButtonAction() failed", ex);
			TErrorReportHelper.ShowInternalAppError(ex);
		}
	}

	/**
	 * Stores the selection, sets which rectangle buttons show and redraws the preview so the
	 * outline or crop marks match it.
	 */
	private void setSelectedRectangle(BoundingBoxInfo bbox)
	{
		try
		{
			mSelectedRectangle = bbox;
			// Reset first so the flag is true only while the manually cropped box is selected.
			mManualCropBoxSelection = false;

			if (mSelectedRectangle != null)
			{
				if (mSelectedRectangle instanceof FileBoundingBoxInfo)
				{
					setControlVisible(mRectButton1, true);
					mRectButton1.setDisable(false);
					setControlVisible(mRectButton2, false);
					setControlVisible(mRectButton3, false);
				}
				else
				{
					if (mSelectedRectangle instanceof ManuallyCroppedBoundingBoxInfo)
						mManualCropBoxSelection = true;

					if (mSelectedRectangle.isDeleted())
					{
						setControlVisible(mRectButton1, false);
						setControlVisible(mRectButton2, false);
						setControlVisible(mRectButton3, true);
					}
					else
					{
						setControlVisible(mRectButton1, true);
						// A box of Unknown type can be shown but not applied; the delete button
						// exists only for Rectangle boxes.
						mRectButton1.setDisable(mSelectedRectangle.getType() == EBoundingBoxType.Unknown);
						setControlVisible(mRectButton2, mSelectedRectangle.getType() == EBoundingBoxType.Rectangle);
						setControlVisible(mRectButton3, false);
					}
				}
			}
			else
			{
				// With no selection only button 1 is shown, disabled.
				setControlVisible(mRectButton1, true);
				mRectButton1.setDisable(true);
				setControlVisible(mRectButton2, false);
				setControlVisible(mRectButton3, false);
			}

			mRectanglesBox.layout();

			redrawPreview();
		}
		catch (Exception ex)
		{
			mLogger.error("setSelectedRectangle() failed", ex);
			TErrorReportHelper.ShowInternalAppError(ex);
		}
	}

	/**
	 * Rebuilds the separation controls for the current page, skipping separations treated as
	 * process colour, then selects the first and updates file names.
	 */
	private void refreshSeparations(boolean forceUpdateFileNames)
	{
		try
		{
			if (AppContext.getInstance().getDesignManager().getDesignInfo() == null)
				return;

			DesignPageInfo pageInfo = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(mPaginator.getCurrentPageIndex());

			mSeparationsBox.getChildren().clear();
			// The old controls are gone, so the selection reference is dropped before new ones are
			// added.
			mSelectedSeparationControl = null;

			List<ColorSeparationInfo> separations = pageInfo.getColorSeparations();
			if (separations != null)
			{
				SeparationControl firstControl = null;
				for (ColorSeparationInfo item : separations)
				{
					if ( item.getTreatAsProcess() == true )
						continue;

					SeparationControl ctrl = new SeparationControl(this);
					ctrl.setOnMouseClicked((e) -> { selectSeparation(ctrl); });
					mSeparationsBox.getChildren().add(ctrl);
					// A Separator follows every control, so the box holds two children per
					// separation.
					mSeparationsBox.getChildren().add(new Separator());

					ctrl.setData(pageInfo, item);
					ctrl.layout();

					if (firstControl == null)
						firstControl = ctrl;
				}

				mRightPanel.layout();

				final SeparationControl ctrlToSelect = firstControl;
				// Deferred to a later FX pulse so the box height reflects the new children; the
				// scroll pane's minimum height becomes content height plus 3, capped at its
				// maximum.
				Platform.runLater(() ->
				{
					try
					{
						mSeparaionsScrollPane.setMinHeight(Math.min(mSeparationsBox.getHeight() + 3, mSeparaionsScrollPane.getMaxHeight()));
						mRightPanel.layout();

						if (ctrlToSelect != null)
							selectSeparation(ctrlToSelect);

						// With false, only separations without a file name get one; with true, all
						// are recomputed.
						updateSeparationFileNames(forceUpdateFileNames);
					}
					catch (Exception ex)
					{
						mLogger.error("refreshSeparations failed", ex);
						TErrorReportHelper.ShowInternalAppError(ex);
					}
				});
			}
		}
		catch (Exception ex)
		{
			mLogger.error("refreshSeparations failed", ex);
			TErrorReportHelper.ShowInternalAppError(ex);
		}
	}

	/**
	 * Rebuilds one colour control per separation, including process ones, then reloads the
	 * composite preview and selects the first control.
	 */
	private void refreshColors()
	{
		try
		{
			if (AppContext.getInstance().getDesignManager().getDesignInfo() == null)
				return;

			DesignPageInfo pageInfo = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(mPaginator.getCurrentPageIndex());
			mColorsBox.getChildren().clear();

			List<ColorSeparationInfo> separations = pageInfo.getColorSeparations();
			if (separations != null)
			{
				ColorControl firstControl = null;
				for (ColorSeparationInfo item : separations)
				{
					ColorControl ctrl = new ColorControl(this);
					ctrl.setOnMouseClicked((e) -> { selectColor(ctrl); });
					mColorsBox.getChildren().add(ctrl);
					mColorsBox.getChildren().add(new Separator());

					// bound, not listened to: the box keeps no hold on the controls that a refresh drops
					ctrl.prefWidthProperty().bind(mColorsBox.widthProperty().subtract(5));
					ctrl.maxWidthProperty().bind(mColorsBox.widthProperty().subtract(5));

					ctrl.setData(pageInfo, item);

					ctrl.layout();

					if (firstControl == null)
						firstControl = ctrl;
				}

				mRightPanel.layout();

				final ColorControl ctrlToSelect = firstControl;
				Platform.runLater(() ->
				{
					try
					{
						// Loaded after layout so the composite scroll panel size used for scaling
						// is current.
						loadCompositePreview(mPaginator.getCurrentPageIndex());


						mRightPanel.layout();

						if (ctrlToSelect != null)
							selectColor(ctrlToSelect);

					}
					catch (Exception ex)
					{
						mLogger.error("refreshColors failed", ex);
						TErrorReportHelper.ShowInternalAppError(ex);
					}
				});
			}
		}
		catch (Exception ex)
		{
			mLogger.error("refreshColors failed", ex);
			TErrorReportHelper.ShowInternalAppError(ex);
		}
	}

	/**
	 * Passes folder, prefix and the chosen type's extension to every separation control; the last
	 * argument says whether its final name is recomputed, which is always true for controls whose
	 * separation has no name yet.
	 */
	private void updateSeparationFileNames(boolean forceUpdateFinalName)
	{
		for (Node n : mSeparationsBox.getChildren())
		{
			if (n instanceof SeparationControl)
			{
				((SeparationControl) n).setOutputFileParts(
						mSeparationsOutputFolder.getText(),
						mSeparationsOutputPrefix.getText(),
						mSeparationsOutputType.getValue().getExtension(),
						forceUpdateFinalName || (((SeparationControl) n).getData().getOutputFileName() == null));
			}
		}
	}

	/**
	 * Keeps one selected separation control: the old one is unmarked, the new one marked and its
	 * preview loaded; null just clears the selection.
	 */
	private void selectSeparation(SeparationControl ctrl)
	{
		if (mSelectedSeparationControl != null)
			mSelectedSeparationControl.setSelected(false);

		mSelectedSeparationControl = ctrl;

		if (mSelectedSeparationControl != null)
		{
			mSelectedSeparationControl.setSelected(true);
			loadSeparationPreview(mSelectedSeparationControl.getData());
		}
	}

	/**
	 * Single selection for colour controls; selecting one loads no preview.
	 */
	private void selectColor(ColorControl ctrl)
	{
		if (mSelectedColorControl != null)
			mSelectedColorControl.setSelected(false);

		mSelectedColorControl = ctrl;

		if (mSelectedColorControl != null)
		{
			mSelectedColorControl.setSelected(true);
		}
	}

	/**
	 * Lays out the image already shown again with the current product, offset, zoom and selection;
	 * does nothing before a page has been loaded.
	 */
	private void redrawPreview()
	{
		if (mPageView.getImage() != null)
		{
			setPreviewImage(mPageView.getImage());
		}
	}

	/**
	 * Turns spinner values into a product: an exact size and bleed match is selected, a size match
	 * with another bleed becomes a custom copy named after it, and no match becomes an unnamed
	 * custom product.
	 */
	private void handleProductSizeChanged()
	{
		if (mIgnoreProductSizeChanges == false)
		{
			double width = EMeasureUnit.convert(mProductWidth.getValue().doubleValue(), AppContext.getInstance().getViewMeasureUnit(), EMeasureUnit.Pt);
			double height = EMeasureUnit.convert(mProductHeight.getValue().doubleValue(), AppContext.getInstance().getViewMeasureUnit(), EMeasureUnit.Pt);
			// Bleed counts only when the bleed checkbox is ticked; otherwise 0 is used for the
			// lookup.
			double bleed = (mUseBleed.isSelected() ? EMeasureUnit.convert(mProductBleed.getValue().doubleValue(),
					AppContext.getInstance().getViewMeasureUnit(), EMeasureUnit.Pt) : 0);

			Product product = AppContext.getInstance().getProductManager().selectExactProductBySize(width, height, bleed);
			if ( product != null )
			{
				if ( product.getBleed() == bleed )
				{
					mProductSelector.setValue(product);
				}
				else
				{
					// Example in points: 252×144 with bleed 9 matching a 252×144 product with
					// bleed 0 gives a custom product built from that product's name with bleed 9.
					product = AppContext.getInstance().getProductManager().getCustomProductFrom(product.getName(), width, height, bleed);
				}
			}

			if ( product == null )
			{
				product = AppContext.getInstance().getProductManager().getCustomProductFrom(null, width, height, bleed);
			}

			// Remembers the named product being replaced so undo can return to it.
			if (mProductSelector.getValue() != null && mProductSelector.getValue().isCustom() == false)
				mLastProduct = mProductSelector.getValue();

			// Clear-then-set forces the selector listener to run even when the lookup returns the
			// already selected object.
			if (mProductSelector.getValue() == product)
				mProductSelector.setValue(null);

			mProductSelector.setValue(product);
		}
	}

	/**
	 * Loads the page's working preview image into the main view and shows the page's HTML report;
	 * the stream is closed by try-with-resources.
	 */
	private void loadPagePreview(int pageIdx)
	{
		DesignPageInfo info = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(pageIdx);

		try (FileInputStream is = new FileInputStream(info.getWorkingPreviewFilePath()))
		{
			setPreviewImage(new Image(is));

			mDesignInfo.getEngine().loadContent(info.createHtmlReport());
		}
		catch (Exception ex)
		{
			mLogger.error("loadPagePreview() failed.", ex);
			TErrorReportHelper.ShowInternalAppError(ex);
		}
	}

	/**
	 * Fits the product box into the separation panel and shows the separation image there, with a
	 * green mask outside the trim and a dashed outline of the box; null clears the image.
	 */
	private void loadSeparationPreview(ColorSeparationInfo separation)
	{
		if ( separation == null )
		{
			mSeparationView.setImage(null);
		}
		else
		{
			// 16 pixels are taken from each panel size, and 4 more from each when computing the
			// scale.
			double panWidth = mSeparationScrollPanel.getWidth() - 16;
			double panHeight = mSeparationScrollPanel.getHeight() - 16;

			DesignPageInfo info = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(mPaginator.getCurrentPageIndex());

			Product product = AppContext.getInstance().getDesignManager().getDesignInfo().getProduct();
			double productBleed = (info.useProductBleed() ? product.getBleed() : 0);
			double productTrimWidth = product.getSize(false).getWidth();
			double productTrimHeight = product.getSize(false).getHeight();
			// The box includes bleed on each side only when the page uses the product bleed.
			final exiton.geom.Rectangle productBox = new exiton.geom.Rectangle(new Point(), product.getSize(info.useProductBleed()));

			//compute scale
			double contentDpi = Math.min((panWidth - 4) * 72 / productBox.getWidth(), (panHeight - 4) * 72 / productBox.getHeight());

			//compute content
			Rectangle contentRect = new Rectangle(
					(productBox.getWidth() * contentDpi / 72),
					(productBox.getHeight() * contentDpi / 72)
					);

			//compute anchor
			double contentLeftAnchor = Math.max(0, (panWidth - contentRect.getWidth()) / 2);
			// Centres the box: with the example, left (400 − 394.7)/2 ≈ 2.7 and top 2; the anchors
			// never go below 0.
			double contentTopAnchor = Math.max(0, (panHeight - contentRect.getHeight()) / 2);

			try (FileInputStream is = new FileInputStream(separation.getPreviewFileName()))
			{
				Image image = new Image(is);
				mSeparationView.setFitWidth(contentRect.getWidth());
				mSeparationView.setFitHeight(contentRect.getHeight());
				mSeparationView.setImage(image);
			}
			catch (Exception ex)
			{
				// A missing or unreadable preview only logs; the marks are still drawn.
				mLogger.error("loadSeparationPreview() failed.", ex);
			}

			mSeparationView.setTranslateX(contentLeftAnchor);
			mSeparationView.setTranslateY(contentTopAnchor);

			Rectangle prodTrimRect =
					new Rectangle(productBleed * contentDpi / 72, productBleed * contentDpi / 72,
							productTrimWidth * contentDpi / 72, productTrimHeight * contentDpi / 72);

			// The mask is the box minus the trim, which starts one bleed width in from each box
			// edge.
			Shape maskShape = Rectangle.subtract(contentRect, prodTrimRect);
			maskShape.setFill(Color.GREEN);
			maskShape.setOpacity(0.1);

			contentRect.setFill(Color.TRANSPARENT);
			contentRect.setStroke(Color.GREEN);
			contentRect.setStrokeWidth(1);
			contentRect.setSmooth(false);
			contentRect.getStrokeDashArray().addAll(1.5, 2.0);

			mSeparationMarksGroup.getChildren().clear();
			mSeparationMarksGroup.getChildren().add(maskShape);
			mSeparationMarksGroup.getChildren().add(contentRect);
			mSeparationMarksGroup.setTranslateX(contentLeftAnchor);
			mSeparationMarksGroup.setTranslateY(contentTopAnchor);
		}
	}

	/**
	 * Same fitting, mask and outline as loadSeparationPreview, using the page's working preview as
	 * the composite image.
	 */
	private void loadCompositePreview(int pageIdx)
	{
		double panWidth = mCompositeScrollPanel.getWidth() - 16;
		double panHeight = mCompositeScrollPanel.getHeight() - 16;

		DesignPageInfo pageInfo = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(pageIdx);

		//compute product box
		Product product = AppContext.getInstance().getDesignManager().getDesignInfo().getProduct();
		double productBleed = (pageInfo.useProductBleed() ? product.getBleed() : 0);
		double productTrimWidth = product.getSize(false).getWidth();
		double productTrimHeight = product.getSize(false).getHeight();
		final exiton.geom.Rectangle productBox = new exiton.geom.Rectangle(new Point(), product.getSize(pageInfo.useProductBleed()));

		//compute scale
		double contentDpi = Math.min((panWidth - 4) * 72 / productBox.getWidth(), (panHeight - 4) * 72 / productBox.getHeight());

		//compute content
		Rectangle contentRect = new Rectangle(
				(productBox.getWidth() * contentDpi / 72),
				(productBox.getHeight() * contentDpi / 72)
				);

		//compute anchor
		double contentLeftAnchor = Math.max(0, (panWidth - contentRect.getWidth()) / 2);
		double contentTopAnchor = Math.max(0, (panHeight - contentRect.getHeight()) / 2);

		try (FileInputStream is = new FileInputStream(pageInfo.getWorkingPreviewFilePath()))
		{
			Image image = new Image(is);
			mCompositeView.setFitWidth(contentRect.getWidth());
			mCompositeView.setFitHeight(contentRect.getHeight());
			mCompositeView.setImage(image);
		}
		catch (Exception ex)
		{
			mLogger.error("loadCompositePreview() failed.", ex);
		}

		mCompositeView.setTranslateX(contentLeftAnchor);
		mCompositeView.setTranslateY(contentTopAnchor);

		Rectangle prodTrimRect =
				new Rectangle(productBleed * contentDpi / 72, productBleed * contentDpi / 72,
						productTrimWidth * contentDpi / 72, productTrimHeight * contentDpi / 72);

		Shape maskShape = Rectangle.subtract(contentRect, prodTrimRect);
		maskShape.setFill(Color.GREEN);
		maskShape.setOpacity(0.1);

		contentRect.setFill(Color.TRANSPARENT);
		contentRect.setStroke(Color.GREEN);
		contentRect.setStrokeWidth(1);
		contentRect.setSmooth(false);
		contentRect.getStrokeDashArray().addAll(1.5, 2.0);

		mCompositeMarksGroup.getChildren().clear();
		mCompositeMarksGroup.getChildren().add(maskShape);
		mCompositeMarksGroup.getChildren().add(contentRect);
		mCompositeMarksGroup.setTranslateX(contentLeftAnchor);
		mCompositeMarksGroup.setTranslateY(contentTopAnchor);
	}

	/**
	 * Managed state stands for visibility here; the left panel is laid out again only when the
	 * state actually changes.
	 */
	private void setPagerVisible(boolean value)
	{
		if (mPager.isManaged() != value)
		{
			setControlVisible(mPager, value);
			mLeftPanel.layout();
		}
	}

	/**
	 * True means editing: the product controls are enabled, the button reads "Apply", reset is
	 * hidden and output saving is disabled; false reverses these and shows "Change". The apply
	 * button stays enabled in both states.
	 */
	private void setProductEnabled(boolean value)
	{
		mProductSelector.setDisable(!value);
		mEditProduct.setDisable(!value);

		mProductOffsetX.setDisable(!value);
		mProductOffsetY.setDisable(!value);

		mApplyButton.setDisable(false);
		mEditProduct.setSelected(value);
		setProductSizesVisible(value);
		mApplyButton.setText(value ? "Apply" : "Change");
		setControlVisible(mResetButton, !value);

		mSaveOutputBox.setDisable(value);
	}

	private void setProductSizesVisible(boolean value)
	{
		if (mProductSizeBox.isManaged() != value)
		{
			setControlVisible(mProductSizeBox, value);
			mLeftPanel.layout();
		}
	}

	/**
	 * Prepares the shared cancel token and shows the global wait indicator with a message; if that
	 * fails the waiter is stopped and the error reported.
	 */
	private void longOperationBegin(String message)
	{
		try
		{
			mCancelToken.reset();
			// The listener reads mCurrentTask when it fires, so callers store the task before or
			// right after this call and it still reaches the running task.
			mCancelToken.addListener(() ->
			{
				if (mCurrentTask != null)
					mCurrentTask.cancel();
			});

			TGlobalOperationWaiter.Start(mCancelToken);
			TGlobalOperationWaiter.SetMessage(message);
		}
		catch (Exception ex)
		{
			TGlobalOperationWaiter.Stop();
			TErrorReportHelper.ShowInternalAppError(ex);
		}
	}

	private void longOperationSuccess(String message)
	{
		TGlobalOperationWaiter.Stop();
		mStatusMessage.setText(message);
	}

	private void longOperationFail(String message, boolean isCancelled, Throwable ex)
	{
		longOperationFail(message, isCancelled, null, null, ex);
	}

	/**
	 * Stops the waiter and sets the status text: a cancelled task or an InterruptedException shows
	 * "Cancelled !" with no dialog, and other errors show the message and an error report with the
	 * optional extra files.
	 */
	private void longOperationFail(String message, boolean isCancelled, String additionalFilesLabel, List<Path> additionalFiles, Throwable ex)
	{
		TGlobalOperationWaiter.Stop();

		if (isCancelled)
		{
			mStatusMessage.setText("Cancelled !");
		}
		else if (ex != null)
		{
			if (ex instanceof InterruptedException)
			{
				mStatusMessage.setText("Cancelled !");
			}
			else
			{
				mStatusMessage.setText(message);
				if (ex instanceof CantLoadProcessorException)
				{
					// A CantLoadProcessorException gets an application error asking for a reboot
					// instead of the internal error report.
					TErrorReportHelper.ShowApplicationError("Can't execute the process. Please reboot the computer \rand try again.", additionalFilesLabel, additionalFiles, ex);
				}
				else
				{
					TErrorReportHelper.ShowInternalAppError(additionalFilesLabel, additionalFiles, ex);
				}
			}
		}
	}

	/**
	 * Copies the design's product into the spinners in view units, sets the bleed and crop mark
	 * checkboxes, refreshes offsets, and shows the size row only while the page is not applied.
	 */
	private void setupProductOptions()
	{
		Product prod = AppContext.getInstance().getDesignManager().getDesignInfo().getProduct();
		if (prod != null)
		{
			// The flag is cleared in finally, so a failed conversion cannot leave later user edits
			// ignored.
			mIgnoreProductSizeChanges = true;
			try
			{
				mProductWidth.setValue(BigDecimal.valueOf(EMeasureUnit.convert(prod.getSize(false).getWidth(), EMeasureUnit.Pt, AppContext.getInstance().getViewMeasureUnit())));
				mProductHeight.setValue(BigDecimal.valueOf(EMeasureUnit.convert(prod.getSize(false).getHeight(), EMeasureUnit.Pt, AppContext.getInstance().getViewMeasureUnit())));
				mProductBleed.setValue(BigDecimal.valueOf(EMeasureUnit.convert(prod.getBleed(), EMeasureUnit.Pt, AppContext.getInstance().getViewMeasureUnit())));
				// Bleed is ticked only when the product has a positive bleed.
				mUseBleed.setSelected(prod.getBleed() > 0);
			}
			finally
			{
				mIgnoreProductSizeChanges = false;
			}

			mOutputCropMarks.setSelected(prod.getPrintCropMarks());
			mSeparationsOutputCropMarks.setSelected(prod.getPrintCropMarks());
		}

		setupProductOffsets();

		DesignPageInfo pageInfo = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(mPaginator.getCurrentPageIndex());
		mEditProduct.setSelected(pageInfo.isApplied() == false);
		setProductSizesVisible(pageInfo.isApplied() == false);
	}

	/**
	 * Shows the page's offset in view units and disables an axis whose product size exceeds the
	 * media box on that axis; the spinner listener is muted meanwhile.
	 */
	private void setupProductOffsets()
	{
		DesignPageInfo pageInfo = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(mPaginator.getCurrentPageIndex());
		Product prod = AppContext.getInstance().getDesignManager().getDesignInfo().getProduct();

		if (pageInfo != null && prod != null)
		{
			mIgnoreProductOffsetChanges = true;
			try
			{
				mProductOffsetX.setDisable(prod.getSize(false).getWidth() > pageInfo.getMediaBox().getWidth());
				mProductOffsetX.setValue(BigDecimal.valueOf(EMeasureUnit.convert(pageInfo.getPageToProductOffset().getX(),
						EMeasureUnit.Pt, AppContext.getInstance().getViewMeasureUnit())));

				mProductOffsetY.setDisable(prod.getSize(false).getHeight() > pageInfo.getMediaBox().getHeight());
				mProductOffsetY.setValue(BigDecimal.valueOf(EMeasureUnit.convert(pageInfo.getPageToProductOffset().getY(),
						EMeasureUnit.Pt, AppContext.getInstance().getViewMeasureUnit())));
			}
			finally
			{
				mIgnoreProductOffsetChanges = false;
			}
		}
	}

	/**
	 * Brings all page-dependent controls in line with the current page: offsets, report, editing
	 * state, tabs, rectangle list, colours and separations.
	 */
	private void setupCurrentPage()
	{
		DesignPageInfo pageInfo = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(mPaginator.getCurrentPageIndex());

		setupProductOffsets();

		mDesignInfo.getEngine().loadContent(pageInfo.createHtmlReport());

		boolean isNotApplied = (pageInfo.isApplied() == false);

		setProductEnabled(isNotApplied);

		// Separation and colour tabs are usable only on applied pages; the first tab is selected
		// each time.
		mSeparationsTab.setDisable(isNotApplied);
		mColorsTab.setDisable(isNotApplied);
		mTabs.getSelectionModel().select(0);

		mRectanglesList.getItems().clear();
		ObservableList<BoundingBoxInfo> list = FXCollections.observableArrayList();

		// The list always starts with the file's own box; detected boxes follow, and the manually
		// cropped box is added only when detected boxes exist.
		list.add(new FileBoundingBoxInfo(pageInfo));
		List<BoundingBoxInfo> bboxes = pageInfo.getBoundingBoxes();
		if (bboxes != null && bboxes.isEmpty() == false)
		{
			list.addAll(bboxes);
			if ( pageInfo.getManuallyCroppedBoundingBox() != null )
				list.add(pageInfo.getManuallyCroppedBoundingBox());
		}

		mRectanglesList.setItems(list);
		mRectanglesList.refresh();

		refreshColors();
		// true recomputes every separation file name for the page just shown.
		refreshSeparations(true);
	}

	/**
	 * Draws the page image with the product mask, bleed outline, guide lines and selection marks,
	 * fitting the union of media box and product box to the zoomed panel; it also sets the image
	 * offsets and dpi that the mouse handlers use.
	 */
	private void setPreviewImage(Image image)
	{
		if ( image != null )
		{
			// The zoom factor enlarges the area the content is fitted to; 16 pixels are taken from
			// each side length.
			double panWidth = mPageScrollPanel.getWidth() * mZoomSelector.getValue().getZoomFactor() - 16;
			double panHeight = mPageScrollPanel.getHeight() * mZoomSelector.getValue().getZoomFactor() - 16;

			DesignPageInfo pageInfo = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(mPaginator.getCurrentPageIndex());
			exiton.geom.Rectangle pageMediaBox = pageInfo.getMediaBox();

			exiton.geom.Rectangle contentBox = pageMediaBox;

			double productBleed = 0;
			double productTrimWidth = 0;
			double productTrimHeight = 0;

			Product product = AppContext.getInstance().getDesignManager().getDesignInfo().getProduct();
			if (product != null)
			{
				productBleed = (mUseBleed.isSelected() ? product.getBleed() : 0);
				productTrimWidth = product.getSize(false).getWidth();
				productTrimHeight = product.getSize(false).getHeight();
				// The product box starts at the media box origin, moved by the offset minus the
				// bleed so its trim corner sits exactly at the offset.
				exiton.geom.Rectangle productBox = new exiton.geom.Rectangle(pageMediaBox.getOrigin(), product.getSize(mUseBleed.isSelected()));
				productBox.rmove(pageInfo.getPageToProductOffset().getX() - productBleed, pageInfo.getPageToProductOffset().getY() - productBleed);

				// The content box also covers a product that extends past the page. Example: media
				// 600×800 pt and a 200×100 product at offset (500, 50) with no bleed give a
				// 700×800 content box.
				contentBox = exiton.geom.Rectangle.union(pageMediaBox, productBox);
			}

			// Example continued: a 700×800 px area gives min(700·72/700, 800·72/800) = 72 dpi, one
			// pixel per point.
			mCurrentContentDpi = Math.min((panWidth) * 72 / contentBox.getWidth(), (panHeight) * 72 / contentBox.getHeight());

			final Rectangle contentRect = new Rectangle(
					(contentBox.getWidth() * mCurrentContentDpi / 72),
					(contentBox.getHeight() * mCurrentContentDpi / 72)
					);

			// Adding 8 puts back half of the 16 removed earlier, centring the content in the
			// panel.
			double contentLeftAnchor = (panWidth - contentRect.getWidth()) / 2 + 8;
			double contentTopAnchor = (panHeight - contentRect.getHeight()) / 2 + 8;

			mPageView.setFitWidth(pageMediaBox.getWidth() * mCurrentContentDpi / 72);
			mPageView.setFitHeight(pageMediaBox.getHeight() * mCurrentContentDpi / 72);
			mPageView.setImage(image);

			// Image offset inside the content: the page's distance from the content box's left
			// edge in pixels; 0 in the example.
			mCurrentImageOffsetX = (pageMediaBox.getLeft() - contentBox.getLeft()) * mCurrentContentDpi / 72;
			// The top offset is the content height minus the image height minus the gap below the
			// page, since the image lies flush against no fixed edge once the product extends
			// above or below it.
			mCurrentImageOffsetY = contentRect.getHeight()
					- mPageView.getFitHeight()
					- Math.abs((pageMediaBox.getBottom() - contentBox.getBottom()) * mCurrentContentDpi / 72);

			AnchorPane.setTopAnchor(mPageView, contentTopAnchor + mCurrentImageOffsetY);
			AnchorPane.setLeftAnchor(mPageView, contentLeftAnchor + mCurrentImageOffsetX);

			// Trim rectangle in group pixels with y flipped: its top edge is the media height
			// minus offset y minus trim height; in the example x = 500 and y = 800 − 50 − 100 =
			// 650.
			double productTrimOffsetX = mCurrentImageOffsetX + pageInfo.getPageToProductOffset().getX() * mCurrentContentDpi / 72;
			double productTrimOffsetY = mCurrentImageOffsetY +
					(pageMediaBox.getHeight() - pageInfo.getPageToProductOffset().getY() - productTrimHeight)
					* mCurrentContentDpi / 72;

			Rectangle prodTrimRect =
					new Rectangle(productTrimOffsetX, productTrimOffsetY,
							productTrimWidth * mCurrentContentDpi / 72, productTrimHeight * mCurrentContentDpi / 72);

			Shape maskShape = Rectangle.subtract(contentRect, prodTrimRect);
			maskShape.setFill(Color.GREEN);
			maskShape.setOpacity(0.1);

			// The bleed outline grows the trim rectangle by the bleed in pixels on each side and
			// is snapped to pixel centres.
			double bleedOffset = productBleed * mCurrentContentDpi / 72;
			Rectangle prodBleedRect = new Rectangle(
					snap(productTrimOffsetX - bleedOffset),
					snap(productTrimOffsetY - bleedOffset),
					snap(prodTrimRect.getWidth() + 2 * bleedOffset),
					snap(prodTrimRect.getHeight() + 2 * bleedOffset));
			prodBleedRect.setFill(Color.TRANSPARENT);
			prodBleedRect.setStroke(Color.GREEN);
			prodBleedRect.setStrokeWidth(1);
			prodBleedRect.setSmooth(false);
			prodBleedRect.getStrokeDashArray().addAll(1.5, 2.0);

			mMarksGroup.getChildren().clear();

			mMarksGroup.getChildren().add(maskShape);
			mMarksGroup.getChildren().add(prodBleedRect);

			// A selected ordinary box is outlined in red; in manual crop mode selected crop marks
			// are drawn instead.
			if (mSelectedRectangle != null && mManualCropBoxSelection == false)
			{
				exiton.geom.Rectangle rect = mSelectedRectangle.getRectangle();
				if (rect != null)
				{
					Rectangle bboxRect =
							new Rectangle(
									snap(mCurrentImageOffsetX + rect.getLeft() * mCurrentContentDpi / 72),
									snap(mCurrentImageOffsetY + ((pageMediaBox.getHeight() - rect.getHeight() - rect.getBottom()) * mCurrentContentDpi / 72)),
									snap(rect.getWidth() * mCurrentContentDpi / 72),
									snap(rect.getHeight() * mCurrentContentDpi / 72));
					bboxRect.setFill(Color.TRANSPARENT);
					bboxRect.setStroke(Color.RED);
					bboxRect.setStrokeWidth(1);
					bboxRect.setSmooth(false);
					bboxRect.getStrokeDashArray().addAll(1.5, 2.0);

					mMarksGroup.getChildren().add(bboxRect);
				}
			}

			if (mManualCropBoxSelection && pageInfo.hasCropMarks())
			{
				for (CropMarkInfo mark : pageInfo.getCropMarks())
				{
					if (mark.isSelected())
					{
						double x = 0, y = 0;
						switch (mark.getDirection())
						{
						case Horizontal:
							// A horizontal mark spans the whole content width at its flipped y
							// position; a vertical one spans the full height at its x position.
							y = mCurrentImageOffsetY + ((pageMediaBox.getHeight() - mark.getY()) * mCurrentContentDpi / 72);
							mMarksGroup.getChildren().add(createDottedLine(0, y, contentRect.getWidth(), y, Color.RED));
							break;
						case Vertical:
							x = mCurrentImageOffsetX + (mark.getX() * mCurrentContentDpi / 72);
							mMarksGroup.getChildren().add(createDottedLine(x, 0, x, contentRect.getHeight(), Color.RED));
							break;
						}
					}
				}
			}

			// Eight blue guides run from the trim corners to the content edges, two per corner:
			// one vertical to the top or bottom edge and one horizontal to the left or right edge.
			mMarksGroup.getChildren().add(createDottedLine(prodTrimRect.getX(), 0, prodTrimRect.getX(), prodTrimRect.getY(), Color.BLUE));
			mMarksGroup.getChildren().add(createDottedLine(0, prodTrimRect.getY(), prodTrimRect.getX(), prodTrimRect.getY(), Color.BLUE));

			mMarksGroup.getChildren().add(
					createDottedLine(prodTrimRect.getX() + prodTrimRect.getWidth(), 0, prodTrimRect.getX() + prodTrimRect.getWidth(),
							prodTrimRect.getY(), Color.BLUE));
			mMarksGroup.getChildren().add(
					createDottedLine(prodTrimRect.getX() + prodTrimRect.getWidth(), prodTrimRect.getY(), contentRect.getWidth(), prodTrimRect.getY(),
							Color.BLUE));

			mMarksGroup.getChildren().add(
					createDottedLine(prodTrimRect.getX(), contentRect.getHeight(), prodTrimRect.getX(),
							prodTrimRect.getY() + prodTrimRect.getHeight(), Color.BLUE));
			mMarksGroup.getChildren().add(
					createDottedLine(0, prodTrimRect.getY() + prodTrimRect.getHeight(), prodTrimRect.getX(),
							prodTrimRect.getY() + prodTrimRect.getHeight(), Color.BLUE));

			mMarksGroup.getChildren().add(
					createDottedLine(prodTrimRect.getX() + prodTrimRect.getWidth(), contentRect.getHeight(),
							prodTrimRect.getX() + prodTrimRect.getWidth(), prodTrimRect.getY() + prodTrimRect.getHeight(),
							Color.BLUE));
			mMarksGroup.getChildren().add(
					createDottedLine(contentRect.getWidth(), prodTrimRect.getY() + prodTrimRect.getHeight(),
							prodTrimRect.getX() + prodTrimRect.getWidth(), prodTrimRect.getY() + prodTrimRect.getHeight(),
							Color.BLUE));

			// The group's anchors are snapped so its 1 px lines stay aligned with screen pixels.
			AnchorPane.setTopAnchor(mMarksGroup, snap(contentTopAnchor));
			AnchorPane.setLeftAnchor(mMarksGroup, snap(contentLeftAnchor));
		}
	}

	/**
	 * In manual crop mode, a click toggles crop marks near the pointer; there may be at most two
	 * selected marks per direction, and the manual box is then recomputed.
	 */
	@FXML
	private void handleMarksGroupMouseClicked(MouseEvent event)
	{
		if (mManualCropBoxSelection)
		{
			DesignPageInfo pageInfo = AppContext.getInstance().getDesignManager().getDesignInfo().getPageInfo(mPaginator.getCurrentPageIndex());
			if (mCurrentContentDpi > 0 && pageInfo.hasCropMarks())
			{
				mLogger.info("event.getX()=" + event.getX() + " mCurrentImageOffsetX=" + mCurrentImageOffsetX +
						" mCurrentContentDpi=" + mCurrentContentDpi);

				// Tolerance is 10 screen pixels in points: 10·72/dpi; at 144 dpi that is 5 pt.
				double tolerance = 720.0 / mCurrentContentDpi;
				double x = ((event.getX() - mCurrentImageOffsetX) * 72.0 / mCurrentContentDpi);
				double y = pageInfo.getMediaBox().getHeight() - (((event.getY() - mCurrentImageOffsetY) * 72.0 / mCurrentContentDpi));

				boolean redraw = true;
				CropMarkInfo mark = pageInfo.getCropMarkAt(x, y, tolerance);
				if (mark != null)
				{
					if (mark.isSelected())
						mark.setSelected(false);
					else
					{
						// If a selected mark already lies on the clicked mark's line, that one is
						// deselected instead of selecting a second on the same line.
						CropMarkInfo m = pageInfo.getSelectedCropMarkAt(mark.getDirection(), mark.getLinePosition(), tolerance);
						if (m == null)
						{
							// With two marks already selected in this direction, the one nearest
							// the clicked line is deselected first so the count stays at two.
							if (pageInfo.getSelectedCropMarksCount(mark.getDirection()) == 2)
							{
								m = pageInfo.getNearestSelectedCropMark(mark.getDirection(), mark.getLinePosition());
								if (m != null)
									m.setSelected(false);
							}

							mark.setSelected(true);
						}
						else
							m.setSelected(false);
					}
				}
				else
				{
					// A click away from any mark deselects a selected horizontal mark at that y,
					// otherwise a vertical one at that x; when neither is found no redraw is
					// requested.
					CropMarkInfo m = pageInfo.getSelectedCropMarkAt(ECropMarkDirection.Horizontal, y, tolerance);
					if (m != null)
						m.setSelected(false);
					else
					{
						m = pageInfo.getSelectedCropMarkAt(ECropMarkDirection.Vertical, x, tolerance);
						if (m != null)
							m.setSelected(false);
						else
							redraw = false;
					}
				}

				// The manually cropped box is rebuilt from the marks now selected and the list
				// refreshed to show its new size.
				pageInfo.getManuallyCroppedBoundingBox().update();
				mRectanglesList.refresh();

				setSelectedRectangle(mSelectedRectangle);
				if (redraw)
					redrawPreview();
			}
		}
	}

	/**
	 * Builds a 1 px dotted line (1.5 on, 2.0 off) with snapped end points and no anti-aliasing.
	 */
	private Line createDottedLine(double startX, double startY, double endX, double endY, Color color)
	{
		Line line = new Line(snap(startX), snap(startY), snap(endX), snap(endY));
		line.setStroke(color);
		line.setStrokeWidth(1);
		line.setSmooth(false);
		line.getStrokeDashArray().addAll(1.5, 2.0);
		return line;
	}

	// Moves the coordinate to the pixel center so 1px lines are drawn sharp
	private double snap(double coordinate)
	{
		// Truncates then adds 0.5: 12.7 gives 12.5. Truncation is towards zero, so −0.3 gives 0.5.
		return (int) coordinate + 0.5;
	}

	/**
	 * Managed and visible change together, so a hidden control also gives up its space in the
	 * layout.
	 */
	private void setControlVisible(Region control, boolean visible)
	{
		control.setManaged(visible);
		control.setVisible(visible);
	}

	/**
	 * Output format entry; toString gives the text shown in both output type selectors.
	 */
	class OutputTypeItem
	{
		public OutputTypeItem(String name, String ext, int dpi)
		{
			mName = name;
			mExt = ext;
			mDpi = dpi;
		}

		@Override
		public String toString()
		{
			return mName;
		}

		public String getExtension()
		{
			return mExt;
		}

		public int getDpi()
		{
			return mDpi;
		}

		private String mName = null;
		private String mExt = null;
		private int mDpi = 0;
	}

	/**
	 * Zoom entry; toString gives the selector text and the factor scales the page preview area.
	 */
	class ZoomItem
	{
		public ZoomItem(double zoomFactor, String name)
		{
			mZoomFactor = zoomFactor;
			mName = name;
		}

		@Override
		public String toString()
		{
			return mName;
		}

		public double getZoomFactor()
		{
			return mZoomFactor;
		}

		private double mZoomFactor = 0;
		private String mName = null;
	}
}
