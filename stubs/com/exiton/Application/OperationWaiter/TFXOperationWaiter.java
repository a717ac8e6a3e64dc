// Stand-in for the maker's framework class com.exiton.Application.OperationWaiter.TFXOperationWaiter
// (not available): a small window owned by the main stage with the message, a progress indicator and Cancel.
package com.exiton.Application.OperationWaiter;

import com.exiton.Utils.CancellationToken;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class TFXOperationWaiter extends Stage
{
    public TFXOperationWaiter(Stage owner)
    {
        initOwner(owner);
        initStyle(StageStyle.UTILITY);
        setTitle("Please wait");
        setResizable(false);

        Button cancel = new Button("Cancel");
        cancel.setOnAction(ev ->
        {
            if (mToken != null)
            {
                mToken.cancel();
            }
        });

        VBox box = new VBox(10, mMessage, new ProgressIndicator(), cancel);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(15));
        box.setPrefWidth(320);
        setScene(new Scene(box));
    }

    public void start(CancellationToken token)
    {
        mToken = token;
        show();
    }

    public void setMessage(String text)
    {
        mMessage.setText(text);
    }

    public void stop()
    {
        mToken = null;
        hide();
    }

    private Label mMessage = new Label();
    private CancellationToken mToken = null;
}
