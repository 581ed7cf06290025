package com.zalberio.util;

import java.awt.Image;
import java.util.Enumeration;

/**
 * Specialized cache implementation for images. It works much like the standard
 * <code>LruCache</code> but flushes images as they are evicted or cleared.
 */
public class ImageCache extends LruCache {


    /**
     * Constructor.
     *
     * @param maxSize Maximum size of the cache.
     */
    public ImageCache(int maxSize) {
        super(maxSize);
    }


    /**
     * Flushes the images in the cache, and then dumps the references.
     */
    public synchronized void clear() {
        // Each image is flushed before super.clear drops the references, which releases its cached
        // resources.
        for (Enumeration e = table.elements(); e.hasMoreElements();) {
            TimestampedObject tsObj = (TimestampedObject)e.nextElement();
            Image image = (Image)tsObj.getObject();
            image.flush();
        }
        super.clear();
    }


    /**
     * Evicts a few LRU elements from the image cache.
     */
    protected synchronized void evict() {
        // Evicts only when the cache is exactly full.
        if (table.size() == maxSize) {

            oldestStale = true;

            // Pick about a tenth of the cache to evict.
            int num = 1 + (maxSize/10);
            // For maxSize 50 this evicts 6 entries; for maxSize 5, 1. For maxSize of 1 or more,
            // num never exceeds the table size, so the first pass fills every slot.
            Object oldestTarget[] = new Object[num];
            long oldestTime[] = new long[num];
            int count = 0;

            for (Enumeration e = table.keys(); e.hasMoreElements();) {
                Object curr = e.nextElement();
                TimestampedObject tsobj = (TimestampedObject)table.get(curr);
                long currTime = tsobj.getTime();

                // The first "num" entries fill the arrays.
                if (count < num) {
                    oldestTime[count] = currTime;
                    oldestTarget[count] = curr;
                } else {
                    // Let the base cache choose the slot this entry replaces, if any.
                    int index = findEvictionSlot(currTime, oldestTime, num);
                    if (index != -1) {
                        oldestTarget[index] = curr;
                    }
                }
                count++;
            }

            // finally, eliminate the oldest ones.
            for (int i = 0; i < num; i++) {
                // Flushed before removal, since the reference is gone after remove.
                Image image = (Image)((TimestampedObject)table.get(oldestTarget[i])).getObject();
                image.flush();
                image = null;
                table.remove(oldestTarget[i]);
            }
        }
    }
}
