package app.sequences;

import java.io.File;

import kotlin.io.FilesKt;

/**
 * Deletes a file or a whole directory tree (Kotlin's File.deleteRecursively()).
 */
public final class FileDeleter {
    private FileDeleter() {
    }

    /** True when everything was deleted. */
    public static boolean deleteRecursively(File file) {
        // False may still leave part of the tree deleted.
        return FilesKt.deleteRecursively(file);
    }
}
