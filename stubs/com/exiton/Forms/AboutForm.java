// Stand-in for the maker's framework dialog com.exiton.Forms.AboutForm (not available):
// a dialog with the program's title.
package com.exiton.Forms;

import com.exiton.Application.TApplicationContext;

import javafx.scene.control.Alert;

public class AboutForm extends Alert
{
    public AboutForm()
    {
        super(Alert.AlertType.INFORMATION);
        setTitle("About");
        setHeaderText(AppTitle.get());
        setContentText(null);
    }

    private static class AppTitle extends TApplicationContext
    {
        static String get()
        {
            return mInstance == null ? null : mInstance.GetAppTitle();
        }
    }
}
