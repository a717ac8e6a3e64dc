// Stand-in for the maker's framework class com.exiton.Application.TFXApplicationContext
// (not available): main stage, the operation waiter, scene styles and the (blank) app icon.
package com.exiton.Application;

import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.stage.Stage;

public class TFXApplicationContext
{
    public static void Init()
    {
        if (mInstance == null)
        {
            mInstance = new TFXApplicationContext();
        }
    }

    public static TFXApplicationContext GetInstance()
    {
        Init();
        return mInstance;
    }

    public static void VisualInit(Stage stage, Class<?> waiterClass) throws Exception
    {
        TGlobalOperationWaiter.SetWaiter(waiterClass.getConstructor(Stage.class).newInstance(stage));
    }

    public void SetMainStage(Stage stage)
    {
        mMainStage = stage;
    }

    public void SetSceneStyles(Scene scene, String[] sheets)
    {
        scene.getStylesheets().addAll(sheets);
    }

    public Image GetAppIconImage()
    {
        return new WritableImage(32, 32);
    }

    private static TFXApplicationContext mInstance = null;
    private Stage mMainStage = null;
}
