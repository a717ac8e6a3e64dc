// Stand-in for the maker's framework control com.exiton.Controls.NumberSpinner (not available):
// a text field with up/down buttons; typed text is taken on Enter and when focus leaves.
package com.exiton.Controls;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class NumberSpinner<T extends Number> extends HBox
{
    public NumberSpinner()
    {
        mField.setPrefColumnCount(5);
        HBox.setHgrow(mField, Priority.ALWAYS);
        Button up = new Button("\u25B2");
        Button down = new Button("\u25BC");
        up.setStyle("-fx-font-size: 6; -fx-padding: 1 4 1 4;");
        down.setStyle("-fx-font-size: 6; -fx-padding: 1 4 1 4;");
        up.setFocusTraversable(false);
        down.setFocusTraversable(false);
        up.setOnAction(ev -> step(1));
        down.setOnAction(ev -> step(-1));
        getChildren().addAll(mField, new VBox(up, down));

        mField.setOnAction(ev -> commitText());
        mField.focusedProperty().addListener((observable, oldValue, newValue) ->
        {
            if (!newValue)
            {
                commitText();
            }
        });
        mValue.addListener((observable, oldValue, newValue) -> mField.setText(format(newValue)));
        mField.setText(format(mValue.get()));
    }

    public void setMinValue(T value)
    {
        mMinValue = value;
    }

    public void setMaxValue(T value)
    {
        mMaxValue = value;
    }

    public void setStepWidth(T value)
    {
        mStepWidth = value;
    }

    public T getValue()
    {
        return mValue.get();
    }

    public void setValue(T value)
    {
        mValue.set(limit(value));
    }

    public ObjectProperty<T> valueProperty()
    {
        return mValue;
    }

    private void step(int direction)
    {
        BigDecimal value = toDecimal(mValue.get());
        BigDecimal step = toDecimal(mStepWidth);
        setValue(fromDecimal(direction > 0 ? value.add(step) : value.subtract(step)));
    }

    private void commitText()
    {
        String text = mField.getText() == null ? "" : mField.getText().trim();
        if (text.equals(format(mValue.get())))
        {
            return;
        }
        try
        {
            setValue(fromDecimal(new BigDecimal(text)));
        }
        catch (NumberFormatException ex)
        {
        }
        mField.setText(format(mValue.get()));
    }

    private T limit(T value)
    {
        BigDecimal v = toDecimal(value);
        if (mMinValue != null && v.compareTo(toDecimal(mMinValue)) < 0)
        {
            return mMinValue;
        }
        if (mMaxValue != null && v.compareTo(toDecimal(mMaxValue)) > 0)
        {
            return mMaxValue;
        }
        return value;
    }

    private static BigDecimal toDecimal(Number value)
    {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    @SuppressWarnings("unchecked")
    private T fromDecimal(BigDecimal value)
    {
        return (T) value;
    }

    private static String format(Number value)
    {
        return toDecimal(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private TextField mField = new TextField();
    private ObjectProperty<T> mValue = new SimpleObjectProperty<>(fromDecimal(BigDecimal.ZERO));
    private T mMinValue = null;
    private T mMaxValue = null;
    private T mStepWidth = fromDecimal(BigDecimal.ONE);
}
