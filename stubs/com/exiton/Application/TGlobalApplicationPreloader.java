// Stand-in for the maker's framework class com.exiton.Application.TGlobalApplicationPreloader
// (not available): the program shows no splash screen, so there is nothing to title or hide.
package com.exiton.Application;

public class TGlobalApplicationPreloader
{
    public static void SetTitle(String title)
    {
    }

    public static void Hide()
    {
    }
}
