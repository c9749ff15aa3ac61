/*
 * Keeps a bounded, thread-safe string-keyed map of GeoFeature objects using
 * ConcurrentLinkedHashMap. With the default weigher each entry weighs one, so size is the entry
 * limit and the least recently used entries are evicted. The eviction listener releases GeoBuffer
 * geometries. When diagnostics are on, put and clear publish the current entry count to
 * GlobalMetrics.
 */
package com.garralin.vtile.transform.cache;

import com.garralin.vtile.diagnose.GlobalMetrics;
import com.garralin.vtile.diagnose.Log4jUtil;
import com.garralin.vtile.spatial.geofeature.GeoBuffer;
import com.garralin.vtile.spatial.geofeature.GeoFeature;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeoFeatureLruCache<T> {
    protected int size;

    protected ConcurrentMap<String, GeoFeature<T>> cache=null;

    protected Logger logger = LoggerFactory.getLogger(GeoFeatureLruCache.class);

    public GeoFeatureLruCache(int size) {
        super();
        this.size = size;

        cache = new ConcurrentLinkedHashMap.Builder<String, GeoFeature<T>>()
                    .maximumWeightedCapacity(size)
                    .listener((k,v) -> {
                        String key = k;
                        GeoFeature geoFeature = (GeoFeature)v;

                        logger.debug( key+ " 被清除");
                        if (geoFeature.getGeo() instanceof GeoBuffer) {
                            ((GeoBuffer)geoFeature.getGeo()).destroy();
                        }
                    })
                    .build();
    }

    public void put(String key, GeoFeature feature) {
        cache.put(key, feature);

        // The metric is refreshed only on put and clear, not on eviction or get.
        if (Log4jUtil.isDiagnoseEnable()) {
            GlobalMetrics.Current.getnFeatureCacheSize().set(cache.size());
        }
    }

    public GeoFeature get(String key) {
        // Returns null for a missing key; a hit also counts as recent use for the LRU order.
        GeoFeature feature = cache.get(key);
        if(feature==null){
            return null;
        }
        return feature;
    }

    public void clear(){
        cache.clear();

        if (Log4jUtil.isDiagnoseEnable()) {
            GlobalMetrics.Current.getnFeatureCacheSize().set(cache.size());
        }
    }
}
