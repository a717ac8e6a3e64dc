// Stand-in for the maker's framework class com.exiton.Application.TGlobalOperationWaiter
// (not available): shows, updates and closes the waiter registered by TFXApplicationContext.VisualInit.
package com.exiton.Application;

import com.exiton.Application.OperationWaiter.TFXOperationWaiter;
import com.exiton.Utils.CancellationToken;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;

public class TGlobalOperationWaiter
{
    static void SetWaiter(Object waiter)
    {
        mWaiter = (TFXOperationWaiter) waiter;
    }

    public static void Start(CancellationToken token)
    {
        if (mWaiter != null)
        {
            runOnFx(() -> mWaiter.start(token));
        }
    }

    public static void SetMessage(String text)
    {
        LogManager.getLogger(TGlobalOperationWaiter.class.getName()).info(text);
        if (mWaiter != null)
        {
            runOnFx(() -> mWaiter.setMessage(text));
        }
    }

    public static void Stop()
    {
        if (mWaiter != null)
        {
            runOnFx(() -> mWaiter.stop());
        }
    }

    private static void runOnFx(Runnable action)
    {
        if (Platform.isFxApplicationThread())
        {
            action.run();
        }
        else
        {
            Platform.runLater(action);
        }
    }

    private static TFXOperationWaiter mWaiter = null;
}
