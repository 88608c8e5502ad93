/*
 * Volley Cache kept only in memory, holding at most a fixed number of entries in an LruCache.
 * Every method is synchronized on the instance, and every stored entry gets a far-future hard TTL
 * and a zero soft TTL. As a result, lifetimes are decided by LRU eviction or explicit
 * invalidation, not by server headers.
 */
package com.ixravio.ion.request;

import android.util.LruCache;

import com.android.volley.Cache;
import com.ixravio.ion.log.Logger;

import java.util.NoSuchElementException;

/**
 * An {@link Cache} implementation that uses an {@link LruCache} to store the data in memory
 */
public class MemoryCache implements Cache {

    /**
     * Android's LruCache counts each entry as size 1 by default, so this is a limit of 100
     * entries, not bytes.
     */
    public static final int DEFAULT_MAX_SIZE = 100;
    private static final String TAG = MemoryCache.class.getSimpleName();
    /**
     * Computed once when the class loads, so every put uses the same absolute time, not one year
     * after that put.
     */
    private static final long hardTtlLimit = System.currentTimeMillis() + 31557600000L; // 1 year from now

    private final LruCache<String, Cache.Entry> mEntries;

    public MemoryCache() {
        mEntries = new LruCache<>(DEFAULT_MAX_SIZE);
    }

    public MemoryCache(int maxSize) {
        mEntries = new LruCache<>(maxSize);
    }

    @Override
    public synchronized void clear() {
        try {
            mEntries.evictAll();
        } catch (NoSuchElementException e) {
            // A NoSuchElementException from evictAll is only logged, and "Cache cleared." is
            // logged either way.
            Logger.d(TAG, e.getMessage(), e);
        }
        Logger.d(TAG, "Cache cleared.");
    }

    @Override
    public synchronized Entry get(final String key) {
        Entry entry = mEntries.get(key);
        if (entry == null) {
            Logger.i(TAG, String.format("No entry found for %s", key));
        } else {
            Logger.i(TAG, String.format("Entry found for %s", key));
        }
        return entry;
    }

    @Override
    public synchronized void initialize() {
    }

    @Override
    public synchronized void invalidate(String key, boolean fullExpire) {
        Entry entry = get(key);
        if (entry != null) {
            if (fullExpire) {
                // A TTL of 0 lies in the past, so Volley treats the entry as expired; without
                // fullExpire the entry is stored back unchanged.
                entry.ttl = 0;
            }
            mEntries.put(key, entry);
        }
    }

    @Override
    public synchronized void put(String key, Entry entry) {
        // Any TTLs from the response headers are overwritten. A soft TTL of 0 marks the entry as
        // due for refresh, while the hard TTL keeps it usable.
        entry.ttl = hardTtlLimit;
        entry.softTtl = 0;
        Logger.i(TAG, String.format("Adding entry for %s", key));
        mEntries.put(key, entry);
    }

    @Override
    public synchronized void remove(String key) {
        mEntries.remove(key);
    }
}
