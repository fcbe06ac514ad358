/*
 * Keeps Serializable objects on disk, one file per key, in a named subfolder of the app's cache
 * directory. FileCache chooses each key's file, accounts for it against the size and count limits,
 * judges expiry and strips its date data. put serializes in memory, writes the file, then
 * registers it. getAsObject reads the whole file, asks FileCache whether it expired, and
 * deserializes what remains.
 */
package com.zalrerex.cloudlivepublish.cache;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Objects kept on disk by key, one file each in a folder of the app's cache directory; FileCache
 * keeps the folder within its size and count.
 */
public class CacheManager {
    /**
     * 50 MiB, that is 50 × 1024 × 1024 = 52,428,800 bytes.
     */
    private static final long MAX_SIZE = 50 * 1024 * 1024;
    /**
     * Integer.MAX_VALUE, so in practice only the byte limit binds.
     */
    private static final int MAX_COUNT = Integer.MAX_VALUE;
    private final FileCache fileCache;

    private CacheManager(File cacheDir) {
        // The mkdirs result is ignored, so a folder that already exists is fine.
        cacheDir.mkdirs();
        fileCache = new FileCache(cacheDir, MAX_SIZE, MAX_COUNT);
    }

    /**
     * Each call builds a new manager over the same "CacheManager" folder, so separate instances
     * see the same files.
     */
    public static CacheManager getInstance(Context context) {
        return create(context, "CacheManager");
    }

    public static CacheManager create(Context context, String name) {
        return new CacheManager(new File(context.getCacheDir(), name));
    }

    public void put(String key, Serializable value) {
        File file = fileCache.cacheFileFor(key);
        // Serializing into memory first means a value that fails to serialize throws before the
        // file is opened, leaving any earlier entry intact.
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
            out.flush();
            try (OutputStream fileOut = new FileOutputStream(file)) {
                fileOut.write(bytes.toByteArray());
            }
            // Registered only after the bytes are fully written.
            fileCache.put(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * null when nothing is kept under the key, it expired, or it cannot be read.
     */
    public Object getAsObject(String key) {
        File file = fileCache.cacheFileFor(key);
        if (!file.exists()) {
            return null;
        }
        // The whole file is read into a single array sized by an int cast of its length.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        } catch (IOException e) {
            return null;
        }
        if (FileCache.isExpired(data)) {
            // Deletes the stale entry, so the next read finds no file.
            remove(key);
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(FileCache.clearDateInfo(data)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // A corrupt entry, or one whose class is absent, reads as a miss rather than throwing.
            return null;
        }
    }

    public boolean remove(String key) {
        return fileCache.remove(key);
    }
}
