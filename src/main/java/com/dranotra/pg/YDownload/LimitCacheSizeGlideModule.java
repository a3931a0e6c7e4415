/*
 * Configures Glide's disk cache. applyOptions puts the cache in the app's internal cache
 * directory, with a size limit chosen by platform version. The helpers below read the total size
 * of the data partition.
 */
package com.dranotra.pg.YDownload;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;

public class LimitCacheSizeGlideModule implements GlideModule {
    // Diskcache size is 5 Mb
    private int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 5;

    private static final int SMALL_INTERNAL_STORAGE_THRESHOLD_GIB = 6;
    //Not extra small = 10mb

    private  int MEDIUM_DISK_CACHE_SIZE=1024 * 1024 * 10;
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

        Log.i("CACHE","Setting cache size to 50mb");
        // API 20 (KITKAT_WATCH) and above get 10 MiB (10,485,760 bytes); older versions get 5 MiB
        // (5,242,880 bytes).
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context,MEDIUM_DISK_CACHE_SIZE));
        else
            builder.setDiskCache(new InternalCacheDiskCacheFactory(context, DEFAULT_DISK_CACHE_SIZE));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
    private long getTotalBytesOfInternalStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // getTotalBytes needs API 18, so older versions multiply block size by block count
        // instead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? getTotalBytesOfInternalStorageWithStatFs(stat) : getTotalBytesOfInternalStorageWithStatFsPreJBMR2(stat);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private long getTotalBytesOfInternalStorageWithStatFs(StatFs stat) {
        return stat.getTotalBytes();
    }

    private long getTotalBytesOfInternalStorageWithStatFsPreJBMR2(StatFs stat) {
        // Widening to long before multiplying keeps large partitions from overflowing int. For
        // example, 4096-byte blocks times 2,000,000 blocks is 8,192,000,000, above int's
        // 2,147,483,647.
        return (long)stat.getBlockSize() * stat.getBlockCount();
    }
}
