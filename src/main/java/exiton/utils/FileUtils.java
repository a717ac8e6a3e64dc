/*
 * Static, stateless helpers for deleting a directory tree and for normalizing, naming and checking
 * file-system paths.
 */
package exiton.utils;

import java.io.File;

public class FileUtils {

    public static void removeDirectory(String path) {
        // Contents are deleted depth-first before the directory itself, because a non-empty
        // directory can't be deleted; delete results are ignored.
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) removeDirectory(file.getPath());
                else file.delete();
            }
        }
        new File(path).delete();
    }

    public static String pathToUnix(String path) {
        return path == null ? null : path.replace('\\', '/');
    }

    public static String getBaseName(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // Strips only the last extension: notes.tar.gz gives notes.tar, while a name starting with
        // a dot, such as .profile, stays whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static boolean folderPathIsValid(String path) {
        return path != null && !path.isEmpty() && new File(path).isDirectory();
    }
}
