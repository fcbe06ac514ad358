package com.zalrerex.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Folders and files on disk.
 */
public class FileUtils {

    /**
     * The folder at the path, made with its parents when missing.
     */
    public static File createFile(String path) throws IOException {
        File file = new File(path);
        if (!file.isDirectory() && !file.mkdirs()) {
            throw new IOException("cannot create " + path);
        }
        return file;
    }

    /**
     * Like createFile, but null when the folder cannot be made.
     */
    public static File createDir(String path) throws IOException {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    public static void copyFile(File src, File dest) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the folder with all it holds.
     */
    public static void deleteDirectory(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * The last part of the path, e.g. "b.mp4" for "/a/b.mp4".
     */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }
}
