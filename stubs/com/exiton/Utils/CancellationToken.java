// Stand-in for the maker's framework class com.exiton.Utils.CancellationToken (not available):
// cancel() tells the listeners added since the last reset().
package com.exiton.Utils;

import java.util.ArrayList;
import java.util.List;

public class CancellationToken
{
    public synchronized void reset()
    {
        mListeners.clear();
    }

    public synchronized void addListener(Runnable listener)
    {
        mListeners.add(listener);
    }

    public void cancel()
    {
        List<Runnable> listeners;
        synchronized (this)
        {
            listeners = new ArrayList<>(mListeners);
        }
        for (Runnable listener : listeners)
        {
            listener.run();
        }
    }

    private List<Runnable> mListeners = new ArrayList<>();
}
