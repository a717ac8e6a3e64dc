// Stand-in for the maker's framework class com.exiton.Utils.TPathUtils (not available).
package com.exiton.Utils;

public class TPathUtils
{
    public static String CheckPathEnd(String path)
    {
        if (path == null || path.isEmpty() || path.endsWith("/") || path.endsWith("\\"))
        {
            return path;
        }
        return path + "/";
    }

    public static String ChangeExtension(String path, String ext)
    {
        int dot = extensionDot(path);
        return (dot < 0 ? path : path.substring(0, dot)) + "." + ext;
    }

    public static String GetExtension(String path)
    {
        int dot = extensionDot(path);
        return dot < 0 ? "" : path.substring(dot + 1);
    }

    private static int extensionDot(String path)
    {
        int dot = path.lastIndexOf('.');
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return dot > slash ? dot : -1;
    }
}
