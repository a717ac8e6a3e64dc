// Stand-in for the maker's framework class com.exiton.Utils.Strings (not available).
package com.exiton.Utils;

public class Strings
{
    public static boolean isNullOrEmpty(String value)
    {
        return value == null || value.isEmpty();
    }
}
