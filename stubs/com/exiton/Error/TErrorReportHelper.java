// Stand-in for the maker's framework class com.exiton.Error.TErrorReportHelper (not available):
// an error dialog with the message, the files named and the exception's details.
package com.exiton.Error;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;

public class TErrorReportHelper
{
    public static void ShowInternalAppError(Throwable ex)
    {
        ShowApplicationError("Internal Application Error", null, null, ex);
    }

    public static void ShowInternalAppError(String filesLabel, List<Path> files, Throwable ex)
    {
        ShowApplicationError("Internal Application Error", filesLabel, files, ex);
    }

    public static void ShowApplicationError(String message, String filesLabel, List<Path> files, Throwable ex)
    {
        StringBuilder text = new StringBuilder();
        if (files != null && !files.isEmpty())
        {
            text.append(filesLabel == null ? "Files" : filesLabel).append(":\n");
            for (Path file : files)
            {
                text.append("  ").append(file).append("\n");
            }
        }
        if (ex != null)
        {
            text.append(ex).append("\n");
        }

        Alert alert = new Alert(Alert.AlertType.ERROR, text.toString());
        alert.setTitle("Error");
        alert.setHeaderText(message);
        if (ex != null)
        {
            StringWriter details = new StringWriter();
            ex.printStackTrace(new PrintWriter(details));
            TextArea area = new TextArea(details.toString());
            area.setEditable(false);
            alert.getDialogPane().setExpandableContent(area);
        }
        alert.showAndWait();
    }
}
