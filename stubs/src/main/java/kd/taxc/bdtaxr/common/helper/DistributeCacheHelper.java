// Stand-in for the base tax library's distributed cache: the host cache region "bdtaxr".
package kd.taxc.bdtaxr.common.helper;

import kd.bos.cache.CacheFactory;

public class DistributeCacheHelper {

    public static final String REGION = "bdtaxr";

    /** The cached text, or null. */
    public static String get(String key) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION).get(key);
    }
}
