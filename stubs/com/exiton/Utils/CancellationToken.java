// Stand-in for the maker's framework class com.exiton.Utils.CancellationToken (not available).
package com.exiton.Utils;

import java.util.ArrayList;
import java.util.List;

public class CancellationToken
{
    public synchronized void reset()
    {
        mIsCancelled = false;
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
            mIsCancelled = true;
            listeners = new ArrayList<>(mListeners);
        }
        for (Runnable listener : listeners)
        {
            listener.run();
        }
    }

    public synchronized boolean isCancelled()
    {
        return mIsCancelled;
    }

    private boolean mIsCancelled = false;
    private List<Runnable> mListeners = new ArrayList<>();
}
