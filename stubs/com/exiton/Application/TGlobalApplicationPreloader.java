// Stand-in for the maker's framework class com.exiton.Application.TGlobalApplicationPreloader
// (not available): the program shows no splash, so this only keeps the title.
package com.exiton.Application;

public class TGlobalApplicationPreloader
{
    public static void SetTitle(String title)
    {
        mTitle = title;
    }

    public static void Hide()
    {
    }

    private static String mTitle = null;
}
