/*
 * Modal dialog that edits a Product in place. edit() copies the product's name, sizes and
 * crop-mark flag into the controls, blocks in showAndWait, and returns whether Save was accepted.
 * Sizes are stored in points but shown in the application's view measure unit, so they are
 * converted on the way in and back on Save. Save rejects a name already used by another product,
 * then writes the fields into the same Product passed to edit(). Cancel or closing the window
 * leaves it untouched and returns false.
 */
package exiton.forms;

import com.exiton.Controls.NumberSpinner;

import exiton.AppContext;
import exiton.EMeasureUnit;
import exiton.Product;

import java.math.BigDecimal;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class ProductEditorForm  extends Stage
{
    /**
     * Stays false unless Save succeeds, so closing through the window button also reports no
     * change.
     */
    private boolean mResult = false;

    private boolean mNew = false;

    private Product mProduct = null;

    @FXML
    TextField mName;

    @FXML
    NumberSpinner<BigDecimal> mWidth;

    @FXML
    NumberSpinner<BigDecimal> mHeight;

    @FXML
    NumberSpinner<BigDecimal> mBleed;

    @FXML
    Button mSave;

    @FXML
    Button mCancel;

    @FXML
    CheckBox mPrintCropMarks;

    public ProductEditorForm(Window ownerWindow)
    {
        initOwner(ownerWindow);

        FXMLLoader loader = new FXMLLoader(getClass().getResource("ProductEditorForm.fxml"));
        loader.setController(this);

        try
        {
            setScene(new Scene(loader.<Parent>load()));
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }

        initModality(Modality.APPLICATION_MODAL);
        initStyle(StageStyle.UTILITY);

        mCancel.setOnAction(ev ->
        { mResult = false; close(); });

        mSave.setOnAction(ev ->
        {
            String name = mName.getText();

            // The name check ignores case and is skipped when an existing product keeps its name,
            // even with a different case. Renaming "Card" to "card" passes, but a new product
            // named "flyer" is rejected if "Flyer" exists.
            if ((mNew || !name.equalsIgnoreCase(mProduct.getName())) && AppContext.getInstance().getProductManager().getProducts().stream().anyMatch(p -> name.equalsIgnoreCase(p.getName())))
            {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.initStyle(StageStyle.UTILITY);
                alert.initOwner(this);
                alert.setTitle("Error");
                alert.setHeaderText("There already exists product with this name.\rPlease enter another name.");
                alert.setContentText(null);
                alert.showAndWait();
                // The dialog stays open so the user can enter another name.
                return;
            }

            mProduct.setName(name);
            // Converts from the view unit back to points, the unit the product stores.
            mProduct.setWidth(EMeasureUnit.convert(mWidth.getValue().doubleValue(), AppContext.getInstance().getViewMeasureUnit(), EMeasureUnit.Pt));
            mProduct.setHeight(EMeasureUnit.convert(mHeight.getValue().doubleValue(), AppContext.getInstance().getViewMeasureUnit(), EMeasureUnit.Pt));
            mProduct.setBleed(EMeasureUnit.convert(mBleed.getValue().doubleValue(), AppContext.getInstance().getViewMeasureUnit(), EMeasureUnit.Pt));
            mProduct.setPrintCropMarks(mPrintCropMarks.isSelected());

            mResult = true;
            close();
        });
    }

    /**
     * Must be called before the dialog is shown, since Save reads mProduct; the product is changed
     * only when this returns true.
     */
    public boolean edit(Product product, boolean isNew)
    {
        mProduct = product;
        mNew = isNew;

        setTitle(isNew ? "New Product" : "Edit Product");

        mName.setText(product.getName());
        mWidth.setValue(BigDecimal.valueOf(EMeasureUnit.convert(product.getWidth(), EMeasureUnit.Pt, AppContext.getInstance().getViewMeasureUnit())));
        mHeight.setValue(BigDecimal.valueOf(EMeasureUnit.convert(product.getHeight(), EMeasureUnit.Pt, AppContext.getInstance().getViewMeasureUnit())));
        mBleed.setValue(BigDecimal.valueOf(EMeasureUnit.convert(product.getBleed(), EMeasureUnit.Pt, AppContext.getInstance().getViewMeasureUnit())));
        mPrintCropMarks.setSelected(product.getPrintCropMarks());

        showAndWait();
        return mResult;
    }
}
