/*
 * Modal utility dialog for editing a spot color's name and its C, M, Y and K components as
 * whole-percent spinners. The constructor loads the FXML layout with this object as controller,
 * limits and fills the spinners from a new SpotColorInfo built from the argument, and wires
 * listeners that write each change into that object and repaint the swatch. OK stores the typed
 * name and closes; Cancel or the window's close button sets the color to null. getColor, read
 * after the dialog closes, therefore returns null for a discarded edit.
 */
package exiton.forms;

import com.exiton.Controls.NumberSpinner;

import exiton.SpotColorInfo;

import java.math.BigDecimal;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChangeColorForm extends Stage
{
    @FXML
    NumberSpinner<BigDecimal> mC;

    @FXML
    NumberSpinner<BigDecimal> mM;

    @FXML
    NumberSpinner<BigDecimal> mY;

    @FXML
    NumberSpinner<BigDecimal> mK;

    @FXML
    TextField mName;

    @FXML
    Rectangle mSwatch;

    /**
     * Built in the constructor, changed live by the spinner listeners, and set to null when the
     * edit is discarded.
     */
    private SpotColorInfo mColor = null;

    private Logger mLogger = LogManager.getLogger(ChangeColorForm.class.getName());

    public ChangeColorForm(Window owner, SpotColorInfo color)
    {
        initOwner(owner);

        mColor = new SpotColorInfo(color);

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ChangeColorForm.fxml"));
        // The form is its own controller, so load() fills the @FXML fields; none of them can be
        // used before this call.
        fxmlLoader.setController(this);
        try
        {
            setScene(new Scene(fxmlLoader.<Parent>load()));
        }
        catch (Exception ex)
        {
            mLogger.error("Ctor failed.", ex);
            throw new RuntimeException(ex);
        }

        setTitle("Change Color");
        setResizable(false);
        // Style and modality must be set before the stage is first shown, which is why they are
        // set here.
        initStyle(StageStyle.UTILITY);
        initModality(Modality.APPLICATION_MODAL);
        // closed by the window's close button: the edits are dropped as on Cancel
        setOnCloseRequest(ev -> { mColor = null; });

        // Spinners work in whole percent, 0 to 100 in steps of 1, while SpotColorInfo holds each
        // component as a fraction.
        mC.setMinValue(BigDecimal.ZERO);
        mC.setMaxValue(BigDecimal.valueOf(100));
        mC.setStepWidth(BigDecimal.ONE);

        mM.setMinValue(BigDecimal.ZERO);
        mM.setMaxValue(BigDecimal.valueOf(100));
        mM.setStepWidth(BigDecimal.ONE);

        mY.setMinValue(BigDecimal.ZERO);
        mY.setMaxValue(BigDecimal.valueOf(100));
        mY.setStepWidth(BigDecimal.ONE);

        mK.setMinValue(BigDecimal.ZERO);
        mK.setMaxValue(BigDecimal.valueOf(100));
        mK.setStepWidth(BigDecimal.ONE);

        mSwatch.setStroke(Color.BLACK);

        if (mColor != null)
        {
            mName.setText(mColor.getName());

            // Fractions become percent: a cyan of 0.25 shows as 25.
            mC.setValue(BigDecimal.valueOf(mColor.getC() * 100));
            mM.setValue(BigDecimal.valueOf(mColor.getM() * 100));
            mY.setValue(BigDecimal.valueOf(mColor.getY() * 100));
            mK.setValue(BigDecimal.valueOf(mColor.getK() * 100));

            mSwatch.setFill(Color.valueOf("#" + mColor.getRgbHex()));

            // Listeners are added only after the initial values are set, so filling the spinners
            // does not recompute RGB; each divides by 100, so a spinner at 40 sets 0.4, then
            // recomputes RGB before repainting.
            mC.valueProperty().addListener((observable, oldValue, newValue) ->
            {
                try
                {
                    mColor.setC(newValue.doubleValue() / 100);
                    mColor.updateRgb();
                    mSwatch.setFill(Color.valueOf("#" + mColor.getRgbHex()));
                }
                catch (Exception ex)
                {
                    // A failure is only logged; the swatch keeps its previous fill and the dialog
                    // stays open.
                    mLogger.error("componentListener failed", ex);
                }
            });

            mM.valueProperty().addListener((observable, oldValue, newValue) ->
            {
                try
                {
                    mColor.setM(newValue.doubleValue() / 100);
                    mColor.updateRgb();
                    mSwatch.setFill(Color.valueOf("#" + mColor.getRgbHex()));
                }
                catch (Exception ex)
                {
                    mLogger.error("componentListener failed", ex);
                }
            });

            mY.valueProperty().addListener((observable, oldValue, newValue) ->
            {
                try
                {
                    mColor.setY(newValue.doubleValue() / 100);
                    mColor.updateRgb();
                    mSwatch.setFill(Color.valueOf("#" + mColor.getRgbHex()));
                }
                catch (Exception ex)
                {
                    mLogger.error("componentListener failed", ex);
                }
            });

            mK.valueProperty().addListener((observable, oldValue, newValue) ->
            {
                try
                {
                    mColor.setK(newValue.doubleValue() / 100);
                    mColor.updateRgb();
                    mSwatch.setFill(Color.valueOf("#" + mColor.getRgbHex()));
                }
                catch (Exception ex)
                {
                    mLogger.error("componentListener failed", ex);
                }
            });
        }
    }

    /**
     * Null after Cancel or the close button; otherwise the edited color, with the name set by OK.
     */
    public SpotColorInfo getColor()
    {
        return mColor;
    }

    @FXML
    void handleOkAction(ActionEvent event)
    {
        // Only the name is copied here, because the spinner listeners have already written the
        // CMYK values.
        mColor.setName(mName.getText());

        close();
    }

    @FXML
    void handleCancelAction(ActionEvent event)
    {
        mColor = null;

        close();
    }
}
