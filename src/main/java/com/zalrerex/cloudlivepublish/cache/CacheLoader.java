/*
 * Scans the cache directory once, recording each file's last-modified time in the owning
 * FileCache, then sets its total byte size and file count.
 */
package com.zalrerex.cloudlivepublish.cache;

import java.io.File;

final class CacheLoader implements Runnable {
    private FileCache cache;

    CacheLoader(FileCache cache) {
        this.cache = cache;
    }

    @Override
    public final void run() {
        File[] files = cache.cacheDir.listFiles();
        // A missing or unreadable directory yields null, leaving the counters at zero.
        if (files != null) {
            int count = 0;
            long size = 0;
            for (File file : files) {
                long length = file.length();
                size += length;
                count += 1;
                cache.lastModifiedTimes.put(file, file.lastModified());
            }
            cache.currentSize.set(size);
            cache.fileCount.set(count);
        }
    }
}
