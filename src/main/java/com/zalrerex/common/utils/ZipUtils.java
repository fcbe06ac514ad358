/*
 * Writes a folder's files into a zip, walking subfolders depth first with entry names relative to
 * the folder; the output file is skipped when it lies inside, so it is not zipped into itself.
 */
package com.zalrerex.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Zips what the folder holds, by paths relative to it, into dest; dest itself is left out
     * when it lies in the folder.
     */
    public static void zipFile(File dir, File dest) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dest))) {
            add(out, dir, "", dest);
        }
    }

    private static void add(ZipOutputStream out, File dir, String prefix, File dest) throws IOException {
        File[] children = dir.listFiles();
        // listFiles is null when the path is not a readable folder; such a folder adds nothing.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Only files get entries, so an empty subfolder leaves no trace in the zip.
                add(out, child, prefix + child.getName() + "/", dest);
            } else if (!child.getAbsoluteFile().equals(dest.getAbsoluteFile())) {
                // E.g. dir/a/b.txt becomes the entry "a/b.txt".
                out.putNextEntry(new ZipEntry(prefix + child.getName()));
                try (InputStream in = new FileInputStream(child)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
        }
    }
}
