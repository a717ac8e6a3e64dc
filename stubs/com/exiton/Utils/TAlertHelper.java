// Stand-in for the maker's framework class com.exiton.Utils.TAlertHelper (not available).
package com.exiton.Utils;

import javafx.scene.control.Alert;

public class TAlertHelper
{
    public static void ShowError(String text)
    {
        Alert alert = new Alert(Alert.AlertType.ERROR, text);
        alert.setHeaderText(null);
        alert.showAndWait();
    }
}
