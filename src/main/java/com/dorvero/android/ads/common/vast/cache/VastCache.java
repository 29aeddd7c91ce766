/*
 * Keeps one process-wide map from string keys to ad controllers behind a lazily created singleton.
 * The map stays null until setCache supplies one. clearCache empties it and drops the instance, so
 * the next getInstance call builds a fresh holder with no map.
 */
package com.dorvero.android.ads.common.vast.cache;

import com.dorvero.android.ads.api.VastAdController;

import java.util.HashMap;

public class VastCache {
    private static VastCache instance;
    private HashMap<String, VastAdController> cache;

    private VastCache() {

    }

    public synchronized static VastCache getInstance() {
        if (instance == null) {
             instance = new VastCache();
            return instance;
        } else {
            return instance;
        }
    }

    public static void clearCache(){
        if(instance!=null){
            if(instance.cache!=null){
                instance.cache.clear();
            }
            instance=null;
        }
    }

    public void setCache(HashMap<String,VastAdController> map) {
        this.cache = map;
    }

    public HashMap<String, VastAdController> getCache() {
        return cache;
    }
}
