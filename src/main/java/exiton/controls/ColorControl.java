/*
 * Shows one colour separation as a compact entry: its name, either a swatch filled from the item's
 * RGB hex or a CMYK icon for the process colour, and action controls that pass the user's choices
 * to the ColorSplitterController given to the constructor. The constructor loads ColorControl.fxml
 * with this object as both root and controller, and setData then fills the view; the handlers read
 * the mData and mPageInfo stored there. For the process colour the entry offers either one convert
 * button, when the page's colour mode is process grey, or a menu splitting into 1 to 5 colours.
 * For a spot colour it offers a change-colour button and a merge menu of the page's other
 * separable spot colours; action controls are enabled only while the item is marked processed.
 */
package exiton.controls;

import exiton.ColorSeparationInfo;
import exiton.DesignPageInfo;
import exiton.SpotColorInfo;
import exiton.forms.ChangeColorForm;
import exiton.forms.ColorSplitterController;

import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ColorControl extends VBox
{			
	/**
	 * Read only by isSelected and used to pick the border paint in setSelected.
	 */
	private boolean mIsSelected = false;
	private ColorSeparationInfo mData = null;
	private DesignPageInfo mPageInfo = null;
	/**
	 * Every user action on this control is forwarded to this controller instead of changing the
	 * data here.
	 */
	private ColorSplitterController mMaster = null;
	private Logger mLogger = LogManager.getLogger(ColorControl.class.getName());	
	
	@FXML Rectangle mSwatch;
	@FXML Label mColorName;
	@FXML Label mIcon;	
	@FXML MenuButton mMenuButton;
	@FXML Button mActionButton;
	@FXML Button mChangeColorButton;	
	
	public ColorControl(ColorSplitterController master)
	{
		mMaster = master;		
 	 	// Root and controller are both this object, so the fxml has to use fx:root and the @FXML
 	 	// fields below are injected during load; a load failure is rethrown unchecked.
 	 	FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ColorControl.fxml"));
		fxmlLoader.setRoot(this);
 		fxmlLoader.setController(this);
 	 		 	
 		try
 		{
 			fxmlLoader.load();
 		}
 		catch (Exception ex)
 		{ 			
 		    throw new RuntimeException(ex);
 		}
 		
 		setPadding(new Insets(5));
 		// Installs the initial transparent border.
 		setSelected(false);
	}
	
	public boolean isSelected() { return mIsSelected; }	
	public void setSelected(boolean value)
	{
		mIsSelected = value;
		Paint paint = mIsSelected ? Color.GRAY : Color.TRANSPARENT;
		// The stroke is 1.5 wide in both states and only its paint changes, so toggling selection
		// does not change the region's insets or shift its layout.
		setBorder(new Border(new BorderStroke[] {
			    new BorderStroke(paint, BorderStrokeStyle.SOLID, new CornerRadii(8.0), new BorderWidths(1.5), null)
			}));		
	}	
	
	public ColorSeparationInfo getData() { return mData; }	
	public void setData(DesignPageInfo pageInfo, ColorSeparationInfo item)
	{
		mData = item;
		mPageInfo = pageInfo;		
				
		// Menu and action button start hidden; the branches below show only those that apply to
		// this item.
		setControlVisible(mChangeColorButton, !item.isProcessColor());
		setControlVisible(mMenuButton, false);
		setControlVisible(mActionButton, false);
		
		// Name		
		mColorName.setText(item.getName());
				
		// Swatch
		if (item.isProcessColor())
		{
			mSwatch.setVisible(false); mSwatch.setManaged(false);
			mIcon.setVisible(true); mIcon.setManaged(true);
			ImageView img = new ImageView(new Image("file:resources/images/cmyk.png"));
			// Rectangle width and height are shape properties, not layout sizes, so they still
			// hold although the swatch was just made unmanaged.
			img.setFitHeight(mSwatch.getHeight());
			img.setFitWidth(mSwatch.getWidth());
			img.setPreserveRatio(true);
			mIcon.setGraphic(img);
						
			if (pageInfo.getColorMode().isProcessGrey())
			{
				setControlVisible(mActionButton, true);
				mActionButton.setText("Convert to Spot Black");

				mActionButton.setOnAction((ActionEvent event) ->
				{
					// Converting to spot black is requested as a split into exactly one colour.
					mMaster.splitProcessColor(1);
				});
			}
			else
			{
				setControlVisible(mMenuButton, true);
				mMenuButton.setText("Split into ...");
				
				// The ids "split1" to "split5" are turned back into colour counts by
				// handleMenuItemClicked.
				mMenuButton.getItems().addAll(
					createMenuItem("1 color", "split1"),					
					createMenuItem("2 colors", "split2"),
					createMenuItem("3 colors", "split3"),
					createMenuItem("4 colors", "split4"),
					createMenuItem("5 colors", "split5")
				);				
			}
		}
		else 
		{
			mSwatch.setVisible(true); mSwatch.setManaged(true);
			mIcon.setVisible(false); mIcon.setManaged(false);
			
			// A null or malformed hex makes Color.valueOf throw; the error is ignored and the
			// swatch keeps its current fill.
			try { mSwatch.setFill(Color.valueOf("#" + item.getRgbHex())); }
			catch (Exception err) {}
						
			// Merge targets are other separations, compared by reference, that are neither the
			// process colour nor treated as process; the menu appears only if at least one target
			// was added.
			if (pageInfo.getColorSeparations().size() > 1 && !mData.getTreatAsProcess())
			{
				for (ColorSeparationInfo info : pageInfo.getColorSeparations())
				{						
					if (info != item && !info.isProcessColor() && !info.getTreatAsProcess())
						mMenuButton.getItems().add(createMenuItem(info.getName(), "spot" + info.getName()));						
				}
					
				if (!mMenuButton.getItems().isEmpty())
				{
					setControlVisible(mMenuButton, true);
					mMenuButton.setText("Merge to ...");
				}
			}			
		}
		
		updateState();
	}
	
	
	/**
	 * The controller is called only when the form returns a non-null colour that differs from the
	 * current one by equals; exceptions are logged, not rethrown.
	 */
	@FXML void handleChangeColorAction(ActionEvent event)
    {
        try
        {            
            ChangeColorForm form = new ChangeColorForm(mMaster.getStage(), mData.getColor());
            form.showAndWait();                               
                        
            SpotColorInfo newColor = form.getColor();
            if (newColor != null && !newColor.equals(mData.getColor()))
			{										
				mMaster.changeSpotColor(mData, newColor);
			}            
        }
        catch (Exception ex)
        {
        	mLogger.error("handleChangeColorAction() failed.", ex);
        }
    }
	
	private void updateState()
	{				
		// Every action control is disabled first and re-enabled together only for a processed
		// item.
		mMenuButton.setDisable(true);
		mActionButton.setDisable(true);
		mChangeColorButton.setDisable(true);
		
		if (mData.isProcessed())
		{
			mActionButton.setDisable(false);
			mMenuButton.setDisable(false);
			mChangeColorButton.setDisable(false);
		}		
	}
	
	private MenuItem createMenuItem(String text, String id)
	{
		MenuItem item = new MenuItem(text);
		// With a null id the display text becomes the node id.
		item.setId(id == null ? text : id);
		
		item.setOnAction((ActionEvent event) ->
		{						
			handleMenuItemClicked(id, text);
		});
		
		return item;
	}		
	
	private void handleMenuItemClicked(String id, String name)
	{				
		if (id.startsWith("spot"))
		{
			// Merge to spot color...
			Optional<ColorSeparationInfo> res = mPageInfo.getColorSeparations().stream().filter(s -> s.getName().equalsIgnoreCase(name)).findFirst();
				
			if (res.isPresent())
				mMaster.mergeSpotColor(mData, res.get());
		}
		else if (id.startsWith("split"))
		{
			// For "split3" the character at index 5 is '3', so numColors is 3.
			int numColors = Character.digit(id.charAt("split".length()), 10);
			mMaster.splitProcessColor(numColors);
		}
	}
	
	private void setControlVisible(Control control, boolean value)
	{
		control.setVisible(value); control.setManaged(value);
	}
}
